package com.briritro.framecapture;

import android.app.Activity;

public class FCLicenceAndTermActivity extends Activity {
}
