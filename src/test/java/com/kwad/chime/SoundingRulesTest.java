/*
 * Checks the numeric rules behind sounding a chime. Some tests call ChimeBroadcastReceiver's
 * static helpers directly, and others deliver alarm and skip intents through SoundChimeTest's
 * helpers. The class shares that test's setup: alarm volume 8 of 10, exact alarms allowed, and the
 * test clock reset after each test. Chimes come from SoundChimeTest.saveChime, so each starts two
 * hours ahead with an individual 40 % volume, and trigger reads the trigger_timestamp of the sound
 * alarm currently scheduled for the chime.
 */
package com.kwad.chime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;

import com.kwad.utils.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The rules sounding a chime rests on: snooze lengths, ringing limits, volume changes, skip modes. */
@RunWith(RobolectricTestRunner.class)
public class SoundingRulesTest {
    private Application app;
    private AudioManager audio;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        audio = SoundChimeTest.alarmVolume8Of10(app);
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        Clock.setTimeForTesting(-1);
    }

    private static long trigger(Chime chime) {
        // Throws NullPointerException when no sound alarm is scheduled for the chime.
        return SoundChimeTest.alarmIntentFor(chime).getLongExtra("trigger_timestamp", -1);
    }

    @Test
    public void snoozeLengthFollowsThePeriod() {
        // Each pair maps a period in minutes to a snooze in minutes. A 5-minute period maps to 0,
        // so the alarm must still read base afterwards.
        int[][] periodToSnooze = {{60, 15}, {30, 10}, {15, 5}, {10, 3}, {6, 2}, {5, 0}};
        for (int[] rule : periodToSnooze) {
            // Each period gets its own chime, named after the period so saveChime finds the right
            // one.
            Chime chime = SoundChimeTest.saveChime("P" + rule[0], rule[0]);
            long base = trigger(chime);
            // For example, a 30-minute period moves the alarm from base to base + 10 × 60000 =
            // base + 600000 ms.
            ChimeBroadcastReceiver.snoozeIfPossible(chime, base);
            assertEquals("period " + rule[0], base + rule[1] * 60000L, trigger(chime));
        }
    }

    private static Chime unsaved(int type, int period) {
        Chime chime = new Chime();
        chime.setChimeType(type);
        // When the period is 0 or less, the chime keeps its own default period, as in the ALARM
        // case below.
        if (period > 0) chime.setPeriodMinutes(period);
        return chime;
    }

    @Test
    public void ringingStopsBeforeTheNextChimeOrAtTheAlarmCap() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers a 20-minute duration for this URI, so loading the sound reports that length
        // without real media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound),
                new ShadowMediaPlayer.MediaInfo(20 * 60000, 0));
        // A 20-minute sound: one minute less than a 15-minute period, plus the 5 s tail.
        assertEquals(14 * 60000L + 5000, ChimeBroadcastReceiver.getStopRingingDurationMs(
                unsaved(Chime.REPEAT_SESSION, 15), sound));
        // A single session with a 1-minute period stops after 30 s plus the 5 s tail, 35000 ms.
        assertEquals(30000L + 5000, ChimeBroadcastReceiver.getStopRingingDurationMs(
                unsaved(Chime.SINGLE_SESSION, 1), sound));
        // The alarm type ignores the period and is capped at 15 minutes plus the tail, 905000 ms,
        // although the sound runs 20 minutes.
        assertEquals(15 * 60000L + 5000, ChimeBroadcastReceiver.getStopRingingDurationMs(
                unsaved(Chime.ALARM, 0), sound));
        // A short sound plays whole.
        Uri shortSound = Uri.parse("content://media/internal/audio/media/8");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, shortSound),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        // A 20 s sound is shorter than the 14-minute limit, so it plays whole: 20000 + 5000 =
        // 25000 ms.
        assertEquals(25000L, ChimeBroadcastReceiver.getStopRingingDurationMs(
                unsaved(Chime.REPEAT_SESSION, 15), shortSound));
        // An unreadable sound stops after the 6 s fallback.
        Uri broken = Uri.parse("content://media/internal/audio/media/9");
        // Loading this URI throws IOException, so its duration cannot be read; the result is a
        // flat 6000 ms with no tail added.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, broken), new IOException());
        assertEquals(6000L, ChimeBroadcastReceiver.getStopRingingDurationMs(
                unsaved(Chime.REPEAT_SESSION, 15), broken));
    }

    private Notification sound(Chime chime) {
        SoundChimeTest.deliver(SoundChimeTest.alarmIntentFor(chime));
        // Returns null when nothing is posted, as happens with notifications disabled.
        return shadowOf(nm).getNotification(NotificationHelper.getChimeNotificationID(chime));
    }

    @Test
    public void volumeIsScaledByModeAndRestoredToTheFirstSavedLevel() {
        Chime system = SoundChimeTest.saveChime("System", 60);
        // The mode is changed after the first save and stored again through Utils.saveChime before
        // sounding.
        system.setStreamAdjustmentMode(Chime.SYSTEM_LEVEL);
        Utils.saveChime(system);
        sound(system);
        // SYSTEM_LEVEL leaves the stream at 8.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // App default follows the system volume until the custom percentage is chosen.
        Chime appDefault = SoundChimeTest.saveChime("App", 60);
        appDefault.setStreamAdjustmentMode(Chime.APP_DEFAULT);
        Utils.saveChime(appDefault);
        sound(appDefault);
        // While pref_use_system_volume is unset, APP_DEFAULT also leaves the stream at 8.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        App.getPrefs().edit().putBoolean("pref_use_system_volume", false)
                .putString("pref_custom_volume_percentage", "50").apply();
        Notification first = sound(appDefault);
        // Once the custom percentage is 50, APP_DEFAULT gives 50 % of 10, which is 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // A second chime before the first is dismissed: its own 40 %, and the restore still goes
        // back to the level before the first.
        Chime own = SoundChimeTest.saveChime("Own", 60);
        sound(own);
        // The second chime's own 40 % gives level 4, replacing the 5 set by the first chime.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        SoundChimeTest.deliver(shadowOf(first.deleteIntent).getSavedIntent());
        // Dismissing the first notification restores 8, the level before the first chime, not the
        // 5 current when the second chime sounded.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void withNotificationsOffTheChimeVibratesAndReportsAnUnloadableRingtone() {
        // Notifications are disabled before the chime is saved, so it sounds with no notification
        // posted.
        shadowOf(nm).setNotificationsEnabled(false);
        Chime chime = SoundChimeTest.saveChime("Quiet", 60);
        sound(chime);
        assertNull(shadowOf(nm).getNotification(NotificationHelper.getChimeNotificationID(chime)));
        // The vibration pattern must match exactly, element by element.
        assertArrayEquals(new long[]{0, 350, 300, 300},
                shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        // No ringtone can be loaded on this host: the fix-ringtone error notification is posted
        // instead of playing, and the volume is left alone.
        Notification error = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.ringtone_error_title, "Quiet"),
                error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The volume stays at 8 because no sound was played.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void skipModesFromTheSkipAction() {
        Chime chime = SoundChimeTest.saveChime("Skip", 60);
        // Computed once before the loop, because both modes are expected to land on this same
        // time.
        Time afterNext = chime.getNextChimeTimeAfter(chime.getNextChimeTime());
        for (int mode : new int[]{0, 7}) {
            Intent skip = new Intent(app, ChimeBroadcastReceiver.class)
                    .setAction(ChimeBroadcastReceiver.ACTION_SKIP_CHIME)
                    .putExtra("_id", chime.getId())
                    .putExtra(ChimeBroadcastReceiver.SKIP_MODE, mode);
            SoundChimeTest.deliver(skip);
            Chime saved = ChimeDBHelper.getInstance(app).getChime(chime.getId());
            // Mode 0 and an unknown mode skip just the next chime.
            assertEquals("mode " + mode, afterNext, saved.getSkippedUntilTime());
            // The scheduled alarm moves to that same time, compared in millis.
            assertEquals(afterNext.toMillis(), trigger(chime));
        }
        Intent restOfDay = new Intent(app, ChimeBroadcastReceiver.class)
                .setAction(ChimeBroadcastReceiver.ACTION_SKIP_CHIME)
                .putExtra("_id", chime.getId())
                .putExtra(ChimeBroadcastReceiver.SKIP_MODE, 1);
        // Mode 1 is the rest-of-day skip.
        SoundChimeTest.deliver(restOfDay);
        Time until = ChimeDBHelper.getInstance(app).getChime(chime.getId()).getSkippedUntilTime();
        // The result is hour 0, lies in the future, and is at most 1440 minutes (one day) away.
        assertEquals(0, until.get24Hour());
        assertTrue(until.isAfter(Time.getCurrentTime()));
        assertTrue(until.minutesBetween(Time.getCurrentTime()) <= 24 * 60);
    }
}
