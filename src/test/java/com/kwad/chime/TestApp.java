package com.kwad.chime;

import android.database.sqlite.SQLiteOpenHelper;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's test application (found by its name): App itself, after WorkManager's process-wide
 * instance from the previous test's App is dropped, since App.onCreate initialises it again. The
 * app's own process-wide database helpers and cloud listeners are dropped too, as a new process
 * starts without them (else they keep the previous test's database files and listeners).
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        for (Class<?> helper : new Class<?>[]{ChimeDBHelper.class, LegacyChimeDBHelper.class}) {
            String field = helper == ChimeDBHelper.class ? "sInstance" : "mInstance";
            SQLiteOpenHelper previous = ReflectionHelpers.getStaticField(helper, field);
            if (previous != null) previous.close();
            ReflectionHelpers.setStaticField(helper, field, null);
        }
        FirebaseDBHelper.unHandleChimeUpdates();
        super.onCreate();
    }
}
