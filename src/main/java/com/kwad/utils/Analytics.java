package com.kwad.utils;

import com.google.firebase.analytics.FirebaseAnalytics;

@SuppressWarnings("unused")
public class Analytics {
    public static FirebaseAnalytics getInstance() {
        return FirebaseAnalytics.getInstance(App.getContext());
    }

    /**
     * The opt-out flag is the inverse of "collection enabled".
     */
    public static void setAppOptOut(boolean optOut) {
        getInstance().setAnalyticsCollectionEnabled(!optOut);
    }

    public static void sendScreenView(String screenName) {
    }
}
