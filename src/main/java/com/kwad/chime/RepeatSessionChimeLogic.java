/*
 * Schedules a chime that repeats every periodMinutes between a start and an end time of day, on a
 * chosen set of weekdays. Setting either time runs fixTimeRange, which keeps the end after the
 * start, rolling it into the next day for sessions that cross midnight; the run length follows
 * from the two. getNextChimeTime combines the days, times and period to find the next chime.
 * isValid and getInvalidReason check the same fields, convertTo carries them into the other chime
 * kinds, and state travels through a Parcel or a versioned Firebase map.
 */
package com.kwad.chime;

import android.os.Parcel;
import android.os.Parcelable;

import com.kwad.utils.Day;
import com.kwad.utils.DayGroup;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.Map;

public class RepeatSessionChimeLogic extends ChimeLogic {

    /**
     * Default end is two hours past the current time; it is not normalized by fixTimeRange until a
     * time setter or from() runs.
     */
    private Time endTime = Clock.getCurrentTime().addHours(2);

    private int periodMinutes = 20;

    /**
     * Indexed by Day.value; starts as the weekday set.
     */
    private boolean[] daysOn = DayGroup.getBoolArrayFromInt(DayGroup.WEEKDAYS);

    public static final Parcelable.Creator<RepeatSessionChimeLogic> CREATOR = new Parcelable.Creator<RepeatSessionChimeLogic>() {
        @Override
        public RepeatSessionChimeLogic createFromParcel(Parcel source) {
            return new RepeatSessionChimeLogic(source);
        }

        @Override
        public RepeatSessionChimeLogic[] newArray(int size) {
            return new RepeatSessionChimeLogic[size];
        }
    };

    public RepeatSessionChimeLogic() {
    }

    /**
     * The read order must match writeToParcel: the day mask, then a three-int array of full start
     * time, period and full end time. On any exception the problem is logged and the remaining
     * fields keep their defaults.
     */
    @SuppressWarnings("WeakerAccess")
    public RepeatSessionChimeLogic(Parcel in) {
        try {
            int daysOnInt = in.readInt();
            daysOn = DayGroup.getBoolArrayFromInt(daysOnInt);

            int[] times = new int[3];
            in.readIntArray(times);
            startTime = new Time(times[0]);
            periodMinutes = times[1];
            endTime = new Time(times[2]);
        } catch (Exception e) {
            KwadLogger.e("problem creating chime from parcel: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Days are compared through their int mask, because two separate arrays with the same
        // contents are not equal by reference.
        if (this == o) {
            return true;
        }
        if (!(o instanceof RepeatSessionChimeLogic)) {
            return false;
        }

        RepeatSessionChimeLogic rep = (RepeatSessionChimeLogic) o;

        return !((periodMinutes != rep.periodMinutes) ||
                !(startTime.equals(rep.startTime)) ||
                !(endTime.equals(rep.endTime)) ||
                (DayGroup.getIntFromBoolArray(daysOn) != DayGroup.getIntFromBoolArray(rep.daysOn)));
    }

    @SuppressWarnings("WeakerAccess")
    public void setDaysOn(int days) {
        daysOn = DayGroup.getBoolArrayFromInt(days);
    }

    @Override
    public void setDayOn(Day day, boolean on) {
        daysOn[day.value] = on;
    }

    public boolean isDayOn(Day day) {
        return daysOn[day.value];
    }

    @SuppressWarnings("WeakerAccess")
    public boolean[] getDaysOn() {
        // Returns the internal array itself, so writes to it change which days this logic uses.
        return daysOn;
    }

    @Override
    public void setStartTime(Time time) {
        super.setStartTime(time);
        // fixTimeRange must run after the superclass stores the new start, so the end is checked
        // against it.
        fixTimeRange();
    }

    @Override
    public Time getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Time time) {
        endTime = time;
        fixTimeRange();
    }

    /**
     * Rebuilds both times from their get24Hour values and, when the end's value is not greater
     * than the start's, moves the end one day later. For 22:00 to 02:00 the end lands on the next
     * day, giving a run length of 240 minutes; equal times give a 1440-minute session.
     */
    private void fixTimeRange() {
        int startTimeInt = startTime.get24Hour();
        int endTimeInt = endTime.get24Hour();

        startTime = new Time(startTimeInt);
        if (startTimeInt < endTimeInt) {
            endTime = new Time(endTimeInt);
        } else {
            endTime = new Time(endTimeInt).addDays(1);
        }
    }

    @Override
    public int getPeriodMinutes() {
        return periodMinutes;
    }

    @Override
    public void setPeriodMinutes(int mins) {
        periodMinutes = mins;
    }

    @Override
    public int getRunLengthMinutes() {
        // Relies on fixTimeRange having placed the end after the start.
        return startTime.minutesBetween(endTime);
    }

    @Override
    public Time getNextChimeTime(Time currentTime) {
        KwadLogger.v("getting next time for repeat");

        // Starts from the configured start time on the current day; the steps below shift it by
        // whole days.
        Time sessionStart = new Time(currentTime.getDay(), startTime.get24Hour());
        if (sessionStart.isAfter(currentTime)) {
            int daysBehind = currentTime.daysBetween(sessionStart);
            sessionStart = sessionStart.addDays(-daysBehind);
        } else {
            if (sessionStart.daysBetween(currentTime) > 1) {
                while (sessionStart.daysBetween(currentTime) > 1) {
                    sessionStart = sessionStart.addDays(7);
                }
            }
        }
        // If the candidate still lies ahead of currentTime, it steps back a day, so a session that
        // began the evening before and runs past midnight is checked first.
        if (sessionStart.isAfter(currentTime)) {
            sessionStart = sessionStart.addDays(-1);
        }

        // Moves forward to an enabled day; this loop needs at least one day on, which isValid
        // requires.
        while (!isDayOn(sessionStart.getDay())) {
            sessionStart = sessionStart.addDays(1);
        }

        Time sessionEnd = sessionStart.addMinutes(getRunLengthMinutes());
        // The session is over when its end is not after now; the next chime is then the start time
        // on the next enabled day.
        if (!sessionEnd.isAfter(currentTime)) {
            do {
                sessionStart = sessionStart.addDays(1);
            } while (!isDayOn(sessionStart.getDay()));

            KwadLogger.v("returning old range expired: " + sessionStart);
            return sessionStart;
        }

        Time nextChime = sessionStart;
        // Walks from the session start in period steps until passing currentTime or the session
        // end. With 09:00 to 10:00, period 20 and now 09:25, it stops at 09:40; at 09:55 it stops
        // at 10:00, since the end itself is not after the end.
        while (!(nextChime.isAfter(currentTime) || nextChime.isAfter(sessionEnd))) {
            nextChime = nextChime.addMinutes(periodMinutes);
        }

        if (nextChime.isAfter(sessionEnd)) {
            // past the end of this session; start at the next enabled day
            Time nextSessionStart = sessionStart.addDays(1);
            while (!isDayOn(nextSessionStart.getDay())) {
                nextSessionStart = nextSessionStart.addDays(1);
            }
            KwadLogger.v("returning after end: " + nextSessionStart);
            return nextSessionStart;
        }

        KwadLogger.v("returning in range: " + nextChime);

        return nextChime;
    }

    private boolean noDaysSelected() {
        return DayGroup.getIntFromBoolArray(daysOn) == DayGroup.NONE;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean timeRangeOverlapsDays() {
        return getStartTime().getDay() != getEndTime().getDay();
    }

    private boolean invalidTimeout() {
        // Period must be positive and no longer than the run length.
        return (periodMinutes <= 0 || !timeoutWithinRange());
    }

    @Override
    public boolean isValid() {
        int minutesBetween = getRunLengthMinutes();

        // Run length must be 1 to 1440 minutes; 22:00 to 02:00 is 240 minutes, so a 20-minute
        // period passes and a 300-minute one fails.
        return !(noDaysSelected() ||
                periodMinutes <= 0 ||
                invalidTimeout() ||
                (minutesBetween > (24 * 60)) ||
                (minutesBetween <= 0));
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public String getInvalidReason() {
        if (isValid()) {
            // valid, nothing wrong!
            return null;
        }

        if (noDaysSelected()) {
            return App.getContext().getString(R.string.select_on_days_message);
        }

        // With days selected and the period in range, the remaining failure is a run length
        // outside 1 to 1440 minutes, which has no message of its own.
        if (periodMinutes > 0 && timeoutWithinRange()) {
            KwadLogger.fail("unknown invalidity reason");
            return "unknown reason";
        }

        return App.getContext().getString(R.string.invalid_timeout_message);
    }

    private boolean timeoutWithinRange() {
        return periodMinutes <= getRunLengthMinutes();
    }

    @Override
    public ChimeLogic convertTo(int type) {
        switch (type) {
            case Chime.UNKNOWN:
                KwadLogger.fail("requested conversion to UNKNOWN Chime");
                break;
            case Chime.REPEAT_SESSION:
                return this;
            case Chime.SINGLE_SESSION:
                SingleSessionChimeLogic ssl = new SingleSessionChimeLogic();

                Time startTime = getStartTime();
                // If the start plus the run length is not after now, the single session starts now
                // instead of in the past; run length and period carry over unchanged.
                if (!startTime.addMinutes(getRunLengthMinutes()).isAfter(Clock.getCurrentTime())) {
                    // a time that's already passed; set it to now
                    ssl.setStartTime(Clock.getCurrentTime());
                } else {
                    ssl.setStartTime(startTime);
                }

                ssl.setRunLengthMinutes(getRunLengthMinutes());
                ssl.setPeriodMinutes(periodMinutes);
                return ssl;
            case Chime.ALARM:
                AlarmLogic al = new AlarmLogic();
                al.setStartTime(getStartTime());
                al.setDaysOn(DayGroup.getIntFromBoolArray(getDaysOn()));
                return al;
            case Chime.TICK_TOCK:
                TickTockChimeLogic ttl = new TickTockChimeLogic();
                ttl.setDaysOn(DayGroup.getIntFromBoolArray(getDaysOn()));
                ttl.setStartTime(getStartTime());
                ttl.setEndTime(getEndTime());
                ttl.setPeriodMinutes(periodMinutes);
                // The secondary period is half the period by integer division, so 25 gives 12,
                // while a period of 1 stays 1.
                int secondaryMins = periodMinutes;
                if (secondaryMins > 1) {
                    secondaryMins /= 2;
                }
                ttl.setSecondaryPeriodMinutes(secondaryMins);
                return ttl;
            default:
        }

        // UNKNOWN and any unhandled type reach here and get this object back unchanged.
        KwadLogger.e("Don't know how to convert RSCL to type " + type);
        return this;
    }

    @Override
    public Map<String, Object> toFirebaseMap() {
        Map<String, Object> ret = super.toFirebaseMap();
        // The format version lets from() refuse maps written in a newer format.
        ret.put(FirebaseField.FORMAT_VERSION, FirebaseField.FORMAT_VERSION_NUMBER);
        // The map stores get24Hour values, whereas the parcel stores getFullTime values.
        ret.put(FirebaseField.START_TIME, startTime.get24Hour());
        ret.put(FirebaseField.END_TIME, endTime.get24Hour());
        ret.put(FirebaseField.DAYS_ON, DayGroup.getIntFromBoolArray(daysOn));
        ret.put(FirebaseField.PERIOD_MINUTES, periodMinutes);
        return ret;
    }

    public static RepeatSessionChimeLogic from(Map<String, Object> map) {
        Object repVersion = map.get(FirebaseField.FORMAT_VERSION);
        if (repVersion == null) {
            KwadLogger.e("Firebase map didn't have rsclVersion");
            return null;
        }

        // A map in a newer format is reported through notifyOldVersion and yields null instead of
        // being read with fields it may not match.
        if (Utils.getLong(repVersion) > FirebaseField.FORMAT_VERSION_NUMBER) {
            FirebaseDBHelper.notifyOldVersion();
            return null;
        }

        RepeatSessionChimeLogic ret = new RepeatSessionChimeLogic();
        ret.startTime = new Time(Utils.getInt(map.get(FirebaseField.START_TIME)));
        ret.endTime = new Time(Utils.getInt(map.get(FirebaseField.END_TIME)));
        ret.daysOn = DayGroup.getBoolArrayFromInt(Utils.getInt(map.get(FirebaseField.DAYS_ON)));
        ret.periodMinutes = Utils.getInt(map.get(FirebaseField.PERIOD_MINUTES));

        // Restores the end-after-start rule, since the map holds only times of day.
        ret.fixTimeRange();

        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getChimeType() {
        return Chime.REPEAT_SESSION;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(DayGroup.getIntFromBoolArray(daysOn));
        out.writeIntArray(new int[]{
                startTime.getFullTime(),
                periodMinutes,
                endTime.getFullTime()});
    }

    /**
     * Keys and version for the Firebase map; toFirebaseMap and from read and write the same names.
     */
    private static class FirebaseField {
        private static final String FORMAT_VERSION = "format_version_rscl";
        private static final long FORMAT_VERSION_NUMBER = 1L;

        @SuppressWarnings("SpellCheckingInspection")
        private static final String START_TIME = "startTime";
        @SuppressWarnings("SpellCheckingInspection")
        private static final String END_TIME = "endTime";
        @SuppressWarnings("SpellCheckingInspection")
        private static final String DAYS_ON = "daysOn";
        @SuppressWarnings("SpellCheckingInspection")
        private static final String PERIOD_MINUTES = "periodMinutes";
    }
}
