/*
 * Tests that the app rebuilds every alarm when the system asks it to, and that set-alarm requests
 * from other apps become alarm chimes. Broadcasts are handed to ChimeBroadcastReceiver or
 * ActionBroadcastReceiver directly, and rescheduling is queued as a job in the app's namespace.
 * runJob then plays the system's part: it starts AlarmSchedulingJobService and joins its worker
 * thread, after which alarms are inspected through the AlarmManager shadow. The custom scheduler
 * shadow makes the namespaced handle and the test's handle see the same pending jobs.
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
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.AlarmClock;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.kwad.utils.Day;
import com.kwad.utils.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Rescheduling every alarm from system broadcasts; alarms set by another app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RescheduleAndActionTest.SharedNamespaceJobScheduler.class)
public class RescheduleAndActionTest {
    /**
     * On a device every forNamespace handle reaches the one system JobScheduler; Robolectric's
     * keeps jobs per handle, so the namespaced handle is made to share this one's jobs.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class SharedNamespaceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The real JobSchedulerImpl this shadow wraps, returned for every namespace.
         */
        @RealObject
        private JobScheduler realScheduler;

        @Implementation
        protected JobScheduler forNamespace(String namespace) {
            return realScheduler;
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed by default; the first test withdraws this permission to check
        // the warning.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        Clock.setTimeForTesting(-1);
    }

    /**
     * Cancels each alarm through its PendingIntent so only alarms the job sets afterwards are
     * counted.
     */
    private void clearAlarms() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            am.cancel(a.operation);
        }
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    /** Runs the alarm scheduling job as JobScheduler would, waiting for its worker thread. */
    private AlarmSchedulingJobService runJob(int jobId) throws Exception {
        AlarmSchedulingJobService service =
                Robolectric.buildService(AlarmSchedulingJobService.class).create().get();
        // Parameters as the system would pass them for job jobId in the chime_jobs namespace.
        JobParameters params = new JobParameters(null, "chime_jobs", jobId, null, null, null, 0,
                false, true, false, null, null, null);
        assertTrue(service.onStartJob(params));
        // The worker thread is private, so reflection fetches it; a null thread means no worker
        // started and there is nothing to wait for.
        Field t = AlarmSchedulingJobService.class.getDeclaredField("thread");
        t.setAccessible(true);
        Thread thread = (Thread) t.get(service);
        // Waits at most 20 seconds, then idles the main looper for anything the worker posted.
        if (thread != null) thread.join(20000);
        ShadowLooper.idleMainLooper();
        return service;
    }

    @Test
    public void systemBroadcastsRescheduleEveryEnabledChime() throws Exception {
        Chime tea = SoundChimeTest.saveChime("Tea", 30);
        Chime nap = SoundChimeTest.saveChime("Nap", 60);
        Chime off = SoundChimeTest.saveChime("Off", 60);
        ChimeBroadcastReceiver.setChimeEnabled(off.getId(), false);
        // Saving set alarms, and clearing them ensures any alarm seen later came from the
        // reschedule job.
        clearAlarms();

        JobScheduler scheduler = Utils.getNamespacedJobScheduler(app);
        new ChimeBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast queues job 4.
        assertNotNull(scheduler.getPendingJob(4));
        // A second request while job 4 waits goes to job 5.
        new ChimeBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(scheduler.getPendingJob(5));

        AlarmSchedulingJobService service = runJob(4);
        assertTrue(shadowOf(service).getIsJobFinished());
        // Job 5 is no longer pending once job 4 has rescheduled everything.
        assertNull(scheduler.getPendingJob(5));
        assertNotNull(SoundChimeTest.alarmIntentFor(tea));
        assertNotNull(SoundChimeTest.alarmIntentFor(nap));
        // The disabled chime gets no alarm.
        assertNull(SoundChimeTest.alarmIntentFor(off));
        assertEquals(tea.getNextChimeTime().toMillis(),
                SoundChimeTest.alarmIntentFor(tea).getLongExtra("trigger_timestamp", -1));

        // The exact-alarm permission change clears the inexact-alarm warning and reschedules.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Scheduling without the exact-alarm permission raises the permission-denied notice.
        Utils.setNextAlarm(tea, false);
        assertNotNull(shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_ID_ALARM_PERMISSION_DENIED));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The permission-state broadcast must clear that notice and queue job 4 again.
        new ChimeBroadcastReceiver().onReceive(app,
                new Intent("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"));
        assertNull(shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_ID_ALARM_PERMISSION_DENIED));
        assertNotNull(scheduler.getPendingJob(4));

        // When neither the expedited nor the regular job can be scheduled, the error shows.
        scheduler.cancelAll();
        // Pending jobs are cleared so the broadcast has to schedule afresh, and failOnJob(4) makes
        // scheduling id 4 fail.
        shadowOf(scheduler).failOnJob(4);
        new ChimeBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_ID_SCHEDULING_CHIMES_ERROR));
    }

    /**
     * An ACTION_SET_ALARM request for 6:45 on Monday and Friday, named Gym; skipUi chooses between
     * saving at once and opening the settings. Days are given as Calendar constants, which the
     * test expects as the app's Day values.
     */
    private static Intent setAlarmIntent(boolean skipUi) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_HOUR, 6);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, 45);
        intent.putExtra(AlarmClock.EXTRA_DAYS,
                new ArrayList<>(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY)));
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, "Gym");
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi);
        return intent;
    }

    @Test
    public void setAlarmFromAnotherAppSavesAnAlarmChimeOrShowsItsSettings() {
        // Without UI: the receiver saves the alarm chime at once, with its alarm.
        new ActionBroadcastReceiver().onReceive(app, setAlarmIntent(true));
        List<Chime> chimes = ChimeDBHelper.getInstance(app).getAllChimes();
        assertEquals(1, chimes.size());
        Chime gym = chimes.get(0);
        assertEquals("Gym", gym.getName());
        assertEquals(Chime.ALARM, gym.getChimeType());
        // 6:45 is read as 6 × 100 + 45 = 645.
        assertEquals(645, gym.getStartTime().get24Hour());
        assertTrue(gym.isDayOn(Day.MONDAY) && gym.isDayOn(Day.FRIDAY));
        assertFalse(gym.isDayOn(Day.SUNDAY) || gym.isDayOn(Day.WEDNESDAY));
        assertTrue(gym.isEnabled());
        assertNotNull(SoundChimeTest.alarmIntentFor(gym));
        Time next = gym.getNextChimeTime();
        // The next firing falls on one of the two requested days.
        assertTrue(next.getDay() == Day.MONDAY || next.getDay() == Day.FRIDAY);

        // With UI: the receiver opens ActionActivity, which shows the chime's settings unsaved.
        new ActionBroadcastReceiver().onReceive(app, setAlarmIntent(false));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActionActivity.class.getName(), started.getComponent().getClassName());
        assertSettingsShown(Robolectric.buildActivity(ActionActivity.class, started).setup().get());

        // The activity started directly by the system intent does the same.
        assertSettingsShown(Robolectric.buildActivity(ActionActivity.class, setAlarmIntent(false))
                .setup().get());
        // Only the chime from the skip-UI request exists, so showing the settings saved nothing.
        assertEquals(1, ChimeDBHelper.getInstance(app).getAllChimes().size());
    }

    private static void assertSettingsShown(ActionActivity activity) {
        // Lets the fragment transaction commit before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("tag_settings_frag");
        assertNotNull(frag);
        // The settings fragment's name field is filled from EXTRA_MESSAGE.
        assertEquals("Gym", ((EditText) frag.getView().findViewById(R.id.edt_name)).getText().toString());
    }
}
