package com.briritro.framecapture.ui.touch;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Pans with one finger and zooms with two on an ImageView through its image matrix. The zoom never
 * goes below getMinZoomScale(), the scale that fits the image to the screen.
 */
public abstract class TouchActivity extends Activity {
    public static final String TAG = "FC/TouchActivity";

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    protected Matrix matrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();
    private int mMode = NONE;
    private PointF mStart = new PointF();
    private PointF mMid = new PointF();
    private float mOldDist = 1f;

    public abstract void resetImage(ImageView iv, Drawable d);

    public abstract float getMinZoomScale();

    public boolean handleImageTouch(ImageView iv, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSavedMatrix.set(matrix);
                mStart.set(event.getX(), event.getY());
                mMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mOldDist = spacing(event);
                // Fingers closer than 10 px are taken as one.
                if (mOldDist > 10f) {
                    mSavedMatrix.set(matrix);
                    mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    matrix.set(mSavedMatrix);
                    matrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
                } else if (mMode == ZOOM && event.getPointerCount() > 1) {
                    float[] values = new float[9];
                    mSavedMatrix.getValues(values);
                    // The factor is raised so the resulting scale stays at or above the fitted one.
                    float scale = Math.max(spacing(event) / mOldDist, getMinZoomScale() / values[Matrix.MSCALE_X]);
                    matrix.set(mSavedMatrix);
                    matrix.postScale(scale, scale, mMid.x, mMid.y);
                }
                break;
        }
        iv.setImageMatrix(matrix);
        return true;
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
