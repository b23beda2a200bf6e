/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics
 * client), written for this project; the real client needs Google's build-time configuration and
 * back end. Nothing is sent anywhere: what it is given (the collection flag, log lines, recorded
 * exceptions) goes to Logcat under the tag "FirebaseCrashlytics" while collection is enabled.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    /**
     * Starts false, so nothing logs until enabled; the real client collects by default unless the
     * manifest disables it.
     */
    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void log(String message) {
        if (collectionEnabled) Log.i(TAG, "log: " + message);
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) Log.w(TAG, "recorded exception", throwable);
    }
}
