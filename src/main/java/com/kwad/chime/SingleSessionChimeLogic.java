/*
 * Models a one-off chime session: chimes fall every periodMinutes from startTime until startTime
 * plus runLengthMinutes, and getNextChimeTime walks that grid to find the next chime after a given
 * moment. enableAsOf restarts the session at the moment it is turned on. State travels as a
 * three-int Parcel array or as a Firebase map tagged with a format version, each read back by a
 * matching constructor or factory. convertTo carries the start time and, where the target has one,
 * the period into the other chime kinds.
 */
package com.kwad.chime;

import android.os.Parcel;
import android.os.Parcelable;

import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.Map;

public class SingleSessionChimeLogic extends ChimeLogic {

    private int periodMinutes = 20;
    private int runLengthMinutes = 120;

    public SingleSessionChimeLogic() {

    }

    /**
     * Reads the three ints in the order writeToParcel writes them. A failed read is only logged,
     * so any field not yet assigned keeps its default.
     */
    public SingleSessionChimeLogic(Parcel in) {
        try {
            // Parcel.readIntArray throws when the stored length differs from this array's length,
            // and that exception lands in the catch below.
            int[] arr = new int[3];
            in.readIntArray(arr);
            startTime = new Time(arr[0]);
            periodMinutes = arr[1];
            runLengthMinutes = arr[2];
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
        if (!(obj instanceof SingleSessionChimeLogic)) {
            return false;
        }
        final SingleSessionChimeLogic other = (SingleSessionChimeLogic) obj;

        return this.startTime.equals(other.startTime) &&
                runLengthMinutes == other.runLengthMinutes &&
                periodMinutes == other.periodMinutes;
    }

    @Override
    public void setPeriodMinutes(final int interval) {
        this.periodMinutes = interval;
    }

    @Override
    public int getPeriodMinutes() {
        return periodMinutes;
    }

    @Override
    public void setRunLengthMinutes(final int lengthMins) {
        this.runLengthMinutes = lengthMins;
    }

    @Override
    public int getRunLengthMinutes() {
        return runLengthMinutes;
    }

    @Override
    public Time getEndTime() {
        // The end is derived on each call rather than stored, so changing the start or the run
        // length moves it too.
        return getStartTime().addMinutes(runLengthMinutes);
    }

    @Override
    public void enableAsOf(final Time now) {
        startTime = now;
    }

    @Override
    public boolean timeRangeOverlapsDays() {
        // True when the session crosses into another day; for example, a 23:00 start with a
        // 120-minute run ends at 01:00.
        return getStartTime().getDay() != getEndTime().getDay();
    }

    @Override
    public Time getNextChimeTime(final Time from) {
        Time endTime = startTime.addMinutes(runLengthMinutes);
        // A from equal to the end gets past this check, but the search below then lands after the
        // end and still returns null.
        if (from.isAfter(endTime)) {
            KwadLogger.d("SingleSession chime has ended");
            return null;
        }
        // Integer division floors, so this lands at or before from; the loop below then steps to
        // the first chime strictly after from. With start 10:00, period 20 and from 10:45: 45 / 20
        // = 2, giving 10:40, then the loop moves it to 11:00. A from before the start counts no
        // intervals, so the start itself comes first. periodMinutes must be positive, as isValid
        // requires, or this division throws.
        int intervalsElapsed = from.isAfter(startTime) ? startTime.minutesBetween(from) / periodMinutes : 0;
        Time nextChime = startTime.addMinutes(intervalsElapsed * periodMinutes);
        // The result is strictly after from: a from exactly on a chime, such as 10:40, yields
        // 11:00 rather than 10:40 again.
        while (!nextChime.isAfter(from)) {
            nextChime = nextChime.addMinutes(periodMinutes);
        }
        // A chime falling exactly on the end still counts. With start 10:00, a run of 120 and from
        // 11:50, the result is 12:00.
        if (nextChime.isAfter(endTime)) {
            KwadLogger.d("No more Chimes to go for SingleSession");
            return null;
        }
        return nextChime;
    }

    @Override
    public boolean isValid() {
        // The period must be shorter than the run, so a 120-minute run with a 120-minute period is
        // rejected.
        return (runLengthMinutes > 0 && periodMinutes > 0 &&
                periodMinutes < runLengthMinutes);
    }

    @Override
    public String getInvalidReason() {
        if (isValid()) {
            return null;
        }
        // This condition is isValid negated, so it catches every invalid state. The fallback below
        // is reached only if isValid gains a rule that this check lacks.
        if (runLengthMinutes <= 0 || periodMinutes <= 0 ||
                periodMinutes >= runLengthMinutes) {
            return App.getContext().getString(R.string.invalid_timeout_message);
        }

        KwadLogger.fail("unknown invalidity reason");
        return "unknown reason";
    }

    @Override
    public ChimeLogic convertTo(final int chimeType) {
        // UNKNOWN, and any type not listed here, is logged and returns this same object;
        // converting to SINGLE_SESSION also returns this instance.
        switch (chimeType) {
            case Chime.UNKNOWN:
                KwadLogger.fail("requested conversion to UNKNOWN Chime");
                break;
            case Chime.SINGLE_SESSION:
                return this;
            case Chime.ALARM: {
                AlarmLogic alarm = new AlarmLogic();
                alarm.setStartTime(getStartTime());
                return alarm;
            }
            case Chime.REPEAT_SESSION: {
                RepeatSessionChimeLogic rs = new RepeatSessionChimeLogic();
                rs.setStartTime(getStartTime());
                rs.setEndTime(getStartTime().addMinutes(runLengthMinutes));
                // Only the current day, as given by Time.getCurrentDay, is switched on in the
                // repeating range.
                rs.setDayOn(Time.getCurrentDay(), true);
                rs.setPeriodMinutes(periodMinutes);
                return rs;
            }
            case Chime.TICK_TOCK: {
                TickTockChimeLogic tt = new TickTockChimeLogic();
                tt.setStartTime(getStartTime());
                tt.setEndTime(getEndTime());
                tt.setDayOn(Time.getCurrentDay(), true);
                tt.setPeriodMinutes(periodMinutes);
                // Integer division halves the period for the secondary period, so 25 gives 12. A
                // period of 1 or less is kept as it is.
                tt.setSecondaryPeriodMinutes(periodMinutes > 1 ? periodMinutes / 2 : periodMinutes);
                return tt;
            }
        }
        KwadLogger.e("Don't know how to convert SSCL to type " + chimeType);
        return this;
    }

    @Override
    public Map<String, Object> toFirebaseMap() {
        final Map<String, Object> map = super.toFirebaseMap();

        map.put(FirebaseField.FORMAT_VERSION, FirebaseField.FORMAT_VERSION_NUMBER);
        // The start goes into the map as millis, while the Parcel carries it as a getFullTime int.
        map.put(FirebaseField.START_TIME, startTime.toMillis());
        map.put(FirebaseField.RUN_LENGTH_MINUTES, runLengthMinutes);
        map.put(FirebaseField.PERIOD_MINUTES, periodMinutes);

        return map;
    }

    protected static class FirebaseField {
        protected static final String FORMAT_VERSION = "format_version_sscl";
        protected static final long FORMAT_VERSION_NUMBER = 1;

        protected static final String START_TIME = "startTime";
        protected static final String RUN_LENGTH_MINUTES = "runLengthMinutes";
        protected static final String PERIOD_MINUTES = "periodMinutes";
    }

    /**
     * Returns null when the version key is missing, or when its value is above
     * FORMAT_VERSION_NUMBER, which also calls notifyOldVersion. Fields are then assigned directly,
     * without the setters.
     */
    public static SingleSessionChimeLogic from(final Map<String, Object> map) {
        final Object formatVersionValue = map.get(FirebaseField.FORMAT_VERSION);
        if (formatVersionValue == null) {
            KwadLogger.e("Firebase map didn't have ssclVersion");
            return null;
        } else if (Utils.getLong(formatVersionValue) > FirebaseField.FORMAT_VERSION_NUMBER) {
            FirebaseDBHelper.notifyOldVersion();
            return null;
        }
        SingleSessionChimeLogic chimeLogic = new SingleSessionChimeLogic();

        chimeLogic.startTime = Time.fromMillis(Utils.getLong(map.get(FirebaseField.START_TIME)));
        chimeLogic.runLengthMinutes = Utils.getInt(map.get(FirebaseField.RUN_LENGTH_MINUTES));
        chimeLogic.periodMinutes = Utils.getInt(map.get(FirebaseField.PERIOD_MINUTES));
        return chimeLogic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: start, then period, then run length.
        int[] arr = new int[]{startTime.getFullTime(), periodMinutes, runLengthMinutes};
        dest.writeIntArray(arr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getChimeType() {
        return Chime.SINGLE_SESSION;
    }

    public static final Parcelable.Creator<SingleSessionChimeLogic> CREATOR = new Parcelable.Creator<SingleSessionChimeLogic>() {
        public SingleSessionChimeLogic createFromParcel(Parcel in) {
            return new SingleSessionChimeLogic(in);
        }

        public SingleSessionChimeLogic[] newArray(int size) {
            return new SingleSessionChimeLogic[size];
        }
    };
}
