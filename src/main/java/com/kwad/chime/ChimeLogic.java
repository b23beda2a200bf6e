package com.kwad.chime;

import android.os.Parcel;
import android.os.Parcelable;

import com.kwad.utils.Day;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Chime definitions, listing their times, durations
 * period, and future activations.  For various types of Chimes,
 * see one of:
 *   {@link RepeatSessionChimeLogic}
 *   {@link SingleSessionChimeLogic}
 *   {@link AlarmLogic}
 *   etc.
 */
public abstract class ChimeLogic implements Parcelable {

    /**
     * Create an {@link ChimeLogic} from a {@link Parcel}.
     */
    public static ChimeLogic from(Parcel in) {
        // The type int written first by to() must be read before the subclass constructor reads
        // its fields. The read order mirrors to(). Any unlisted value logs a warning and yields
        // null, so callers must handle null.
        int chimeType = in.readInt();
        switch (chimeType) {
            case Chime.REPEAT_SESSION:
                return new RepeatSessionChimeLogic(in);
            case Chime.SINGLE_SESSION:
                return new SingleSessionChimeLogic(in);
            case Chime.ALARM:
                return new AlarmLogic(in);
            case Chime.TICK_TOCK:
                return new TickTockChimeLogic(in);
            default:
                KwadLogger.w("unknown chime type from Firebase Database: " + chimeType);
                return null;
        }
    }

    /**
     * Create a ChimeLogic from a Map of values returned from a Firebase Database.
     * See {@link #toFirebaseMap}.
     */
    public static ChimeLogic from(Map<String, Object> map) {
        // A format version newer than this build supports is not parsed. The user is notified, and
        // null is returned so unknown fields are never misread.
        long formatVersion = Utils.getLong(
                map.get(FirebaseField.FORMAT_VERSION));
        if (formatVersion > FirebaseField.FORMAT_VERSION_NUMBER) {
            FirebaseDBHelper.notifyOldVersion();
            return null;
        }

        // An unknown chime type is also treated as coming from a newer format.
        int chimeType = Utils.getInt(map.get(FirebaseField.CHIME_TYPE));
        switch (chimeType) {
            case Chime.REPEAT_SESSION:
                return RepeatSessionChimeLogic.from(map);
            case Chime.SINGLE_SESSION:
                return SingleSessionChimeLogic.from(map);
            case Chime.ALARM:
                return AlarmLogic.from(map);
            case Chime.TICK_TOCK:
                return TickTockChimeLogic.from(map);
            default:
                KwadLogger.w("unknown chime type from Firebase Database: " + chimeType);
                FirebaseDBHelper.notifyOldVersion();
                return null;
        }
    }

    /**
     * Converts a json formatted string from the sqlite database to a ChimeLogic.
     * @param dbString the string of the db entry for the chime.
     * @return the ChimeLogic or null if failed.
     */
    public static ChimeLogic from(String dbString) {
        try {
            // The string comes from toDbString, so it passes through the same version and type
            // checks as Firebase data. A parse failure yields null.
            Map<String, Object> map = JsonHelper.toMap(new JSONObject(dbString));
            return ChimeLogic.from(map);
        } catch (JSONException e) {
            KwadLogger.fail("ChimeLogic db string was misformatted", e);
            return null;
        }
    }

    /**
     * Writes a unique Chime identifier to the Parcel and then calls
     * {@link #writeToParcel} to write Chime content.
     *
     * @see #writeToParcel
     */
    public final void to(Parcel out, int flags) {
        // The type is written first so from(Parcel) can choose the subclass before reading
        // content.
        out.writeInt(getChimeType());
        writeToParcel(out, flags);
    }

    /*
     * Functions common to all Chimes. isValid returns whether the Chime would
     * have a valid schedule if enabled; getInvalidReason describes why not.
     */
    public abstract int getChimeType();
    public abstract boolean isValid();
    public abstract String getInvalidReason();
    public abstract ChimeLogic convertTo(int type);
    public abstract Time getNextChimeTime(Time currentTime);

    // Start time of the chime; defaults to the time this object was created.
    protected Time startTime = Clock.getCurrentTime();
    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }
    public Time getStartTime() {
        return startTime;
    }

    // Hook for subclasses to adjust their schedule when enabled at the given time.
    public void enableAsOf(Time start) {}

    /*
     * Functions not required by all chime types. Setters and some getters that
     * are not applicable to a certain type of chime log a failure; the other
     * getters return a default value.
     */
    public void setEndTime(Time endTime) {
        KwadLogger.fail("setEndTime is unsupported for " + this.getChimeType() + " Chimes");
    }
    public Time getEndTime() {
        KwadLogger.fail("getEndTime is unsupported for " + this.getChimeType() + " Chimes");
        // A placeholder value so callers get a non-null Time after the logged failure.
        return Clock.getCurrentTime(); // Invalid
    }

    public void setPeriodMinutes(int periodMins) {
        KwadLogger.fail("setPeriodMinutes is unsupported for " +
                this.getChimeType() + " Chimes");
    }
    /**
     * -1 means this chime type has no such value.
     */
    public int getPeriodMinutes() {
        return -1;
    }

    public void setSecondaryPeriodMinutes(int secondaryPeriodMinutes) {
        KwadLogger.fail("setSecondaryPeriodMinutes is unsupported for " +
                this.getChimeType() + " Chimes");
    }
    public int getSecondaryPeriodMinutes() {
        return -1;
    }

    public void setTertiaryPeriodMinutes(int tertiaryPeriodMinutes) {
        KwadLogger.fail("setTertiaryPeriodMinutes is unsupported for " +
                this.getChimeType() + " Chimes");
    }
    public int getTertiaryPeriodMinutes() {
        return -1;
    }

    public void setPeriodHours(int periodHours) {
        // The hours are converted to minutes, e.g. 2 becomes 120. Going through setPeriodMinutes
        // keeps the unsupported-type logging.
        setPeriodMinutes(periodHours * 60);
    }

    public void setRunLengthMinutes(int lengthMins) {
        KwadLogger.fail("setRunLengthMinutes is unsupported for " +
                this.getChimeType() + " Chimes");
    }
    public int getRunLengthMinutes() {
        return -1;
    }

    public void setRunLengthHours(int lengthHours){
        setRunLengthMinutes(lengthHours * 60);
    }

    public void setDayOn(Day day, boolean isOn) {
        KwadLogger.fail("setDayOn is unsupported for " +
                this.getChimeType() + " Chimes");
    }
    public boolean timeRangeOverlapsDays() { return false; }

    public void setDaysOn(int daysOn) {
        KwadLogger.fail("setDaysOn is unsupported for " +
                this.getChimeType() + " Chimes");
    }
    public boolean[] getDaysOn() {
        KwadLogger.fail("getDaysOn is unsupported for " +
                this.getChimeType() + " Chimes");
        // Callers must not use the result for types that do not override this.
        return null;
    }
    public boolean isDayOn(Day day) {
        return false;
    }

    /*
     * Common fields written out to Firebase Database.
     */
    protected static class FirebaseField {
        protected static final String FORMAT_VERSION = "format_version";
        protected static final String CHIME_TYPE = "chime_type";

        /**
         * Written into every map. from(Map) rejects any larger value.
         */
        protected static final long FORMAT_VERSION_NUMBER = 1L;
    }

    /**
     * Subclasses should override this method and, for each relevant field in their respective
     * Chime type, add a mapping to newMap.
     *
     * @return an output map to pass to Firebase DB.
     * @see #toDbString
     */
    public Map<String, Object> toFirebaseMap() {
        Map<String, Object> newMap = new HashMap<String, Object>();
        // Overrides should add to the map returned by super so the version and type keys are
        // always present.
        newMap.put(FirebaseField.FORMAT_VERSION, FirebaseField.FORMAT_VERSION_NUMBER);
        newMap.put(FirebaseField.CHIME_TYPE, getChimeType());
        return newMap;
    }

    /**
     * Serialize this Chime into a JSON string suitable for writing in the SQLite Database.
     * Subclasses should not override this method; to add fields to the output, override
     * {@link #toFirebaseMap}.
     *
     * @return the JSON string.
     * @see ChimeLogic#from(String)
     */
    public final String toDbString() {
        Map<String, Object> map = toFirebaseMap();
        // The SQLite and Firebase forms share one field map, so both storage paths stay in step.
        return new JSONObject(map).toString();
    }

}
