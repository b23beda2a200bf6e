/*
 * Clears what the previous test's App left in static fields, attaches androidx.startup's provider
 * by hand, and only then runs App.onCreate. The order matters. ProcessLifecycleOwner and
 * AppInitializer are reset before the provider attaches, so its initializers run again on fresh
 * objects. super.onCreate comes last, so App finds an empty WorkManager slot, closed database
 * helpers and a newly attached ProcessLifecycleOwner.
 */
package com.kwad.chime;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's test application (found by its name): App itself, after WorkManager's process-wide
 * instance from the previous test's App is dropped, since App.onCreate initialises it again. The
 * app's own process-wide database helpers and cloud listeners are dropped too, as a new process
 * starts without them (else they keep the previous test's database files and listeners).
 * Robolectric installs none of the manifest's content providers, which the platform starts before
 * Application.onCreate; androidx.startup's InitializationProvider (it attaches
 * ProcessLifecycleOwner, which App hands BillingManager) is started here, on a
 * ProcessLifecycleOwner and AppInitializer set back to their first state, since the previous
 * test's App left them started.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        for (Class<?> helper : new Class<?>[]{ChimeDBHelper.class, LegacyChimeDBHelper.class}) {
            // The two helper classes keep their instance under different static names. If either
            // field is renamed, this reflection fails before App starts.
            String field = helper == ChimeDBHelper.class ? "sInstance" : "mInstance";
            SQLiteOpenHelper previous = ReflectionHelpers.getStaticField(helper, field);
            // Closing before nulling releases the database the previous test opened. A null here
            // means that test never opened one.
            if (previous != null) previous.close();
            ReflectionHelpers.setStaticField(helper, field, null);
        }
        FirebaseDBHelper.unHandleChimeUpdates();
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // A new registry, zero counters and both "sent" flags true are the values a newly built
        // owner has. The first activity of this test then drives the lifecycle up from the start
        // again.
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        // With the singleton gone, the provider below builds a new AppInitializer. The new one has
        // no record of initializers already run, so it runs them all again.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        try {
            // GET_META_DATA is needed because the provider finds its initializers in its manifest
            // meta-data. attachInfo also calls the provider's onCreate, which is what starts them.
            new InitializationProvider().attachInfo(this, getPackageManager().getProviderInfo(
                    new ComponentName(this, InitializationProvider.class), PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the manifest lacks androidx.startup's provider", e);
        }
        super.onCreate();
    }
}
