package com.kwad.chime;

import static com.kwad.chime.Utils.getInt;
import static com.kwad.chime.Utils.getLong;
import static com.kwad.utils.DayGroup.getBoolArrayFromInt;
import static com.kwad.utils.DayGroup.getIntFromBoolArray;
import static com.kwad.utils.KwadLogger.e;
import static com.kwad.utils.KwadLogger.fail;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kwad.utils.Day;
import com.kwad.utils.DayGroup;
import com.kwad.utils.Time;

import java.util.Map;

/**
 * Alarm chime: a start time plus a day-of-week mask. A mask of 0 means a single alarm at
 * startTime.
 */
public class AlarmLogic extends ChimeLogic {
    /**
     * daysOn and daysOnArr must always describe the same days; each setter updates both.
     */
    private int daysOn = 0;
    private boolean[] daysOnArr = getBoolArrayFromInt(0);

    AlarmLogic() {

    }

    /**
     * Reads daysOn and the start time, matching writeToParcel; the array is rebuilt from daysOn.
     */
    AlarmLogic(Parcel in) {
        daysOn = in.readInt();
        daysOnArr = getBoolArrayFromInt(daysOn);
        startTime = Time.fromMillis(in.readLong());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlarmLogic)) return false;

        AlarmLogic that = (AlarmLogic) o;
        // Equality covers only start time and days mask.
        return startTime.equals(that.startTime) && daysOn == that.daysOn;
    }

    /**
     * Sets the given day to on/off in the chime.
     *
     * @param day the {@link Day} to set
     * @param on the value to set it to
     */
    public void setDayOn(Day day, boolean on) {
        daysOnArr[day.value] = on;
        daysOn = getIntFromBoolArray(daysOnArr);
    }

    /**
     * Sets which days are on for this Alarm.
     *
     * @param daysOn an int denoting which days are on
     */
    public void setDaysOn(int daysOn) {
        this.daysOn = daysOn;
        daysOnArr = getBoolArrayFromInt(daysOn);
    }

    /**
     * Finds the next time after the given comparison time at which this chime would sound,
     * if it is turned on.
     *
     * @param after time that the returned value should be {@link Time#isAfter(Time)}
     * @return the next time that this chime would sound
     */
    public Time getNextChimeTime(Time after) {
        // Single alarm: the start time itself, or null once it is no longer after the comparison
        // time.
        if (daysOn == DayGroup.NONE) {
            if (getStartTime().isAfter(after))
                return getStartTime();
            else
                return null;
        }

        Time t = getStartTime();
        if (t.isAfter(after))
            t = t.addDays(-after.daysBetween(t));
        // Steps a day at a time. This relies on daysOn marking at least one day, or the loop never
        // ends.
        while (!t.isAfter(after) || !isDayOn(t.getDay()))
            t = t.addDays(1);
        return t;
    }

    /**
     * Returns an array denoting which days have this chime on
     *
     * @return an array with one entry per day
     */
    public boolean[] getDaysOn() {
        // Returns the backing array itself; writing to it does not update daysOn.
        return daysOnArr;
    }

    /**
     * Returns whether or not this chime is on at least the given day.
     *
     * @param day the {@link Day} to see if this chime is on
     * @return whether or not the chime is on during the given day
     */
    public boolean isDayOn(Day day) {
        return daysOnArr[day.value];
    }

    /**
     * @return always the alarm chime type
     */
    @Override
    public int getChimeType() {
        return Chime.ALARM;
    }

    /**
     * Sets the date of this {@link Chime} to the earliest upcoming date not in the past.
     *
     * @param now the date against which to compare the earliest upcoming date
     */
    @Override
    public void enableAsOf(Time now) {
        // Repeating alarms derive their date from the days mask, so only a single alarm's date is
        // moved.
        if (daysOn != DayGroup.NONE) return;
        Time date = getStartTime();
        // Adds whole days until the start is strictly after now, keeping the time of day.
        while (!date.isAfter(now))
            date = date.addDays(1);
        startTime = date;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Nullable
    @Override
    public String getInvalidReason() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(daysOn);
        dest.writeLong(startTime.toMillis());
    }

    public static final Parcelable.Creator<AlarmLogic> CREATOR = new Parcelable.Creator<AlarmLogic>() {
        @Override
        public AlarmLogic createFromParcel(Parcel in) {
            return new AlarmLogic(in);
        }

        @Override
        public AlarmLogic[] newArray(int size) {
            return new AlarmLogic[size];
        }
    };

    @NonNull
    @Override
    public ChimeLogic convertTo(int chimeType) {
        // Session types get a two-hour window from the alarm's start. The repeating ones also keep
        // its days mask.
        switch (chimeType) {
            case Chime.SINGLE_SESSION:
                SingleSessionChimeLogic single = new SingleSessionChimeLogic();
                single.setStartTime(getStartTime());
                return single;
            case Chime.REPEAT_SESSION:
                RepeatSessionChimeLogic repeat = new RepeatSessionChimeLogic();
                repeat.setStartTime(getStartTime());
                repeat.setEndTime(getStartTime().addHours(2));
                repeat.setDaysOn(daysOn);
                return repeat;
            case Chime.ALARM:
                return this;
            case Chime.TICK_TOCK:
                TickTockChimeLogic tickTock = new TickTockChimeLogic();
                tickTock.setStartTime(getStartTime());
                tickTock.setEndTime(getStartTime().addHours(2));
                tickTock.setDaysOn(daysOn);
                return tickTock;
            case Chime.UNKNOWN:
                // Falls through to default after reporting, so the caller still gets this.
                fail("Requested conversion from alarm to UNKNOWN chime type");
            default:
                e("Don't know how to convert AL to type " + chimeType);
                return this;
        }
    }

    @Override
    public Map<String, Object> toFirebaseMap() {
        Map<String, Object> map = super.toFirebaseMap();
        map.put(FirebaseField.FORMAT_VERSION, FirebaseField.FORMAT_VERSION_NUMBER);
        map.put(FirebaseField.TIME, startTime.toMillis());
        map.put(FirebaseField.DAYS_ON, daysOn);
        return map;
    }

    /**
     * Returns null when the map has no format version or a newer one than this build handles.
     * Older or equal versions are read.
     */
    public static AlarmLogic from(@NonNull Map<String, Object> map) {
        Object objAlarmVer = map.get(FirebaseField.FORMAT_VERSION);
        if (objAlarmVer == null) {
            e("Firebase map didn't have alVersion");
            return null;
        }
        long alarmVer = getLong(objAlarmVer);
        if (alarmVer > FirebaseField.FORMAT_VERSION_NUMBER) {
            FirebaseDBHelper.notifyOldVersion();
            return null;
        }

        AlarmLogic logic = new AlarmLogic();
        logic.startTime = Time.fromMillis(getLong(map.get(FirebaseField.TIME)));
        logic.daysOn = getInt(map.get(FirebaseField.DAYS_ON));
        logic.daysOnArr = getBoolArrayFromInt(logic.daysOn);
        return logic;
    }

    protected static class FirebaseField {
        protected static final String FORMAT_VERSION = "format_version_al";
        protected static final String TIME = "time";
        protected static final String DAYS_ON = "days_on";

        /**
         * Maps written with a higher number are rejected in from(), so raise this only when the
         * map layout changes.
         */
        protected static final long FORMAT_VERSION_NUMBER = 1;
    }
}
