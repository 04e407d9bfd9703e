package com.briritro.framecapture;

import android.app.Activity;

public class RotateActivity extends Activity {
}
