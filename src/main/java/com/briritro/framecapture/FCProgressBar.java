/*
 * Built only from layout XML; the horizontal bar style is passed as the default style attribute,
 * so XML attributes can still override it.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The player's horizontal progress bar (player_drag's info_progress).
 */
public class FCProgressBar extends ProgressBar {
    public final static String TAG = "FC/FCProgressBar";

    public FCProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
