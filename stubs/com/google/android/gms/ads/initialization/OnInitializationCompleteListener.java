/*
 * Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener
 * (Google Mobile Ads SDK), written for this project; called by the ads stand-in (see MobileAds).
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
