/*
 * Static logging facade that sends each message to Logcat and, once crash reporting is on, to
 * Firebase Crashlytics. Two public flags gate Logcat: d prints only in DEBUG_MODE, while e, i, v,
 * w and wtf also print in TEST_MODE. The private useFirebase flag starts false and only
 * enableCrashReporting sets it, so calls made before that reach Logcat alone. Overloads taking a
 * Throwable also record it as a non-fatal in Crashlytics, and fail logs an error and then ends the
 * process in debug mode.
 */
package com.kwad.utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Logger that writes to Logcat in debug or test mode and to Crashlytics once crash reporting is enabled.
 */
public class KwadLogger {
    /**
     * Public and mutable so the app or tests can switch them; every call reads them again, so a
     * change applies from the next log call.
     */
    public static boolean DEBUG_MODE = false, TEST_MODE = false;
    /**
     * Tag used by every overload that takes no tag argument.
     */
    public static String LOG_TAG = "kwad";

    /**
     * Set only to true in this class, so once crash reporting is enabled it stays on for the rest
     * of the process.
     */
    private static boolean useFirebase;

    /**
     * Fetches the Crashlytics singleton on each call instead of keeping a reference.
     */
    private static FirebaseCrashlytics crashlytics() {
        return FirebaseCrashlytics.getInstance();
    }

    /**
     * Turns on Crashlytics collection and starts forwarding messages; only the flag and the
     * collection setting change.
     */
    public static void enableCrashReporting(Context context) {
        crashlytics().setCrashlyticsCollectionEnabled(true);
        useFirebase = true;
    }

    /**
     * Records a throwable as a non-fatal without writing anything to Logcat; before
     * enableCrashReporting it is dropped.
     */
    public static void logException(Throwable throwable) {
        if (useFirebase)
            crashlytics().recordException(throwable);
    }

    /**
     * Debug level is the only level that stays silent in TEST_MODE; Crashlytics still receives the
     * message as a log line once enabled.
     */
    public static void d(String message) {
        if (DEBUG_MODE)
            Log.d(LOG_TAG, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void d(String message, Throwable throwable) {
        if (DEBUG_MODE)
            Log.d(LOG_TAG, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    /**
     * With an explicit tag, the tag goes only to Logcat; Crashlytics receives the bare message.
     */
    public static void d(String tag, String message) {
        if (DEBUG_MODE)
            Log.d(tag, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (DEBUG_MODE)
            Log.d(tag, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    public static void e(String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.e(LOG_TAG, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void e(String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.e(LOG_TAG, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    public static void e(String tag, String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.e(tag, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.e(tag, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    public static void i(String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.i(LOG_TAG, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void i(String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.i(LOG_TAG, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.i(tag, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.i(tag, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    /**
     * The verbose overloads without a tag and throwable never reach Crashlytics, even when crash
     * reporting is on.
     */
    public static void v(String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.v(LOG_TAG, message);
    }

    public static void v(String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.v(LOG_TAG, message, throwable);
    }

    public static void v(String tag, String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.v(tag, message);
    }

    /**
     * Unlike the other verbose overloads, this one forwards both the message and the throwable to
     * Crashlytics.
     */
    public static void v(String tag, String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.v(tag, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    public static void w(String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.w(LOG_TAG, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void w(String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.w(LOG_TAG, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    public static void w(String tag, String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.w(tag, message);
        if (useFirebase)
            crashlytics().log(message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.w(tag, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    /**
     * Without a throwable, a RuntimeException is built with the message prefixed by "WTF: ", so
     * Crashlytics records an exception and not just a log line.
     */
    public static void wtf(String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.wtf(LOG_TAG, message);
        if (useFirebase) {
            crashlytics().log(message);
            RuntimeException e = new RuntimeException("WTF: " + message);
            crashlytics().recordException(e);
        }
    }

    public static void wtf(String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.wtf(LOG_TAG, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    public static void wtf(String tag, String message) {
        if (DEBUG_MODE || TEST_MODE)
            Log.wtf(tag, message);
        if (useFirebase) {
            crashlytics().log(message);
            RuntimeException e = new RuntimeException("WTF: " + message);
            crashlytics().recordException(e);
        }
    }

    public static void wtf(String tag, String message, Throwable throwable) {
        if (DEBUG_MODE || TEST_MODE)
            Log.wtf(tag, message, throwable);
        if (useFirebase) {
            crashlytics().log(message);
            crashlytics().recordException(throwable);
        }
    }

    /**
     * Create an artificial RuntimeException to ensure that an error is sent to crashlytics eventually.
     */
    public static void fail(String message) {
        // The exception is created only to carry a stack trace into e(), which records it in
        // Crashlytics when reporting is enabled.
        RuntimeException e = new RuntimeException(message);
        e(message, e);
        // In debug mode the process exits with status 1 after logging; outside debug mode the call
        // simply returns.
        if (DEBUG_MODE) {
            System.exit(1);
            throw e;
        }
    }

    /**
     * Create an artificial RuntimeException to ensure that an error is sent to crashlytics eventually.
     * This overload also allows a Throwable other than RuntimeException to be passed along.
     * This same throwable will be thrown wrapped in a RuntimeException if in debug mode.
     */
    public static void fail(String message, Throwable throwable) {
        // The caller's throwable is logged and recorded as it is, with no wrapper, before any
        // debug-mode exit.
        e(message, throwable);
        if (DEBUG_MODE) {
            System.exit(1);
            throw new RuntimeException(message, throwable);
        }
    }

    /**
     * Create an artificial RuntimeException to ensure that an error is sent to crashlytics eventually.
     */
    public static void fail(String tag, String message) {
        // Works like the one-argument form but logs under the given tag, which reaches only
        // Logcat.
        RuntimeException e = new RuntimeException(message);
        e(tag, message, e);
        if (DEBUG_MODE) {
            System.exit(1);
            throw e;
        }
    }
}
