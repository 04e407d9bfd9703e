package com.briritro.framecapture;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rotates a video or changes its audio into a new file in the video result folder, then reloads
 * the main screen. The "parameters" extra holds the video path (Uri-encoded), the option, ROTATE or
 * AUDIO, and an audio path that may be empty.
 */
public class RotateActivity extends Activity {
	public final static String TAG = "FC/RotateActivity";

	private String mVideoPath;
	private String mOption;
	private String mAction;
	private String mAudioPath;

	// Writes destination from video's video track and audio's audio track (null: none), turned
	// degrees further clockwise (0 keeps the rotation). Returns 0 on success.
	private native int remux(String video, String audio, String destination, int degrees);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("enlace");
		setContentView(R.layout.rotate);

		// With an empty fourth field the string ends with a space, and split drops that field.
		String[] parameters = getIntent().getStringExtra("parameters").split(" ");
		mVideoPath = Uri.decode(parameters[0]);
		mOption = parameters[1];
		mAction = parameters[2];
		mAudioPath = parameters.length > 3 ? Uri.decode(parameters[3]) : "";

		((TextView) findViewById(R.id.rotate_info)).setText(mAction.equals("ROTATE") ? R.string.rotate_progress : R.string.audio_progress);
		new RemuxTask().execute();
	}

	private class RemuxTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Util.verifyCapturePath();
			String name = new File(mVideoPath).getName();
			int i = name.lastIndexOf('.');
			String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			File result = new File(Util.videoResultPath(), (i != -1 ? name.substring(0, i) : name) + "_" + stamp + (i != -1 ? name.substring(i) : ".mp4"));

			// ROTATE keeps the video's own audio; AUDIO 0 drops it, 1 and 2 take the audio file's.
			boolean rotate = mAction.equals("ROTATE");
			String audio = rotate ? mVideoPath : mOption.equals("0") ? null : mAudioPath;
			int degrees = rotate ? 90 * (Integer.parseInt(mOption) + 1) : 0;
			if (remux(mVideoPath, audio, result.getPath(), degrees) != 0) {
				Log.e(TAG, "Could not write " + result.getPath());
				result.delete();
				return false;
			}
			Util.addToGallery(result, "Video");
			return true;
		}

		@Override
		protected void onPostExecute(Boolean done) {
			if (done) {
				MainActivity.rotateFinish(RotateActivity.this);
			} else {
				Toast.makeText(RotateActivity.this, R.string.rotate_error, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}
}
