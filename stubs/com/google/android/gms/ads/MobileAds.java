/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK), written for this
 * project; the SDK versions that fit this build are not served and the real one needs Google's
 * ad servers. Initialization does nothing but call the listener back on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {
            @Override
            public String toString() {
                return "InitializationStatus(ads stand-in, no adapters)";
            }
        };
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }
}
