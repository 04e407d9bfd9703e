package com.briritro.framecapture;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to FCtemp.m4a in external storage, the track that dubbing puts in
 * place of a video's audio.
 */
public class FCRecorder {
	public final static String TAG = "FC/FCRecorder";

	private MediaRecorder mRecorder;

	public void start() {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FCtemp.m4a");
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.e(TAG, "Could not start recording", e);
		}
	}

	// stop throws when nothing was recorded; the recorder is released either way.
	public void stop() {
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "Nothing was recorded", e);
		}
		mRecorder.release();
	}
}
