package com.briritro.framecapture;

import android.app.Activity;

public class PreferencesActivity extends Activity {
}
