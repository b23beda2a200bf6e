/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK), written for this
 * project: a banner size in dp for the ads stand-in (see AdView). The anchored adaptive height
 * follows the real rule of thumb: 15 % of the screen height, kept between 50 and 90 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeightDp = (int) (metrics.heightPixels / metrics.density);
        int heightDp = Math.max(50, Math.min(90, Math.round(screenHeightDp * 0.15f)));
        return new AdSize(widthDp, heightDp);
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "_as";
    }
}
