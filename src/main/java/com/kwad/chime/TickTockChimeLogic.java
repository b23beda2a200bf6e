/*
 * Models a chime that cycles through up to three periods (tick, tock and an optional tack) across
 * a time range. The range is either a single dated run or repeats on selected days. With no day
 * selected, the range is pinned to dates starting at the enable time, or at the current time if
 * the chime was never enabled; with days selected, only the time of day matters and each selected
 * day opens a new range. Every setter touching days, start, end or enable time calls fixTimeRange,
 * and getNextChimeTime walks the period cycle over the normalized range. State round-trips through
 * a Parcel and a versioned Firebase map.
 */
package com.kwad.chime;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.kwad.utils.Day;
import com.kwad.utils.DayGroup;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.Map;

public class TickTockChimeLogic extends ChimeLogic {

    private boolean[] daysOn = DayGroup.getBoolArrayFromInt(DayGroup.WEEKDAYS);
    /**
     * -1 marks a chime that was never enabled; in that case fixTimeRange anchors a dayless range
     * at the current time.
     */
    private long enableTime = -1;

    private Time endTime = Clock.getCurrentTime().addHours(2);
    private int tickPeriodMinutes = 30;
    private int tockPeriodMinutes = 15;
    /**
     * A tack period of 0 drops the third step, so the cycle runs tick, tock, tick, tock.
     */
    private int tackPeriodMinutes = 0;

    public TickTockChimeLogic() {

    }

    public TickTockChimeLogic(Parcel in) {
        // The read order must match writeToParcel: the days int first, then the five-int array,
        // then the enable time.
        try {
            daysOn = DayGroup.getBoolArrayFromInt(in.readInt());
            int[] arr = new int[5];
            in.readIntArray(arr);
            startTime = new Time(arr[0]);
            endTime = new Time(arr[1]);
            tickPeriodMinutes = arr[2];
            tockPeriodMinutes = arr[3];
            tackPeriodMinutes = arr[4];
            enableTime = in.readLong();
        } catch (Exception e) {
            KwadLogger.e("problem creating chime from parcel: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("EqualsHashCode")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TickTockChimeLogic)) {
            return false;
        }
        final TickTockChimeLogic other = (TickTockChimeLogic) obj;

        return (tickPeriodMinutes == other.tickPeriodMinutes &&
                tockPeriodMinutes == other.tockPeriodMinutes &&
                tackPeriodMinutes == other.tackPeriodMinutes &&
                startTime.equals(other.startTime) &&
                endTime.equals(other.endTime) &&
                DayGroup.getIntFromBoolArray(daysOn) ==
                        DayGroup.getIntFromBoolArray(other.daysOn));
    }

    @Override
    public void setDaysOn(final int daysOfWeek) {
        daysOn = DayGroup.getBoolArrayFromInt(daysOfWeek);
        fixTimeRange();
    }

    @Override
    public void setDayOn(final Day day, final boolean on) {
        // Changes one day in place and then renormalizes, since moving between no days and some
        // days changes how the range is pinned.
        daysOn[day.value] = on;
        fixTimeRange();
    }

    @Override
    public boolean isDayOn(final Day day) {
        return daysOn[day.value];
    }

    @Override
    public boolean[] getDaysOn() {
        // Returns the live array, not a copy, so changes made through it do not run fixTimeRange.
        return daysOn;
    }

    @Override
    public void setStartTime(Time startTime) {
        super.setStartTime(startTime);
        fixTimeRange();
    }

    @Override
    public Time getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Time endTime) {
        this.endTime = endTime;
        fixTimeRange();
    }

    @Override
    public void enableAsOf(final Time now) {
        enableTime = now.toMillis();
        fixTimeRange();
    }

    // Without selected days the range is anchored to the enable time; otherwise only the time of day is kept.
    private void fixTimeRange() {
        if (noDaysSelected()) {

            final Time startOfRange;
            if (enableTime == -1) {
                KwadLogger.w("TTCL didn't have enable time");
                startOfRange = Clock.getCurrentTime();
            } else {
                KwadLogger.w("TTCL enable time = " + enableTime);
                startOfRange = Time.fromMillis(enableTime);
            }

            // Start, end and anchor are reduced to hour * 60 + minutes, so that only their time of
            // day is compared.
            int startFullTime = startTime.getHour() * 60 + startTime.getMinutes();
            int endFullTime = endTime.getHour() * 60 + endTime.getMinutes();
            int startRangeFullTime = startOfRange.getHour() * 60 + startOfRange.getMinutes();
            int diff = startFullTime - startRangeFullTime;

            // Shifting the anchor by diff minutes puts the start's time of day on the anchor's
            // date. For example, an anchor at hour 18 minute 30 and a start at hour 9 give diff =
            // 540 - 1110 = -570, which lands before the anchor, so the loop adds one day.
            startTime = Time.fromMillis(startOfRange.toMillis() + (diff * DateUtils.MINUTE_IN_MILLIS));
            while (startTime.isBefore(startOfRange)) {
                startTime = startTime.addDays(1);
            }

            // timeLen goes negative when the end's time of day is earlier than the start's. Start
            // hour 22 and end hour 2 give 120 - 1320 = -1200, and one added day leaves the end 240
            // minutes after the start; equal times give 1440 minutes.
            int timeLen = endFullTime - startFullTime;
            endTime = Time.fromMillis(startTime.toMillis() + (timeLen * DateUtils.MINUTE_IN_MILLIS));
            while (!endTime.isAfter(startTime)) {
                endTime = endTime.addDays(1);
            }
        } else {

            // With days selected, both times are rebuilt from get24Hour alone. An end whose value
            // is not above the start's gets one day added.
            int start24Hour = startTime.get24Hour();
            int end24Hour = endTime.get24Hour();
            startTime = new Time(start24Hour);
            if (start24Hour < end24Hour) {
                endTime = new Time(end24Hour);
            } else {
                endTime = new Time(end24Hour).addDays(1);
            }
        }
    }

    @Override
    public int getPeriodMinutes() {
        return tickPeriodMinutes;
    }

    @Override
    public int getSecondaryPeriodMinutes() {
        return tockPeriodMinutes;
    }

    @Override
    public int getTertiaryPeriodMinutes() {
        return tackPeriodMinutes;
    }

    @Override
    public void setPeriodMinutes(final int interval) {
        this.tickPeriodMinutes = interval;
    }

    @Override
    public void setSecondaryPeriodMinutes(final int interval) {
        this.tockPeriodMinutes = interval;
    }

    @Override
    public void setTertiaryPeriodMinutes(final int interval) {
        this.tackPeriodMinutes = interval;
    }

    @Override
    public int getRunLengthMinutes() {
        return startTime.minutesBetween(endTime);
    }

    @Override
    public Time getNextChimeTime(Time from) {
        if (noDaysSelected()) {
            // With no days selected, this walks the single dated range. Index 0 steps by tick, 1
            // by tock and 2 by tack; with tack at 0 the index wraps after 1.
            final int tickTockSequenceLength = tackPeriodMinutes == 0 ? 2 : 3;
            int currentIndex = 0;
            Time nextStartTime = startTime;
            // Start 09:00, tick 30 and tock 15 step to 09:30, 09:45 and 10:15, so a from of 10:00
            // yields 10:15, and a from before the start yields the start itself. Periods must be
            // positive, as isValid requires.
            while (!nextStartTime.isAfter(from) && !nextStartTime.isAfter(endTime)) {
                int period = currentIndex == 0 ? tickPeriodMinutes :
                        (currentIndex == 1 ? tockPeriodMinutes : tackPeriodMinutes);
                nextStartTime = nextStartTime.addMinutes(period);
                currentIndex++;
                currentIndex %= tickTockSequenceLength;
            }
            if (nextStartTime.isAfter(endTime)) {
                return null;
            }
            return nextStartTime;
        } else {

            KwadLogger.v("getting next time for repeat TTCL");
            // Places the start's time of day on the weekday of from.
            Time startRange = new Time(from.getDay(), startTime.get24Hour());

            // A start later than from moves back by the whole days between them, and one that is
            // two or more days before from moves forward a week at a time.
            if (startRange.isAfter(from)) {
                startRange = startRange.addDays(-from.daysBetween(startRange));
            } else if (startRange.daysBetween(from) > 1) {

                while (startRange.daysBetween(from) > 1) {
                    startRange = startRange.addDays(7);
                }
            }

            // If the start is still after from, it goes back one more day, so that a range begun
            // the day before is the one checked.
            if (startRange.isAfter(from)) {
                startRange = startRange.addDays(-1);
            }

            // Moves forward to the first selected day, which may now lie after from. The loop
            // needs at least one day switched on to stop.
            while (!isDayOn(startRange.getDay())) {
                startRange = startRange.addDays(1);
            }

            Time endRange = startRange.addMinutes(getRunLengthMinutes());

            // The range is running or still ahead. If startRange is after from and the run length
            // is positive, the walk below skips its loop and returns startRange itself.
            if (endRange.isAfter(from)) {
                final int tickTockSequenceLength = tackPeriodMinutes == 0 ? 2 : 3;
                int currentIndex = 0;
                Time nextStartTime = startRange;
                while (!nextStartTime.isAfter(from) && !nextStartTime.isAfter(endRange)) {
                    int period = currentIndex == 0 ? tickPeriodMinutes :
                            (currentIndex == 1 ? tockPeriodMinutes : tackPeriodMinutes);
                    nextStartTime = nextStartTime.addMinutes(period);
                    currentIndex++;
                    currentIndex %= tickTockSequenceLength;
                }
                // Once the walk passes the range end, the next chime is the start of the next
                // selected day's range, found one day at a time.
                if (nextStartTime.isAfter(endRange)) {
                    Time nextRange = startRange.addDays(1);
                    while (!isDayOn(nextRange.getDay())) {
                        nextRange = nextRange.addDays(1);
                    }
                    KwadLogger.v("returning after end: " + nextRange);
                    return nextRange;
                }
                KwadLogger.v("returning in range: " + nextStartTime);
                return nextStartTime;
            } else {

                // The range has already ended, so the same search runs for the next selected day's
                // start.
                Time nextRange = startRange.addDays(1);
                while (!isDayOn(nextRange.getDay())) {
                    nextRange = nextRange.addDays(1);
                }
                KwadLogger.v("returning old range expired: " + nextRange);
                return nextRange;
            }
        }
    }

    private boolean noDaysSelected() {
        return (DayGroup.getIntFromBoolArray(daysOn) == DayGroup.NONE);
    }

    @Override
    public boolean timeRangeOverlapsDays() {
        return getStartTime().getDay() != getEndTime().getDay();
    }

    @Override
    public boolean isValid() {
        int rangeLen = getRunLengthMinutes();
        // The range must last from 1 minute up to a full day of 1440 minutes, and the tick period
        // must fit inside it; a tack of 0 only shortens the cycle.
        return (tickPeriodMinutes > 0 && tockPeriodMinutes > 0 &&
                tackPeriodMinutes >= 0 && timeoutWithinRange() &&
                rangeLen <= 1440 && rangeLen > 0);
    }

    @Override
    public String getInvalidReason() {
        if (isValid()) {
            return null;
        }
        // With a positive tick, timeoutWithinRange fails whenever the range is zero or negative,
        // so those ranges also get the timeout message here.
        if (tickPeriodMinutes <= 0 || tockPeriodMinutes <= 0 ||
                tackPeriodMinutes < 0 || !timeoutWithinRange()) {
            return App.getContext().getString(R.string.invalid_timeout_message);
        }

        KwadLogger.fail("unknown invalidity reason");
        return "unknown reason";
    }

    private boolean timeoutWithinRange() {
        return tickPeriodMinutes <= getRunLengthMinutes();
    }

    @Override
    public ChimeLogic convertTo(int chimeType) {
        switch (chimeType) {
            case Chime.SINGLE_SESSION: {
                SingleSessionChimeLogic ss = new SingleSessionChimeLogic();
                Time shouldStartTime = getStartTime();
                // If the range has already ended as of now, the session starts now instead. The
                // run length and the tick period carry over; tock, tack and the days do not.
                if (!shouldStartTime.addMinutes(getRunLengthMinutes()).isAfter(Clock.getCurrentTime())) {
                    ss.setStartTime(Clock.getCurrentTime());
                } else {
                    ss.setStartTime(shouldStartTime);
                }
                ss.setRunLengthMinutes(getRunLengthMinutes());
                ss.setPeriodMinutes(tickPeriodMinutes);
                return ss;
            }
            case Chime.TICK_TOCK:
                return this;
            case Chime.UNKNOWN:
                KwadLogger.fail("requested conversion to UNKNOWN Chime");
                break;
            // The repeat and alarm targets both keep the selected days, and the repeat target also
            // keeps the end and the tick period.
            case Chime.REPEAT_SESSION:
                RepeatSessionChimeLogic rs = new RepeatSessionChimeLogic();
                rs.setStartTime(getStartTime());
                rs.setEndTime(getEndTime());
                rs.setDaysOn(DayGroup.getIntFromBoolArray(getDaysOn()));
                rs.setPeriodMinutes(tickPeriodMinutes);
                return rs;
            case Chime.ALARM:
                AlarmLogic logic = new AlarmLogic();
                logic.setStartTime(getStartTime());
                logic.setDaysOn(DayGroup.getIntFromBoolArray(getDaysOn()));
                return logic;
        }
        KwadLogger.e("Don't know how to convert TTCL to type " + chimeType);
        return this;
    }

    @Override
    public Map<String, Object> toFirebaseMap() {
        final Map<String, Object> map = super.toFirebaseMap();

        map.put(FirebaseField.FORMAT_VERSION, FirebaseField.FORMAT_VERSION_NUMBER);
        map.put(FirebaseField.ENABLE_TIME, this.enableTime);
        // Start and end are stored as get24Hour values only. from rebuilds their dates through
        // fixTimeRange, using the enable time.
        map.put(FirebaseField.START_TIME, this.startTime.get24Hour());
        map.put(FirebaseField.END_TIME, this.endTime.get24Hour());
        map.put(FirebaseField.DAYS_ON, DayGroup.getIntFromBoolArray(this.daysOn));
        map.put(FirebaseField.TICK_PERIOD_MINUTES, this.tickPeriodMinutes);
        map.put(FirebaseField.TOCK_PERIOD_MINUTES, this.tockPeriodMinutes);
        map.put(FirebaseField.TACK_PERIOD_MINUTES, this.tackPeriodMinutes);

        return map;
    }

    private static class FirebaseField {
        private static final String FORMAT_VERSION = "format_version_ttcl";
        private static final long FORMAT_VERSION_NUMBER = 1;

        private static final String ENABLE_TIME = "enableTime";
        private static final String START_TIME = "startTime";
        private static final String END_TIME = "endTime";
        private static final String DAYS_ON = "daysOn";
        private static final String TICK_PERIOD_MINUTES = "tickPeriodMinutes";
        private static final String TOCK_PERIOD_MINUTES = "tockPeriodMinutes";
        private static final String TACK_PERIOD_MINUTES = "tackPeriodMinutes";
    }

    /**
     * Returns null for a missing version key, or for a version above 1, which also calls
     * notifyOldVersion.
     */
    public static TickTockChimeLogic from(final Map<String, Object> map) {
        final Object formatVersionValue = map.get(FirebaseField.FORMAT_VERSION);
        if (formatVersionValue == null) {
            KwadLogger.e("Firebase map didn't have ttclVersion");
            return null;
        } else if (Utils.getLong(formatVersionValue) > FirebaseField.FORMAT_VERSION_NUMBER) {
            FirebaseDBHelper.notifyOldVersion();
            return null;
        }
        TickTockChimeLogic chimeLogic = new TickTockChimeLogic();

        // A missing enable time reads as -1, the never-enabled marker.
        final Object enableTimeValue = map.get(FirebaseField.ENABLE_TIME);
        if (enableTimeValue == null) {
            chimeLogic.enableTime = -1;
        } else {
            chimeLogic.enableTime = Utils.getLong(enableTimeValue);
        }
        // Fields are assigned directly, so fixTimeRange, which each setter would trigger, runs
        // just once below, after start, end, days and enable time are all in place.
        chimeLogic.startTime = new Time(Utils.getInt(map.get(FirebaseField.START_TIME)));
        chimeLogic.endTime = new Time(Utils.getInt(map.get(FirebaseField.END_TIME)));
        chimeLogic.daysOn = DayGroup.getBoolArrayFromInt(Utils.getInt(map.get(FirebaseField.DAYS_ON)));
        chimeLogic.tickPeriodMinutes = Utils.getInt(map.get(FirebaseField.TICK_PERIOD_MINUTES));
        chimeLogic.tockPeriodMinutes = Utils.getInt(map.get(FirebaseField.TOCK_PERIOD_MINUTES));
        chimeLogic.tackPeriodMinutes = Utils.getInt(map.get(FirebaseField.TACK_PERIOD_MINUTES));
        chimeLogic.fixTimeRange();

        return chimeLogic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(DayGroup.getIntFromBoolArray(daysOn));
        int[] arr = new int[]{startTime.getFullTime(), endTime.getFullTime(), tickPeriodMinutes,
                tockPeriodMinutes, tackPeriodMinutes};
        dest.writeIntArray(arr);
        dest.writeLong(enableTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getChimeType() {
        return Chime.TICK_TOCK;
    }

    public static final Parcelable.Creator<TickTockChimeLogic> CREATOR = new Parcelable.Creator<TickTockChimeLogic>() {
        public TickTockChimeLogic createFromParcel(Parcel in) {
            return new TickTockChimeLogic(in);
        }

        public TickTockChimeLogic[] newArray(int size) {
            return new TickTockChimeLogic[size];
        }
    };
}
