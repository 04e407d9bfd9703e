/*
 * Hosts an audio-picking screen. It takes the video location from the launching intent, reads the
 * saved section from the MainActivity preferences, and places an AudioGridFragment in the
 * placeholder. Its fragments reach the video location and the database through getVideoLocation
 * and addTaskRotate.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class AudioSelectActivity extends FragmentActivity{
	public final static String TAG = "FC/AudioSelectActivity";
	private DatabaseManager dB;
	private String mCurrentFragment;
	private String videolocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Forces the AsyncTask class to load on this thread; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignored) {
		}

		super.onCreate(savedInstanceState);

        dB = DatabaseManager.getInstance(this);

		setContentView(R.layout.audio_select);

		videolocation = getIntent().getStringExtra("videolocation");

		// Must run before selectItem, whose position is computed from mCurrentFragment.
		reloadPreferences();

		// First launch
		selectItem(mCurrentFragment.equalsIgnoreCase("video") ? 0 : mCurrentFragment.equalsIgnoreCase("captures") ? 1 : 2 ); // audio is the default
	}

	/**
	 * The position argument does not change the result: the audio grid always replaces whatever is
	 * in the placeholder, tagged audio.
	 */
	private void selectItem(int position) {

        AudioGridFragment fragment = new AudioGridFragment();
        setTitle(getResources().getString(R.string.audio));
        mCurrentFragment = "audio";
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment, mCurrentFragment).commit();
	}

	/**
	 * Wraps the base context with MyContextWrapper.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(MyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        reloadPreferences();
    }

	private void reloadPreferences() {
		// Reads the fragment key from the private MainActivity preference file, defaulting to
		// video when absent.
		SharedPreferences preferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		mCurrentFragment = preferences.getString("fragment", "video");
	}

	public String getVideoLocation(){
		return videolocation;
	}

	/**
	 * Forwards the rotate task to the DatabaseManager instance obtained in onCreate.
	 */
	public void addTaskRotate(String mrl, String outputdir, String tempOriginal, String tempDestination){
		dB.addTaskRotate(mrl, outputdir, tempOriginal, tempDestination);
	}
}
