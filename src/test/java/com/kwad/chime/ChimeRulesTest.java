/*
 * Tests chime rules directly on the logic classes and Chime, with no activity. It covers next
 * chime times for repeat, single-session, alarm and tick-tock logics, invalid reasons, and the
 * ChimeDBHelper save and load. It also covers the Parcel round trip and skip arithmetic.
 * getNextChimeTime takes a reference Time and returns the first chime strictly after it, or null
 * when none remain. Times are built from a Day plus hour and minute, and the clock is pinned in
 * setUp. skipRules and parcelledChimesKeepTheirSchedule move the clock further, and tearDown
 * resets it with -1.
 */
package com.kwad.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.kwad.utils.Day;
import com.kwad.utils.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The rules the chime list rests on: next chime times of each type, validity reasons, the chime_db round
 * trip and skipping. The app's clock is fixed at Wednesday 10:00 of the current week.
 */
@RunWith(RobolectricTestRunner.class)
public class ChimeRulesTest {

    /**
     * Shorthand for a Time on a given day of the current week.
     */
    private static Time at(Day day, int hour, int min) {
        return new Time(day, hour, min);
    }

    /**
     * Created with each test instance, before setUp reads it.
     */
    private final Time wed10 = at(Day.WEDNESDAY, 10, 0);

    @Before
    public void setUp() throws Exception {
        Clock.setTimeForTesting(wed10.toMillis());
    }

    @After
    public void tearDown() throws Exception {
        Clock.setTimeForTesting(-1);
    }


    /**
     * Start and end are day-less Times, so the session applies on every day the mask allows. The
     * period is in minutes.
     */
    private static RepeatSessionChimeLogic repeat(int startHour, int endHour, int period, int days) {
        RepeatSessionChimeLogic logic = new RepeatSessionChimeLogic();
        logic.setStartTime(new Time(startHour, 0));
        logic.setEndTime(new Time(endHour, 0));
        logic.setPeriodMinutes(period);
        logic.setDaysOn(days);
        return logic;
    }

    @Test
    public void repeatSessionNextTimes() {
        RepeatSessionChimeLogic weekdays = repeat(10, 12, 20, 62);
        // The 20-minute grid from 10:00 gives 10:00, 10:20, 10:40, 11:00; from 09:00 the start is
        // next, and from 10:45 it is 11:00.
        assertEquals(at(Day.WEDNESDAY, 10, 0), weekdays.getNextChimeTime(at(Day.WEDNESDAY, 9, 0)));
        assertEquals(at(Day.WEDNESDAY, 11, 0), weekdays.getNextChimeTime(at(Day.WEDNESDAY, 10, 45)));
        // the end time counts; once it has passed, the next weekday's start
        assertEquals(at(Day.WEDNESDAY, 12, 0), weekdays.getNextChimeTime(at(Day.WEDNESDAY, 11, 50)));
        // At exactly 12:00 the end chime has already been reached, so the search moves to the next
        // allowed day.
        assertEquals(at(Day.THURSDAY, 10, 0), weekdays.getNextChimeTime(at(Day.WEDNESDAY, 12, 0)));
        // Friday 13:00 is past the week's sessions, and this week's Monday has gone, so the
        // expected start is next Monday via addDays(7).
        assertEquals(at(Day.MONDAY, 10, 0).addDays(7), weekdays.getNextChimeTime(at(Day.FRIDAY, 13, 0)));
        // an overnight session begun on Wednesday still runs early on Thursday
        RepeatSessionChimeLogic overnight = repeat(22, 2, 20, 8);
        // 22:00 to 02:00 crosses midnight; the grid from 22:00 reaches 01:00 and 01:20, so from
        // 01:00 exactly the next is 01:20.
        assertEquals(at(Day.THURSDAY, 1, 20), overnight.getNextChimeTime(at(Day.THURSDAY, 1, 0)));
        // At 02:00 the overnight run has ended, and the next start is Wednesday 22:00 one week on.
        assertEquals(at(Day.WEDNESDAY, 22, 0).addDays(7), overnight.getNextChimeTime(at(Day.THURSDAY, 2, 0)));
    }

    @Test
    public void singleSessionNextTimes() {
        SingleSessionChimeLogic single = new SingleSessionChimeLogic();
        // Enabling sets the session's start to Wednesday 10:00.
        single.enableAsOf(wed10);
        // The default grid runs every 20 minutes: 10:20 first, then from 10:45 the next is 11:00.
        assertEquals(wed10.addMinutes(20), single.getNextChimeTime(wed10));
        assertEquals(wed10.addMinutes(60), single.getNextChimeTime(wed10.addMinutes(45)));
        assertEquals(wed10.addMinutes(120), single.getNextChimeTime(wed10.addMinutes(110)));
        // Once the reference reaches 12:00, two hours after the start, no chime remains and null
        // is returned.
        assertNull(single.getNextChimeTime(wed10.addMinutes(120)));
        // a session set to start later this afternoon starts chiming at its start
        single.setStartTime(at(Day.WEDNESDAY, 14, 0));
        // A start later than the reference is itself the next chime.
        assertEquals(at(Day.WEDNESDAY, 14, 0), single.getNextChimeTime(wed10));
        assertEquals(at(Day.WEDNESDAY, 14, 20), single.getNextChimeTime(at(Day.WEDNESDAY, 14, 0)));
    }

    @Test
    public void alarmNextTimes() {
        // No days set, so it only rings once enabled.
        AlarmLogic once = new AlarmLogic();
        once.setStartTime(at(Day.WEDNESDAY, 7, 0));
        assertNull(once.getNextChimeTime(wed10));
        once.enableAsOf(wed10);
        // 07:00 has passed by Wednesday 10:00, so the one-off alarm falls on Thursday.
        assertEquals(at(Day.THURSDAY, 7, 0), once.getNextChimeTime(wed10));

        AlarmLogic weekdays = new AlarmLogic();
        weekdays.setStartTime(at(Day.WEDNESDAY, 7, 0));
        weekdays.setDaysOn(62);
        assertEquals(at(Day.THURSDAY, 7, 0), weekdays.getNextChimeTime(wed10));
        // A reference earlier than the clock is honoured: from Tuesday 06:00 the answer is Tuesday
        // 07:00.
        assertEquals(at(Day.TUESDAY, 7, 0), weekdays.getNextChimeTime(at(Day.TUESDAY, 6, 0)));
        // From Friday 08:00 the next is Monday a week on, the same addDays(7) shape as the repeat
        // case.
        assertEquals(at(Day.MONDAY, 7, 0).addDays(7), weekdays.getNextChimeTime(at(Day.FRIDAY, 8, 0)));
    }

    @Test
    public void tickTockNextTimes() {
        TickTockChimeLogic daily = new TickTockChimeLogic();
        daily.setDaysOn(127);
        daily.setStartTime(new Time(9, 0));
        daily.setEndTime(new Time(11, 0));
        // tick 30, tock 15: 9:30, 9:45, 10:15, 10:30, 11:00
        assertEquals(at(Day.WEDNESDAY, 9, 45), daily.getNextChimeTime(at(Day.WEDNESDAY, 9, 40)));
        // After 10:35 the 30-minute gap lands exactly on the 11:00 end, which still counts.
        assertEquals(at(Day.WEDNESDAY, 11, 0), daily.getNextChimeTime(at(Day.WEDNESDAY, 10, 35)));
        // From 11:00 the day is done, and the next chime is Thursday's 09:00 start.
        assertEquals(at(Day.THURSDAY, 9, 0), daily.getNextChimeTime(at(Day.WEDNESDAY, 11, 0)));
        daily.setTertiaryPeriodMinutes(10); // 9:30, 9:45, 9:55, 10:25
        // With a third period the gaps cycle 30, 15, 10, so after 09:55 comes 10:25.
        assertEquals(at(Day.WEDNESDAY, 10, 25), daily.getNextChimeTime(at(Day.WEDNESDAY, 9, 55)));

        // no days: one run from when it was enabled
        TickTockChimeLogic once = new TickTockChimeLogic();
        // A zero mask makes this a single run anchored on the day it was enabled.
        once.setDaysOn(0);
        once.setStartTime(wed10);
        once.setEndTime(wed10.addHours(1));
        once.enableAsOf(wed10);
        assertEquals(wed10.addMinutes(30), once.getNextChimeTime(wed10));
        assertEquals(wed10.addMinutes(45), once.getNextChimeTime(wed10.addMinutes(30)));
        // After 10:45 the next gap of 30 minutes would reach 11:15, past the 11:00 end, so null.
        assertNull(once.getNextChimeTime(wed10.addMinutes(45)));
    }

    @Test
    public void invalidReasons() {
        // Messages come from the app's resources, so the assertions follow any text change.
        String days = RuntimeEnvironment.getApplication().getString(R.string.select_on_days_message);
        String period = RuntimeEnvironment.getApplication().getString(R.string.invalid_timeout_message);
        // A valid logic reports null rather than an empty reason.
        assertNull(repeat(10, 12, 20, 62).getInvalidReason());
        // An empty days mask is rejected with the days message.
        assertEquals(days, repeat(10, 12, 20, 0).getInvalidReason());
        assertEquals(period, repeat(10, 12, 0, 62).getInvalidReason());
        // Both 0 and 150 minutes are rejected for a 10:00 to 12:00 session with the timeout
        // message.
        assertEquals(period, repeat(10, 12, 150, 62).getInvalidReason());
        assertTrue(repeat(10, 10, 1440, 62).isValid()); // equal times: a whole day

        SingleSessionChimeLogic single = new SingleSessionChimeLogic();
        assertNull(single.getInvalidReason());
        // A 120-minute period makes the default single session invalid.
        single.setPeriodMinutes(120);
        assertEquals(period, single.getInvalidReason());

        TickTockChimeLogic tickTock = new TickTockChimeLogic();
        assertNull(tickTock.getInvalidReason());
        // Tick-tock checks its second period as well as the first; 0 is rejected.
        tickTock.setSecondaryPeriodMinutes(0);
        assertEquals(period, tickTock.getInvalidReason());
        tickTock.setSecondaryPeriodMinutes(15);
        // With the second period restored, a 180-minute first period fails instead.
        tickTock.setPeriodMinutes(180);
        assertEquals(period, tickTock.getInvalidReason());

        assertNull(new AlarmLogic().getInvalidReason());
    }

    private static Chime chime(String firebaseId, ChimeLogic logic) {
        // The firebase id gives each test chime a distinct lookup key for ChimeDBHelper.
        Chime chime = new Chime(firebaseId);
        chime.setName("name " + firebaseId);
        chime.setLogic(logic);
        return chime;
    }

    @Test
    public void chimeDbRoundTrip() {
        ChimeDBHelper db = ChimeDBHelper.getInstance(RuntimeEnvironment.getApplication());

        // Every field below is moved off its default, so a column the save or load dropped would
        // break the equality check.
        TickTockChimeLogic tickTock = new TickTockChimeLogic();
        tickTock.setDaysOn(0);
        tickTock.enableAsOf(wed10);
        tickTock.setPeriodMinutes(25);
        tickTock.setSecondaryPeriodMinutes(10);
        tickTock.setTertiaryPeriodMinutes(5);
        Chime full = chime("fb-ticktock", tickTock);
        full.setEnabled(false);
        full.setRingtone("content://media/internal/audio/media/7");
        full.setVibrate(false);
        full.setPersistence(true);
        full.setNotificationLed(false);
        full.setStreamType(5);
        full.setStreamAdjustmentMode(Chime.INDIVIDUAL);
        full.setStreamAdjustmentPercentage(80);
        full.setShowNotification(false);
        full.setSkippedUntil(wed10.addHours(3));

        Chime silent = chime("fb-repeat", repeat(8, 9, 15, 65));
        // A null ringtone still counts as a custom choice, as the assertions further down show.
        silent.setRingtone((Uri) null);
        SingleSessionChimeLogic singleLogic = new SingleSessionChimeLogic();
        singleLogic.enableAsOf(wed10);
        singleLogic.setRunLengthMinutes(90);
        singleLogic.setPeriodMinutes(45);
        Chime single = chime("fb-single", singleLogic);
        AlarmLogic alarmLogic = new AlarmLogic();
        alarmLogic.setStartTime(at(Day.THURSDAY, 6, 30));
        alarmLogic.setDaysOn(42);
        Chime alarm = chime("fb-alarm", alarmLogic);

        for (Chime c : new Chime[]{full, silent, single, alarm}) {
            db.saveChime(c);
            // Each chime is saved and read back by firebase id; the id doubles as the failure
            // message.
            Chime back = db.getChime(c.getFirebaseID());
            assertEquals(c.getFirebaseID(), c, back);
            // The type is checked on its own because it decides which logic is rebuilt on load.
            assertEquals(c.getChimeType(), back.getChimeType());
        }
        Chime back = db.getChime("fb-ticktock");
        assertEquals(5, back.getTertiaryPeriodMinutes());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), back.getRingtone());
        assertEquals(wed10.addHours(3), back.getSkippedUntilTime());
        back = db.getChime("fb-repeat");
        // After loading, a null ringtone still reports a custom ringtone, while the alarm that
        // never set one does not.
        assertTrue(back.hasCustomRingtone());
        assertNull(back.getRingtone());
        assertFalse(db.getChime("fb-alarm").hasCustomRingtone());
        // Four distinct firebase ids give four stored rows.
        assertEquals(4, db.getAllChimes().size());
    }

    /** What an intent extra or a fragment argument carries: the chime through its parcel. */
    private static Chime parcelled(Chime chime) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        chime.writeToParcel(parcel, 0);
        // Rewinding to 0 makes reading start at the first written byte instead of the end.
        parcel.setDataPosition(0);
        Chime back = Chime.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after the copy is built from it.
        parcel.recycle();
        return back;
    }

    @Test
    public void parcelledChimesKeepTheirSchedule() {
        SingleSessionChimeLogic single = new SingleSessionChimeLogic();
        single.enableAsOf(wed10);
        single.setRunLengthMinutes(90);
        AlarmLogic alarm = new AlarmLogic();
        alarm.setStartTime(at(Day.THURSDAY, 6, 30));
        TickTockChimeLogic tickTock = new TickTockChimeLogic();
        tickTock.setDaysOn(0);
        tickTock.enableAsOf(wed10);
        ChimeLogic[] logics = {repeat(8, 9, 15, 65), single, alarm, tickTock};
        for (ChimeLogic logic : logics) {
            Chime back = parcelled(chime("fb-" + logic.getChimeType(), logic));
            // Equality is on the logic, so each type's schedule fields must survive writeToParcel
            // and CREATOR.
            assertEquals("type " + logic.getChimeType(), logic, back.getLogic());
        }

        // a tick-tock with no days edited a day later keeps the day it was enabled
        Chime back = parcelled(chime("fb-edit", tickTock));
        // The clock moves to Thursday before the end time changes on both copies.
        Clock.setTimeForTesting(wed10.addDays(1).toMillis());
        tickTock.setEndTime(at(Day.WEDNESDAY, 13, 0));
        back.setEndTime(at(Day.WEDNESDAY, 13, 0));
        // The parcelled copy must keep Wednesday as its start, just as the original does.
        assertEquals(tickTock.getStartTime(), back.getStartTime());
    }

    @Test
    public void skipRules() {
        Chime chime = chime("skip", repeat(10, 12, 20, 127));
        chime.skipNextN(2); // 10:20 and 10:40 skipped
        // The skip end is the first kept chime, 11:00.
        assertEquals(wed10.addMinutes(60).toMillis(), chime.getSkippedUntilMs());
        // The eligible time is one minute before the skip end, so searching strictly after 10:59
        // lands on 11:00.
        assertEquals(wed10.addMinutes(59), chime.getNextEligibleChimeTime());
        assertEquals(wed10.addMinutes(60), chime.getNextChimeTime());
        // A count of 0 clears the skip, and the next chime returns to 10:20.
        chime.skipNextN(0);
        assertEquals(0, chime.getSkippedUntilMs());
        assertEquals(wed10.addMinutes(20), chime.getNextChimeTime());

        // a skip already past counts from now; enabling again clears a skip
        chime.setSkippedUntil(wed10.addMinutes(-5));
        // A skip end at 09:55 is already past, so the eligible time is the clock's 10:00.
        assertEquals(wed10, chime.getNextEligibleChimeTime());
        chime.skipNextN(1);
        chime.setEnabled(false);
        // Turning the chime off and on again drops the skip set just before.
        chime.setEnabled(true);
        assertEquals(0, chime.getSkippedUntilMs());

        Clock.setTimeForTesting(at(Day.WEDNESDAY, 14, 30).toMillis());
        chime.skipRestOfDay();
        // From 14:30 the rest of Wednesday is skipped up to Thursday 00:00, and the next chime is
        // Thursday's 10:00 start.
        assertEquals(at(Day.THURSDAY, 0, 0), chime.getSkippedUntilTime());
        assertEquals(at(Day.THURSDAY, 10, 0), chime.getNextChimeTime());

        // skipping past the last chime of a single session leaves nothing to sound
        SingleSessionChimeLogic shortRun = new SingleSessionChimeLogic();
        shortRun.enableAsOf(at(Day.WEDNESDAY, 14, 30));
        shortRun.setRunLengthMinutes(60);
        Chime single = chime("single", shortRun);
        single.skipNextN(5);
        // The run from 14:30 to 15:30 has only 14:50, 15:10 and 15:30. Skipping 5 passes them all,
        // so the skip end is Long.MAX_VALUE and no next chime exists.
        assertEquals(Long.MAX_VALUE, single.getSkippedUntilMs());
        assertNull(single.getNextChimeTime());
    }
}
