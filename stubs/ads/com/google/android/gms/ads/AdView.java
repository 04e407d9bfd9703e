// Stand-in for Google Mobile Ads, which no registry here serves: it shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view that takes no room. Every loadAd is answered "no fill".
 */
public class AdView extends View {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;

    private final Runnable mNoFill = new Runnable() {
        @Override
        public void run() {
            if (mAdListener != null)
                mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * The listener hears of the failure on the main thread, after loadAd has returned.
     */
    public void loadAd(AdRequest adRequest) {
        mHandler.post(mNoFill);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mHandler.removeCallbacks(mNoFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
