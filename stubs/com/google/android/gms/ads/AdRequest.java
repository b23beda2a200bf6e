/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK), written for this
 * project: an empty request for the ads stand-in (see AdView).
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
