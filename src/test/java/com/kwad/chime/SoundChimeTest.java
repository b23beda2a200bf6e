/*
 * Exercises a chime from its stored alarm through to the user's response. saveChime writes a
 * repeat chime to the database, and alarmIntentFor finds the sound intent scheduled for it in
 * AlarmManager. deliver hands that intent straight to a new ChimeBroadcastReceiver and idles the
 * main looper, so no real alarm fires. The posted notification is read back, and its action,
 * delete and full-screen intents are delivered the same way to check snoozing, skipping, turning
 * off, volume restore and AlarmActivity. Every test starts at alarm volume 8 of 10 with exact
 * alarms allowed and ends by resetting the test clock.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;
import com.kwad.utils.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;


/**
 * A chime sounds from its alarm broadcast; the notification's actions; the full-screen alarm
 * opened by a persistent chime's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundChimeTest {
    private Application app;
    /**
     * This is the alarm stream handle whose level is read before and after sounding.
     */
    private AudioManager audio;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The volume is reset before every test, so the 40 % and restore assertions always start
        // from 8.
        audio = alarmVolume8Of10(app);
        nm = app.getSystemService(NotificationManager.class);
    }

    /** Exact alarms allowed and the alarm stream at 8 of 10, where each sounding test starts. */
    static AudioManager alarmVolume8Of10(Application app) {
        // Set before every test so that scheduling runs with exact alarms permitted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A maximum of 10 keeps the percentages easy to trace: 40 % gives level 4 and 50 % gives
        // level 5.
        shadowOf(audio).setStreamMaxVolume(10);
        // The flags argument 0 sets the level without showing any UI.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 8, 0);
        return audio;
    }

    @After
    public void tearDown() {
        // Resets the test clock after every test, because some tests pin it to a trigger time.
        Clock.setTimeForTesting(-1);
    }

    /** A repeat session on every day, its next chime two hours away, at 40 % volume. */
    static Chime saveChime(String name, int periodMinutes) {
        Chime chime = new Chime();
        chime.setName(name);
        Time now = Time.getCurrentTime();
        // The session starts two hours ahead, so the first chime and its alarm lie in the future.
        chime.setStartTime(now.addHours(2));
        chime.setEndTime(now.addHours(6));
        chime.setPeriodMinutes(periodMinutes);
        chime.setDaysOn(127);
        // INDIVIDUAL mode makes the chime use its own 40 %, which takes the alarm stream from 8 to
        // 4.
        chime.setStreamAdjustmentMode(Chime.INDIVIDUAL);
        chime.setStreamAdjustmentPercentage(40);
        ChimeDBHelper db = ChimeDBHelper.getInstance(App.getContext());
        // The save does not hand back the stored copy, so it is found by name; names must
        // therefore be unique among the chimes in the database.
        db.saveChime(chime);
        for (Chime c : db.getAllChimes()) {
            if (name.equals(c.getName())) return c;
        }
        throw new AssertionError("chime not saved");
    }

    /** The alarm intent AlarmManager holds for the chime, or null. */
    static Intent alarmIntentFor(Chime chime) {
        AlarmManager am = App.getContext().getSystemService(AlarmManager.class);
        Intent found = null;
        // Only alarms with the sound action and this chime's _id extra match. If several match,
        // the last one scanned is returned.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (ChimeBroadcastReceiver.ACTION_SOUND_CHIME.equals(i.getAction())
                    && i.getIntExtra("_id", -1) == chime.getId()) {
                found = i;
            }
        }
        // Null means nothing is scheduled for this chime, as after it is turned off.
        return found;
    }

    static void deliver(Intent intent) {
        // onReceive is called directly rather than through a broadcast, so the receiver runs
        // synchronously; idling then flushes the work it posted.
        new ChimeBroadcastReceiver().onReceive(App.getContext(), intent);
        ShadowLooper.idleMainLooper();
    }

    private Notification soundChime(Chime chime) {
        Intent alarm = alarmIntentFor(chime);
        assertNotNull("Utils.setAlarm registered the sound alarm", alarm);
        deliver(alarm);
        // Returns null when nothing was posted under the chime's notification id.
        return shadowOf(nm).getNotification(NotificationHelper.getChimeNotificationID(chime));
    }

    private Intent action(Notification n, String title) {
        for (Notification.Action a : n.actions) {
            // contentEquals compares the name with the CharSequence title, which need not be a
            // String.
            if (title.contentEquals(a.title)) return shadowOf(a.actionIntent).getSavedIntent();
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void alarmBroadcastPostsTheChimeNotificationAndSetsTheNextAlarm() {
        Chime chime = saveChime("Tea", 60);
        // Captured before sounding so the rescheduled alarm can be compared with it.
        long firstTrigger = alarmIntentFor(chime).getLongExtra("trigger_timestamp", -1);

        Notification n = soundChime(chime);
        assertNotNull(n);
        // The channel id is a fixed prefix followed by the chime id plus 100, and a channel with
        // that id must also exist.
        assertEquals("chnl_chime_" + (chime.getId() + 100), n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("Tea", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The actions come in a fixed order: turn off, snooze, then skip-next.
        assertEquals(3, n.actions.length);
        assertEquals(app.getString(R.string.turn_chime_off), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.snooze), n.actions[1].title.toString());
        assertEquals(app.getString(R.string.skip_next), n.actions[2].title.toString());
        // Persistent by default: ongoing, with the full-screen alarm.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // Next alarm set; the volume went to 40 % of 10.
        assertNotNull(alarmIntentFor(chime));
        // The newly scheduled trigger is not earlier than the one just delivered.
        assertTrue(alarmIntentFor(chime).getLongExtra("trigger_timestamp", -1) >= firstTrigger);
        // 40 % of the maximum 10 is level 4, down from 8.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Swiping the notification away (its delete intent) restores the volume.
        deliver(shadowOf(n.deleteIntent).getSavedIntent());
        // Delivering the delete intent returns the stream to 8, the level before sounding.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void swipingAwayRecordsTheOccurrenceShowing() {
        Chime chime = saveChime("Tea", 60);
        // Each of the two rounds pins the clock to the pending trigger, sounds the chime, and
        // checks that the delete intent carries that same trigger, so each swipe records its own
        // occurrence.
        for (int hour = 0; hour < 2; hour++) {
            long trigger = alarmIntentFor(chime).getLongExtra("trigger_timestamp", -1);
            Clock.setTimeForTesting(trigger);
            Notification n = soundChime(chime);
            assertEquals(trigger, shadowOf(n.deleteIntent).getSavedIntent()
                    .getLongExtra(ChimeBroadcastReceiver.TRIGGER_TIMESTAMP, -1));
        }
    }

    @Test
    public void notificationActionsTurnOffDismissSnoozeAndSkip() {
        Chime chime = saveChime("Tea", 60);
        long trigger = alarmIntentFor(chime).getLongExtra("trigger_timestamp", -1);
        Notification n = soundChime(chime);
        String skipNext = app.getString(R.string.skip_next);

        // Snooze: a 60-minute period snoozes 15 minutes past the trigger, as a one-off alarm.
        deliver(action(n, app.getString(R.string.snooze)));
        // Snoozing removes the notification and puts the volume back to 8.
        assertNull(shadowOf(nm).getNotification(NotificationHelper.getChimeNotificationID(chime)));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // For a 60-minute period the snooze is 15 minutes: trigger + 15 × 60000 = trigger + 900000
        // ms.
        assertEquals(trigger + 15 * 60000L, alarmIntentFor(chime).getLongExtra("trigger_timestamp", -1));

        // Skip without the settings upgrade: the skip-next mode even if the preference says
        // otherwise.
        App.getPrefs().edit().putInt("pref_notifications_skip_option", 1).apply();
        n = soundChime(chime);
        // With skip option 1 stored but no grant, the third action still reads skip-next.
        assertEquals(skipNext, n.actions[2].title.toString());
        deliver(action(n, skipNext));
        Chime saved = ChimeDBHelper.getInstance(app).getChime(chime.getId());
        assertTrue(saved.getSkippedUntilTime().isAfter(Time.getCurrentTime()));
        // Skip-next sets skipped-until to the chime time that follows the next one.
        assertEquals(chime.getNextChimeTimeAfter(chime.getNextChimeTime()), saved.getSkippedUntilTime());
        assertNull(shadowOf(nm).getNotification(NotificationHelper.getChimeNotificationID(chime)));

        // With the upgrade granted by this test, the preference's rest-of-day mode is used.
        App.onSuperSettingsVerified(true);
        // The saved copy has the same id, so the same sound alarm is found and delivered.
        n = soundChime(saved);
        assertEquals(app.getString(R.string.skip_for_rest_of_day), n.actions[2].title.toString());
        deliver(action(n, app.getString(R.string.skip_for_rest_of_day)));
        saved = ChimeDBHelper.getInstance(app).getChime(chime.getId());
        // Rest-of-day sets skipped-until to hour 0 of the next day; the check compares the hour
        // and the day against now plus one day.
        Time midnight = Time.getCurrentTime().addDays(1);
        assertEquals(0, saved.getSkippedUntilTime().get24Hour());
        assertEquals(midnight.getDay(), saved.getSkippedUntilTime().getDay());

        // Turn off: the chime is disabled and its alarm cancelled.
        n = soundChime(saved);
        deliver(action(n, app.getString(R.string.turn_chime_off)));
        assertFalse(ChimeDBHelper.getInstance(app).getChime(chime.getId()).isEnabled());
        // Turning the chime off leaves no sound alarm scheduled for it.
        assertNull(alarmIntentFor(chime));
        assertNull(shadowOf(nm).getNotification(NotificationHelper.getChimeNotificationID(chime)));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void fullScreenAlarmShowsTheChimeAndClosesOnBroadcasts() {
        Chime chime = saveChime("Wake", 60);
        Notification n = soundChime(chime);
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();

        // The notification's full-screen intent is used unchanged, so the activity gets whatever
        // chime extras the notification carried.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, full).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Wake", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());
        // The description line matches the chime's next-chime-time text.
        assertEquals(chime.getNextChimeTimeDesc(),
                ((TextView) activity.findViewById(R.id.txt_desc)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_dismiss).isShown());
        assertTrue(activity.findViewById(R.id.btn_snooze).isShown());
        assertTrue(activity.findViewById(R.id.btn_turn_off).isShown());
        assertTrue(activity.findViewById(R.id.btn_skip).isShown());
        // Skip options need the settings upgrade; ads show until ad-free.
        assertEquals(View.GONE, activity.findViewById(R.id.spnr_skip_options).getVisibility());
        FrameLayout ad = activity.findViewById(R.id.lyt_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The banner is an AdView placed as the first child of lyt_ad.
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // Closed by the close broadcast (sent by snoozing elsewhere).
        LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(AlarmActivity.ACTION_CLOSE_ALARM_ACTIVITY));
        // Local broadcasts are dispatched through the main looper, so idling is needed before
        // isFinishing turns true.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // Upgrades granted by the test's own calls: no banner, skip options offered.
        App.onAdFreeVerified(true);
        App.onSuperSettingsVerified(true);
        // A fresh activity is built after the grants, because the earlier one is already
        // finishing.
        activity = Robolectric.buildActivity(AlarmActivity.class, full).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_ad).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spnr_skip_options).getVisibility());

        // Another device's dismissal of an earlier occurrence leaves this one ringing.
        long trigger = full.getLongExtra(ChimeBroadcastReceiver.TRIGGER_TIMESTAMP, -1);
        // This stop names a trigger one hour (3,600,000 ms) before this occurrence's, so it
        // concerns a different occurrence and the activity keeps running.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ChimeMetadataSyncHelper.ACTION_SYNC_STOP_RINGING)
                .putExtra("_id", chime.getId()).putExtra(ChimeBroadcastReceiver.TRIGGER_TIMESTAMP, trigger - 3_600_000L));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        // Closed when another device's dismissal stops the ringing (sync-stop broadcast).
        Intent syncStop = new Intent(ChimeMetadataSyncHelper.ACTION_SYNC_STOP_RINGING);
        // This stop carries only the id and no trigger, and it does close the activity.
        syncStop.putExtra("_id", chime.getId());
        LocalBroadcastManager.getInstance(app).sendBroadcast(syncStop);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // The turn-off button disables the chime and closes.
        activity = Robolectric.buildActivity(AlarmActivity.class, full).setup().get();
        // The click finishes the activity at once, without idling, and also disables the chime in
        // the database.
        activity.findViewById(R.id.btn_turn_off).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(ChimeDBHelper.getInstance(app).getChime(chime.getId()).isEnabled());
    }
}
