/*
 * Checks the one-way move of chimes from the old "chime db" SQLite file into the app's current
 * store. Each test builds that file at schema version 8 by hand, fills it through row, and runs
 * the transfer either as the scheduled job or by calling BackendTransferService directly. It then
 * asserts the converted chimes, the transfer status, and that the old file is gone. The clock is
 * fixed in setUp so times in the rows convert to known values, and reset afterwards.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.auth.FirebaseAuth;
import com.kwad.utils.Day;
import com.kwad.utils.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;

/** The old "chime db" (schema version 8) moves into chime_db and is deleted. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {
    /**
     * 1_780_000_000_000 % 60_000 is 40_000, so NOW is 1_779_999_960_000, a whole minute.
     */
    private static final long NOW = 1_780_000_000_000L - 1_780_000_000_000L % 60_000L;
    private Context context;

    @Before
    public void setUp() {
        Clock.setTimeForTesting(NOW);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Clock.setTimeForTesting(-1);
    }

    /** The version 8 table as the old app left it. */
    private SQLiteDatabase createLegacyDb() {
        File file = context.getDatabasePath("chime db");
        // Creates the databases directory, which a fresh test application may not have yet, before
        // opening the file.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE chime (_id INTEGER PRIMARY KEY, chime_name VARCHAR, enabled BIT, "
                + "sun_on BIT, mon_on BIT, tues_on BIT, wed_on BIT, thurs_on BIT, fri_on BIT, sat_on BIT, "
                + "start_time BIGINT, end_time INT DEFAULT -1, run_length INT DEFAULT 480, timeout INT, "
                + "has_ringtone BIT DEFAULT 0, ringtone VARCHAR, vibrate SMALLINT, is_persistent SMALLINT, "
                + "led_on SMALLINT DEFAULT 2, repeat_status INT DEFAULT 1, parse_object_id VARCHAR UNIQUE, "
                + "parse_created_time BIGINT, timestamp BIGINT DEFAULT -1, stream_type INTEGER DEFAULT 4, "
                + "show_notification SMALLINT DEFAULT 2);");
        // Records schema version 8 in the file, matching the table built above.
        db.setVersion(8);
        return db;
    }

    /**
     * Every row has Monday, Wednesday and Friday on, vibration on and persistence off; name,
     * repeat status, start, run length and timeout vary per test.
     */
    private static ContentValues row(String name, int repeatStatus, long start, int runLength, int timeout) {
        ContentValues v = new ContentValues();
        v.put("chime_name", name);
        v.put("enabled", 1);
        v.put("sun_on", 0);
        v.put("mon_on", 1);
        v.put("tues_on", 0);
        v.put("wed_on", 1);
        v.put("thurs_on", 0);
        v.put("fri_on", 1);
        v.put("sat_on", 0);
        v.put("start_time", start);
        v.put("run_length", runLength);
        v.put("timeout", timeout);
        v.put("vibrate", 1);
        v.put("is_persistent", 0);
        v.put("repeat_status", repeatStatus);
        return v;
    }

    /** Runs the job as JobScheduler would and waits for its thread to call jobFinished. */
    private void runTransferJob() throws InterruptedException {
        // Builds JobParameters by reflection, carrying App.JOB_NAMESPACE and
        // App.JOB_ID_BACKEND_TRANSFER as the system would pass them.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null),
                ClassParameter.from(String.class, App.JOB_NAMESPACE),
                ClassParameter.from(int.class, App.JOB_ID_BACKEND_TRANSFER),
                ClassParameter.from(android.os.PersistableBundle.class, new android.os.PersistableBundle()),
                ClassParameter.from(android.os.Bundle.class, new android.os.Bundle()),
                ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        BackendTransferJobService service =
                Robolectric.buildService(BackendTransferJobService.class).create().get();
        // True means the work continues on another thread, so completion has to be polled.
        assertTrue(service.onStartJob(params));
        // Polls up to 500 × 10 ms, about 5 seconds, until the worker calls jobFinished.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        // The job must finish without asking to be retried.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // Runs anything the worker posted back to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void legacyRowsBecomeChimesAndTheOldDatabaseIsDeleted() throws Exception {
        SQLiteDatabase db = createLegacyDb();
        // Repeating row with start 930 read as 9:30, run length 120 minutes and timeout 30; the
        // test expects a 30-minute period and an end hour of 11.
        db.insert("chime", null, row("Morning", 1, 930, 120, 30));
        // For a one-off row the start is in epoch milliseconds: NOW + 86_400_000 =
        // 1_780_086_360_000.
        long once = NOW + 24 * 3_600_000L;
        db.insert("chime", null, row("Once", 0, once, 60, 15));
        db.close();

        runTransferJob();

        assertEquals(BackendTransferHelper.COMPLETE, BackendTransferHelper.getCurrentTransferStatus());
        assertFalse(context.getDatabasePath("chime db").exists());
        List<Chime> chimes = ChimeDBHelper.getInstance(context).getAllChimes();
        assertEquals(2, chimes.size());
        Chime morning = chimes.get(0);
        assertEquals("Morning", morning.getName());
        assertEquals(Chime.REPEAT_SESSION, morning.getChimeType());
        assertEquals(30, morning.getPeriodMinutes());
        assertTrue(morning.isDayOn(Day.MONDAY) && morning.isDayOn(Day.WEDNESDAY) && morning.isDayOn(Day.FRIDAY));
        assertFalse(morning.isDayOn(Day.TUESDAY) || morning.isDayOn(Day.SUNDAY));
        // 9:30 splits as get24Hour 930 / 100 = 9, with 30 minutes.
        assertEquals(9, morning.getStartTime().get24Hour() / 100);
        assertEquals(30, morning.getStartTime().getMinutes());
        assertEquals(11, morning.getEndTime().get24Hour() / 100);
        assertTrue(morning.shouldVibrate());
        assertFalse(morning.isPersistent());
        Chime single = chimes.get(1);
        assertEquals("Once", single.getName());
        assertEquals(Chime.SINGLE_SESSION, single.getChimeType());
        assertEquals(Time.fromMillis(once).toMillis(), single.getStartTime().toMillis());
        assertEquals(60, single.getRunLengthMinutes());
        // No user is signed in, so the converted chime never got a cloud ID.
        assertNull(single.getFirebaseID());
    }

    @Test
    public void signedInTransferGoesToTheCloudAndStagesOnlyMoveForward() throws Exception {
        // Verified and signed in before the transfer, so converted chimes go to the cloud.
        App.onCloudSyncVerified(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret123");
        ShadowLooper.idleMainLooper();
        SQLiteDatabase db = createLegacyDb();
        db.insert("chime", null, row("Synced", 1, 800, 60, 20));
        db.insert("chime", null, row(null, 1, 800, 60, 20));          // no name: skipped
        db.insert("chime", null, row("Timed out", 1, 800, 60, -1));   // timeout -1: not a chime
        db.close();

        // Called directly rather than through the job; idling then delivers the cloud callbacks.
        BackendTransferService.performTransfers(context);
        ShadowLooper.idleMainLooper();

        assertEquals(BackendTransferHelper.COMPLETE, BackendTransferHelper.getCurrentTransferStatus());
        assertFalse(context.getDatabasePath("chime db").exists());
        List<Chime> chimes = ChimeDBHelper.getInstance(context).getAllChimes();
        assertEquals(1, chimes.size());
        assertEquals("Synced", chimes.get(0).getName());
        // Only the named row with a real timeout survives, and it carries the cloud ID the upload
        // gave it.
        assertNotNull(chimes.get(0).getFirebaseID());

        // once complete nothing is transferred or deleted again
        createLegacyDb().close();
        BackendTransferService.performTransfers(context);
        assertTrue(context.getDatabasePath("chime db").exists());
        assertEquals(BackendTransferHelper.COMPLETE, BackendTransferHelper.getCurrentTransferStatus());
    }
}
