package com.briritro.framecapture.gallery;

import android.app.Activity;

public class EditionActivity extends Activity {
    public static int mHeight;
}
