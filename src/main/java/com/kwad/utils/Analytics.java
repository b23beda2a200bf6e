/*
 * Static wrappers over Firebase Analytics bound to App's context, which App.onCreate must set
 * first; opting out disables collection, and screen views become SCREEN_VIEW events.
 */
package com.kwad.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

@SuppressWarnings("unused")
public class Analytics {
    public static FirebaseAnalytics getInstance() {
        return FirebaseAnalytics.getInstance(App.getContext());
    }

    public static void setAppOptOut(boolean optOut) {
        getInstance().setAnalyticsCollectionEnabled(!optOut);
    }

    public static void sendScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        getInstance().logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
