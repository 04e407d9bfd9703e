package com.briritro.framecapture;

import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {
	public final static String TAG = "FC/PreferencesActivity";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The capture folder's default depends on the device, so the editor starts from the same default the readers use.
		EditTextPreference captureFolder = (EditTextPreference) findPreference("pf_destiny");
		if (captureFolder.getText() == null)
			captureFolder.setText(Environment.getExternalStorageDirectory().getPath() + "/FrameCapture");
	}
}
