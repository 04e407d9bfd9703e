// Stand-in for Google Mobile Ads, which no registry here serves: it shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize LEADERBOARD = new AdSize(90);
    public static final AdSize FULL_BANNER = new AdSize(60);
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int mHeightDp;

    private AdSize(int heightDp) {
        mHeightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(mHeightDp * context.getResources().getDisplayMetrics().density);
    }
}
