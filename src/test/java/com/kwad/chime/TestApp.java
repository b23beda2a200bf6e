package com.kwad.chime;

import androidx.work.impl.WorkManagerImpl;

/**
 * Robolectric's test application (found by its name): App itself, after WorkManager's process-wide
 * instance from the previous test's App is dropped, since App.onCreate initialises it again.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        super.onCreate();
    }
}
