package com.briritro.framecapture;

import android.app.Activity;

public class AboutActivity extends Activity {
}
