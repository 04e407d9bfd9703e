package com.briritro.framecapture;

import android.app.Activity;

public class SearchActivity extends Activity {
}
