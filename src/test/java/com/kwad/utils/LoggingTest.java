/*
 * Checks that KwadLogger's static mode flags decide what reaches Logcat, read back through
 * Robolectric's ShadowLog. Without either flag, lines go only to the FirebaseCrashlytics tag.
 * TEST_MODE adds every level except debug, and DEBUG_MODE adds debug. Analytics screen views
 * appear under the FirebaseAnalytics tag until the opt-out is set.
 */
package com.kwad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** KwadLogger reaches Logcat by mode, and the crash-reporting stand-in once App enabled it. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * The flags are static, so they are reset after every test to keep later tests in release
     * mode.
     */
    @After
    public void tearDown() {
        KwadLogger.DEBUG_MODE = false;
        KwadLogger.TEST_MODE = false;
    }

    private static List<String> logged(String tag) {
        // Each entry becomes its numeric level and message. For example, a warning (Log.WARN is 5)
        // reads "5 test warning line".
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.type + " " + l.msg).collect(Collectors.toList());
    }

    @Test
    public void logLinesFollowTheModes() {
        // A release build: App.onCreate turned crash reporting on, Logcat stays quiet.
        ShadowLog.clear();
        KwadLogger.d("release debug line");
        KwadLogger.e("release error line");
        assertTrue(logged(KwadLogger.LOG_TAG).isEmpty());
        assertTrue(logged("FirebaseCrashlytics").contains(Log.INFO + " log: release debug line"));
        assertTrue(logged("FirebaseCrashlytics").contains(Log.INFO + " log: release error line"));

        // Test mode logs every level but debug.
        ShadowLog.clear();
        KwadLogger.TEST_MODE = true;
        KwadLogger.d("test debug line");
        KwadLogger.w("test warning line");
        // Comparing the whole list proves the debug line was dropped, not just that the warning
        // arrived.
        assertEquals(List.of(Log.WARN + " test warning line"), logged(KwadLogger.LOG_TAG));

        // Debug mode logs debug lines too.
        KwadLogger.DEBUG_MODE = true;
        KwadLogger.d("debug line");
        assertTrue(logged(KwadLogger.LOG_TAG).contains(Log.DEBUG + " debug line"));
    }

    @Test
    public void screenViewsReachAnalyticsUntilTheUsageDataOptOut() {
        ShadowLog.clear();
        Analytics.sendScreenView("Settings");
        assertEquals(List.of(Log.INFO + " event screen_view Bundle[{screen_name=Settings}]"), logged("FirebaseAnalytics"));
        // The opt-out stays in static state, so it is turned off again at the end for the tests
        // that follow.
        Analytics.setAppOptOut(true);
        ShadowLog.clear();
        Analytics.sendScreenView("About");
        assertEquals(List.of(), logged("FirebaseAnalytics"));
        Analytics.setAppOptOut(false);
    }
}
