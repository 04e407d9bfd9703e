package com.briritro.framecapture.ui.touch;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

public abstract class TouchActivity extends Activity {
    protected Matrix matrix = new Matrix();

    public abstract void resetImage(ImageView iv, Drawable d);

    public abstract float getMinZoomScale();

    public boolean onTouchEvented(ImageView iv, MotionEvent event) {
        return false;
    }
}
