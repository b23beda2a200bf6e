/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK), written for this
 * project: a real View (a FrameLayout) that fetches nothing; loadAd shows a plain grey "Ad"
 * placeholder of the banner's size, so the banner area renders.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Can be set again here; the real AdView throws IllegalStateException on a second call, as it
     * does for setAdSize.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        float density = getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(placeholder, new LayoutParams(
                Math.round(adSize.widthDp * density), Math.round(adSize.heightDp * density),
                Gravity.CENTER));
    }

    /**
     * Empty here; the real AdView pauses and resumes the ad's processing, such as refresh.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        removeAllViews();
    }
}
