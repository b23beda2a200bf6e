/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Google Analytics for Firebase
 * client), written for this project; the real client needs Google's build-time configuration and
 * back end. Nothing is collected or sent: it only keeps the collection-enabled flag it is given
 * and writes it, and each event logged while collection is enabled, to Logcat under the tag
 * "FirebaseAnalytics".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {}

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
    }

    /**
     * Ignores the context and keeps one instance for the whole JVM, so the collection flag
     * outlives each test's Application.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) Log.i(TAG, "event " + name + " " + params);
    }
}
