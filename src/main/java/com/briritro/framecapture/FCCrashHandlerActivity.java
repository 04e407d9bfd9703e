package com.briritro.framecapture;

import android.app.Activity;

public class FCCrashHandlerActivity extends Activity {
}
