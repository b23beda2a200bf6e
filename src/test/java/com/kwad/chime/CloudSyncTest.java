/*
 * Drives cloud sync end to end against the Firebase auth and database objects available in the
 * test runtime. Each test signs up a new user with the upgrade already verified. It then acts
 * through the app's own entry points (saving, deleting, receiver actions, alarm delivery) or
 * writes straight under users/<uid> as another device would. After each step it idles the main
 * looper so listeners run, then checks both the local ChimeDBHelper rows and the cloud tree. The
 * clock fixed in setup is reset after every test, and read is shared with other tests in the
 * package.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Cloud sync through FirebaseDBHelper and the stand-in database. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Already a whole minute: 1_780_000_020_000 % 60_000 is 0, so NOW is 1_780_000_020_000; the
     * subtraction would keep it minute-aligned if the literal changed.
     */
    private static final long NOW = 1_780_000_020_000L - 1_780_000_020_000L % 60_000L;
    private Context context;
    private String uid;

    @Before
    public void signInWithUpgrade() {
        // Fixing the clock first makes every derived time below, such as trigger and snooze times,
        // a known offset from NOW.
        Clock.setTimeForTesting(NOW);
        context = RuntimeEnvironment.getApplication();
        App.onCloudSyncVerified(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret123");
        // Sign-up completes asynchronously, and idling the main looper delivers it so
        // getCurrentUser is non-null on the next line.
        ShadowLooper.idleMainLooper();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(App.canCloudSync());
    }

    @After
    public void tearDown() {
        // Resets the test clock set in signInWithUpgrade so NOW does not carry into other tests.
        Clock.setTimeForTesting(-1);
    }

    /**
     * All of a user's data sits under users/<uid>, with chimes and chime_metadata as its children.
     */
    private DatabaseReference userRef() {
        return FirebaseDatabase.getInstance().getReference("users").child(uid);
    }

    /**
     * Blocks for one value by registering a single-value listener and idling the main looper to
     * deliver it. It returns null if the callback never ran or the read was cancelled, since
     * onCancelled leaves the slot empty. It is static and package-visible so PushMessagingTest can
     * reuse it.
     */
    static DataSnapshot read(DatabaseReference ref) {
        // A one-element array lets the anonymous listener hand its result back, because locals it
        // captures must be effectively final.
        DataSnapshot[] out = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { out[0] = s; }
            @Override public void onCancelled(DatabaseError e) { }
        });
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    private List<Chime> local() {
        return ChimeDBHelper.getInstance(context).getAllChimes();
    }

    /**
     * A one-hour repeating session; callers change only what their test needs.
     */
    private static Chime repeatChime(String name) {
        Chime chime = new Chime();
        chime.setName(name);
        chime.setChimeType(Chime.REPEAT_SESSION);
        chime.setPeriodMinutes(60);
        return chime;
    }

    @Test
    public void savedAndDeletedChimesGoThroughTheCloudAndSignOutClearsLocal() {
        // Saving while signed in uploads the chime, and the cloud key it receives is stored on the
        // local row as its Firebase ID.
        Utils.saveChime(repeatChime("Cloud one"));
        ShadowLooper.idleMainLooper();

        DataSnapshot cloud = read(userRef().child("chimes"));
        assertEquals(1, ((Map<?, ?>) cloud.getValue()).size());
        // The only child's key is the generated cloud ID that the local row must carry.
        String fid = cloud.getChildren().iterator().next().getKey();
        List<Chime> chimes = local();
        assertEquals(1, chimes.size());
        assertEquals(fid, chimes.get(0).getFirebaseID());
        assertEquals("Cloud one", chimes.get(0).getName());

        // an edit of the local row updates the same cloud entry
        Chime edited = chimes.get(0);
        edited.setName("Cloud renamed");
        Utils.saveChime(edited);
        ShadowLooper.idleMainLooper();
        assertEquals("Cloud renamed", read(userRef().child("chimes").child(fid).child("name")).getValue());
        assertEquals(1, local().size());

        // Deleting by local id must also remove the cloud entry found through the row's Firebase
        // ID.
        ChimeDBHelper.getInstance(context).deleteChime(edited.getId());
        ShadowLooper.idleMainLooper();
        assertFalse(read(userRef().child("chimes").child(fid)).exists());
        assertTrue(local().isEmpty());

        // a chime written by another device arrives through the update listener
        Chime other = repeatChime("From tablet");
        // A raw write under a key this device never created, which the update listener has to turn
        // into a new local row.
        userRef().child("chimes").child("-Other").setValue(other.toFirebaseMap());
        ShadowLooper.idleMainLooper();
        assertEquals("From tablet", local().get(0).getName());

        // Signing out must wipe local chimes but leave the user's cloud data, read back below
        // through the uid captured in setup.
        FirebaseAuth.getInstance().signOut();
        ShadowLooper.idleMainLooper();
        assertTrue(local().isEmpty());
        assertTrue(read(FirebaseDatabase.getInstance().getReference("users").child(uid)
                .child("chimes").child("-Other")).exists());
    }

    @Test
    public void dismissAndSnoozeAreSharedAsMetadata() {
        Utils.saveChime(repeatChime("Shared"));
        ShadowLooper.idleMainLooper();
        Chime chime = local().get(0);
        String fid = chime.getFirebaseID();
        // One minute after NOW: 1_780_000_080_000.
        long trigger = NOW + 60_000L;

        ChimeBroadcastReceiver receiver = new ChimeBroadcastReceiver();
        // Calls the receiver directly with the extras it reads: local id, cloud id and the trigger
        // the dismissal applies to.
        receiver.onReceive(context, new Intent(context, ChimeBroadcastReceiver.class)
                .setAction(ChimeBroadcastReceiver.ACTION_CHIME_DISMISSED)
                .putExtra("_id", chime.getId()).putExtra("firebase_id", fid)
                .putExtra(ChimeBroadcastReceiver.TRIGGER_TIMESTAMP, trigger));
        ShadowLooper.idleMainLooper();
        DataSnapshot md = read(userRef().child("chime_metadata").child(fid));
        // Dismissal records the trigger it dismissed and sets snoozeTime to -1.
        assertEquals(trigger, ((Number) ((Map<?, ?>) md.getValue()).get("dismissedTime")).longValue());
        assertEquals(-1L, ((Number) ((Map<?, ?>) md.getValue()).get("snoozeTime")).longValue());
        // isDismissed matches the exact trigger only: one millisecond later counts as a different
        // firing, and a chime with no cloud ID is never dismissed.
        assertTrue(ChimeMetadataSyncHelper.isDismissed(fid, trigger));
        assertFalse(ChimeMetadataSyncHelper.isDismissed(fid, trigger + 1));
        assertFalse(ChimeMetadataSyncHelper.isDismissed(null, trigger));

        // Taken before the snooze so the next peek sees what the metadata listener schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        receiver.onReceive(context, new Intent(context, ChimeBroadcastReceiver.class)
                .setAction(ChimeBroadcastReceiver.ACTION_SNOOZE_CHIME)
                .putExtra("_id", chime.getId()).putExtra("firebase_id", fid)
                .putExtra(ChimeBroadcastReceiver.TRIGGER_TIMESTAMP, trigger));
        ShadowLooper.idleMainLooper();
        // A 15-minute snooze from the trigger: 1_780_000_080_000 + 900_000 = 1_780_000_980_000.
        long snoozeAt = trigger + 15 * 60_000L;
        md = read(userRef().child("chime_metadata").child(fid));
        assertEquals(snoozeAt, ((Number) ((Map<?, ?>) md.getValue()).get("snoozeTime")).longValue());
        // Snoozing leaves the earlier dismissedTime in place.
        assertEquals(trigger, ((Number) ((Map<?, ?>) md.getValue()).get("dismissedTime")).longValue());
        // the metadata listener sets the one-off snooze alarm
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm runs on the elapsed-realtime clock, so the wall-clock snooze time is converted
        // by its distance from now; the 5-second tolerance absorbs the gap between the two clock
        // reads.
        long expected = SystemClock.elapsedRealtime() + snoozeAt - System.currentTimeMillis();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 5_000L);
    }

    /** Metadata written as another device writes it. */
    private void otherDeviceWrites(Chime chime, long dismissed, long snooze) {
        // Writes the metadata object straight to chime_metadata/<cloud id>, bypassing the
        // receiver, so only the metadata listener reacts. Idling lets that listener run before the
        // caller asserts.
        ChimeMetadata cmd = new ChimeMetadata();
        cmd.setChimeFirebaseID(chime.getFirebaseID());
        cmd.setDismissedTime(dismissed);
        cmd.setSnoozeTime(snooze);
        userRef().child("chime_metadata").child(chime.getFirebaseID()).setValue(cmd);
        ShadowLooper.idleMainLooper();
    }

    /** SoundChimeTest's chime, then uploaded as enabling cloud sync uploads local chimes. */
    private Chime soundingCloudChime(String name) {
        Chime chime = SoundChimeTest.saveChime(name, 60);
        // Uploading after the fact assigns the Firebase ID, and the row is reloaded so the
        // returned chime carries it.
        ChimeDBHelper.getInstance(context).saveAllChimesToFirebase();
        ShadowLooper.idleMainLooper();
        return ChimeDBHelper.getInstance(context).getChime(chime.getId());
    }

    @Test
    public void anotherDevicesDismissalOrDeletionRemovesThisDevicesNotification() {
        SoundChimeTest.alarmVolume8Of10(RuntimeEnvironment.getApplication());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Chime tea = soundingCloudChime("Tea");
        int notificationId = NotificationHelper.getChimeNotificationID(tea);
        // Delivering the alarm sounds the chime and posts its notification, which the removal
        // checks below depend on.
        SoundChimeTest.deliver(SoundChimeTest.alarmIntentFor(tea));
        assertNotNull(shadowOf(nm).getNotification(notificationId));
        // A dismissal at NOW with no snooze, written by another device, must cancel this device's
        // notification.
        otherDeviceWrites(tea, NOW, -1);
        assertNull(shadowOf(nm).getNotification(notificationId));

        SoundChimeTest.deliver(SoundChimeTest.alarmIntentFor(tea));
        assertNotNull(shadowOf(nm).getNotification(notificationId));
        // Deleting the cloud entry must delete the local row and its notification too.
        userRef().child("chimes").child(tea.getFirebaseID()).removeValue();
        ShadowLooper.idleMainLooper();
        assertTrue(local().isEmpty());
        assertNull(shadowOf(nm).getNotification(notificationId));
    }

    @Test
    public void snoozesFromAnotherDeviceKeepOneAlarmPerChime() {
        SoundChimeTest.alarmVolume8Of10(RuntimeEnvironment.getApplication());
        Chime oboe = soundingCloudChime("Oboe");
        Chime flute = soundingCloudChime("Flute");
        // Oboe is snoozed to NOW + 600_000, and flute is snoozed twice: first to NOW + 1_200_000,
        // then to NOW + 1_800_000.
        otherDeviceWrites(oboe, NOW, NOW + 10 * 60_000L);
        otherDeviceWrites(flute, NOW, NOW + 20 * 60_000L);
        otherDeviceWrites(flute, NOW, NOW + 30 * 60_000L);

        assertEquals(NOW + 10 * 60_000L, SoundChimeTest.alarmIntentFor(oboe).getLongExtra("trigger_timestamp", -1));
        // The later flute snooze replaced the earlier one in the alarm's trigger_timestamp extra.
        assertEquals(NOW + 30 * 60_000L, SoundChimeTest.alarmIntentFor(flute).getLongExtra("trigger_timestamp", -1));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Two alarms, not three: each chime's snooze replaces its own alarm rather than adding
        // another.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void aChimeWithNoTimeLeftIsTurnedOffInTheCloudToo() {
        SoundChimeTest.alarmVolume8Of10(RuntimeEnvironment.getApplication());
        Chime once = new Chime();
        once.setName("Once");
        once.setChimeType(Chime.ALARM);
        once.setStartTime(com.kwad.utils.Time.fromMillis(NOW + 60_000L));
        // No days set, so once its single start passes nothing is left to schedule.
        once.setDaysOn(0);
        Utils.saveChime(once);
        ShadowLooper.idleMainLooper();
        Chime stored = local().get(0);

        // Moving the clock to the start time makes this delivery the chime's last firing.
        Clock.setTimeForTesting(NOW + 60_000L);
        SoundChimeTest.deliver(SoundChimeTest.alarmIntentFor(stored));
        // The receiver turns the chime off locally and must also push enabled false to its cloud
        // entry.
        assertFalse(local().get(0).isEnabled());
        assertEquals(false, read(userRef().child("chimes").child(stored.getFirebaseID()).child("enabled")).getValue());
    }

    @Test
    public void cloudFormatsDecodeOrRaiseTheUpdateNotice() {
        DatabaseReference chimes = userRef().child("chimes");
        // every chime type decodes back to what was written
        int[] types = {Chime.REPEAT_SESSION, Chime.SINGLE_SESSION, Chime.ALARM, Chime.TICK_TOCK};
        for (int type : types) {
            Chime chime = new Chime();
            chime.setName("Type " + type);
            chime.setChimeType(type);
            chime.setVibrate(true);
            chime.setStreamAdjustmentMode(Chime.INDIVIDUAL);
            chime.setStreamAdjustmentPercentage(70);
            // One hour ahead, NOW + 3_600_000, checked back to the millisecond.
            chime.setSkippedUntil(NOW + 3_600_000L);
            // Each write uses the key -T<type>, which becomes the Firebase ID the row is fetched
            // by.
            chimes.child("-T" + type).setValue(chime.toFirebaseMap());
            ShadowLooper.idleMainLooper();
            Chime back = ChimeDBHelper.getInstance(context).getChime("-T" + type);
            assertNotNull("type " + type, back);
            assertEquals(type, back.getChimeType());
            // Logic is compared through its database string, so every scheduling field must
            // survive the round trip.
            assertEquals(chime.getLogic().toDbString(), back.getLogic().toDbString());
            assertTrue(back.shouldVibrate());
            assertEquals(Chime.INDIVIDUAL, back.getStreamAdjustmentMode());
            assertEquals(70, back.getStreamAdjustmentPercentage());
            assertEquals(NOW + 3_600_000L, back.getSkippedUntilMs());
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every write so far decoded, so the sync error notice must be absent.
        assertNull(shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_ID_SYNC_ERROR));

        // format 2 kept the volume under misspelled keys and had no skip
        Map<String, Object> v2 = repeatChime("Old format").toFirebaseMap();
        v2.put("format_version", 2L);
        v2.remove("streamAdjustmentMode");
        // The misspelled keys must still be read as mode and percentage.
        v2.put("streadAdjustmentMode", (long) Chime.INDIVIDUAL);
        v2.put("streadAdjustmentPercentage", 30L);
        chimes.child("-V2").setValue(v2);
        ShadowLooper.idleMainLooper();
        Chime old = ChimeDBHelper.getInstance(context).getChime("-V2");
        assertEquals(Chime.INDIVIDUAL, old.getStreamAdjustmentMode());
        assertEquals(30, old.getStreamAdjustmentPercentage());

        // a newer chime format, a newer logic format and an unknown type: not stored, notice shown
        Map<String, Object> newer = repeatChime("Newer").toFirebaseMap();
        newer.put("format_version", 4L);
        Map<String, Object> newerLogic = repeatChime("Newer logic").toFirebaseMap();
        // Copied into a new map so format_version can be changed without touching the map
        // toFirebaseMap returned.
        Map<String, Object> logic = new HashMap<>(repeatChime("x").getLogic().toFirebaseMap());
        logic.put("format_version", 2L);
        newerLogic.put("logic", logic);
        Map<String, Object> unknownType = repeatChime("Unknown").toFirebaseMap();
        Map<String, Object> logic9 = new HashMap<>(logic);
        // Starts from the newer-logic map and sets its version back to 1, so the only unknown part
        // is chime type 9.
        logic9.put("format_version", 1L);
        logic9.put("chime_type", 9L);
        unknownType.put("logic", logic9);
        Map<String, Object>[] rejected = new Map[]{newer, newerLogic, unknownType};
        for (int i = 0; i < rejected.length; i++) {
            // Clears notifications so each check sees the notice raised by this write alone.
            nm.cancelAll();
            chimes.child("-N" + i).setValue(rejected[i]);
            ShadowLooper.idleMainLooper();
            assertNull("rejected " + i, ChimeDBHelper.getInstance(context).getChime("-N" + i));
            assertNotNull("notice " + i, shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_ID_SYNC_ERROR));
        }
        // Four decoded types plus the format-2 chime make 5 rows; none of the three rejected maps
        // was stored.
        assertEquals(types.length + 1, local().size());
    }
}
