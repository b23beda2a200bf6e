/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads
 * SDK), written for this project: what the ads stand-in (see MobileAds) hands to the
 * initialization callback. There are no ad networks, so it carries nothing.
 */
package com.google.android.gms.ads.initialization;

/**
 * Lacks the real interface's getAdapterStatusMap.
 */
public interface InitializationStatus {
}
