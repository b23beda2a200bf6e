package com.kwad.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class exists to provide a Context to other classes that might need one (i.e. for SharedPreferences).
 */
public class App extends Application {
    /**
     * Both fields are null until onCreate runs, so callers running earlier get null.
     */
    private static Context mContext;
    private static SharedPreferences mPrefs;

    /**
     * This should always be used to obtain an instance of SharedPreferences.
     * @return the app's default SharedPreferences
     */
    public static SharedPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * This provides the application Context. Preferably just only use this when you truly only have
     * a Context but not an Activity when part-way through a method, else use an actual Activity.
     * @return the app's Context
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be assigned first, since the next line reads it through getContext().
        mContext = this;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Collection is off when the usage-data preference is off, or in debug mode. The
        // preference counts as on when it is unset.
        Analytics.setAppOptOut(!getPrefs().getBoolean(getString(R.string.pref_key_send_usage_data), true) || KwadLogger.DEBUG_MODE);
    }
}
