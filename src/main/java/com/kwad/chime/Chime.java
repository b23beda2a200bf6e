/*
 * Holds the settings of one chime (name, enabled flag, ringtone, audio stream and volume
 * adjustment, notification switches, skip state) and hands every timing question to a replaceable
 * ChimeLogic object. Scheduling runs from getNextChimeTime through getNextEligibleChimeTime, which
 * moves the search past any active skip, and then into the logic's getNextChimeTime. Several
 * switches are three-state ints: explicitly on, explicitly off, or undefined, in which case a
 * shared preference is read at call time. A chime is copied through an Android Parcel and to and
 * from a Firebase map, and the two formats carry different sets of fields.
 */
package com.kwad.chime;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.kwad.utils.Day;
import com.kwad.utils.DayGroup;
import com.kwad.utils.FuzzyBoolean;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility to track details of a chime
 */
public class Chime implements Parcelable {
    /** The volume for a chime defaults to the system level */
    public static final int SYSTEM_LEVEL = 0;
    /** The volume for a chime is applied from Kwad's default preferences */
    public static final int APP_DEFAULT = 1;
    /** The volume for a chime is adjusted individually */
    public static final int INDIVIDUAL = 2;

    /** Chime types */
    public static final int UNKNOWN = 0;
    /**
     * The chime type values are also indexes into the chime_titles string array in getChimeTitle,
     * so they must match that array's order.
     */
    public static final int REPEAT_SESSION = 1;
    public static final int SINGLE_SESSION = 2;
    public static final int ALARM = 3;
    public static final int TICK_TOCK = 4;

    /** Skip options */
    public static final int SKIP_NEXT = 0;
    public static final int SKIP_REST_OF_DAY = 1;

    /**
     * getters for vibrate, persistence, LED and show-notification read these keys from the default
     * shared preferences when the chime's own value is undefined, and each treats a missing key as
     * true.
     */
    public static final String VIBRATE_PREFERENCE = "pref_notifications_vibrate";
    public static final String PERSISTENCE_PREFERENCE = "pref_notifications_persistence";
    public static final String NOTIFICATION_LED_PREFERENCE = "pref_notifications_led";
    public static final String RINGTONE_PREFERENCE = "pref_notifications_ringtone";
    public static final String CUSTOM_VOLUME_PERCENTAGE_PREFERENCE = "pref_custom_volume_percentage";
    public static final String SHOW_NOTIFICATION_PREFERENCE = "pref_notifications_show";
    public static final String USE_SYSTEM_VOLUME_PREFERENCE = "pref_use_system_volume";
    public static final String SKIP_OPTION_PREFERENCE = "pref_notifications_skip_option";

    /** -1 when the chime has no local id */
    private int id = -1;
    /**
     * When set, this alone decides identity in idsMatch. It is passed to fromFirebaseMap
     * separately and is not stored inside the map.
     */
    private String firebaseID;
    /**
     * Every timing query and setter is forwarded to this object. It starts as repeat-session logic
     * and is replaced by setChimeType, setLogic or deserialization; setLogic ignores null, so it
     * cannot be cleared that way.
     */
    private ChimeLogic logic = new RepeatSessionChimeLogic();
    private String name;
    private boolean enabled = true;
    /**
     * A null ringtone with hasCustomRingtone true means the chime was deliberately made silent;
     * null with the flag false means the default ringtone is used.
     */
    private Uri ringtone = null;
    /** 0 = off, 1 = on, anything else = use the preference */
    private int vibrate = FuzzyBoolean.UNDEFINED;
    /** allow explicitly setting a no-sound ringtone */
    private boolean hasCustomRingtone = false;
    /** 0 = off, 1 = on, anything else = use the preference */
    private int isPersistent = FuzzyBoolean.UNDEFINED;
    /** 0 = off, 1 = on, anything else = use the preference */
    private int notificationLedOn = FuzzyBoolean.UNDEFINED;
    /**
     * setStreamType limits this to STREAM_ALARM or STREAM_NOTIFICATION, but the parcel and
     * Firebase readers assign the stored value directly.
     */
    private int streamType = AudioManager.STREAM_ALARM;
    @StreamAdjustmentMode
    private int streamAdjustmentMode = APP_DEFAULT;
    /**
     * Initialised from the app default in the no-argument constructor, which every other
     * constructor calls first.
     */
    private int streamAdjustmentPercentage;
    /** 0 = off, 1 = on, anything else = use the preference */
    private int showNotification = FuzzyBoolean.UNDEFINED;
    /**
     * Zero means no skip is active. setSkippedUntil keeps this and skippedUntilTime in step, and
     * this millisecond value is what equals, toFirebaseMap and getNextEligibleChimeTime check.
     */
    private long skippedUntilMs = 0;
    private Time skippedUntilTime = Time.nullTime();

    /**
     * Create a new default chime with an id of -1
     */
    public Chime() {
        streamAdjustmentPercentage = Utils.getDefaultCustomVolumePercentage();
    }

    /**
     * Only this constructor assigns a local id; chimes built any other way keep -1.
     */
    public Chime(int id) {
        this();
        this.id = id;
    }

    public Chime(String firebaseID) {
        this();
        this.firebaseID = firebaseID;
    }

    /**
     * A Firebase id takes precedence: if this chime has one, only the other chime's Firebase id is
     * compared, so chimes with local ids 3 and 7 but the same Firebase id still match. Without a
     * Firebase id on this side, the other chime must also lack one and the local ids must be
     * equal.
     */
    public boolean idsMatch(Chime chime) {
        if (firebaseID != null) {
            return firebaseID.equals(chime.firebaseID);
        } else {
            return chime.firebaseID == null && id == chime.id;
        }
    }

    public int getId() {
        return this.id;
    }

    public void setFirebaseID(String firebaseId) { this.firebaseID = firebaseId; }
    public String getFirebaseID() { return this.firebaseID; }

    /**
     * Set the chime's name; leaves it unchanged if name was null, empty or only spaces
     * @param name the new name, trimmed before it is stored
     * @return true if the name was set
     */
    public boolean setName(String name) {
        // The emptiness test runs on the trimmed text, so a blank name like "   " is rejected. The
        // stored value is trimmed as well, so " Morning " becomes "Morning".
        if (name == null || name.trim().isEmpty()) {
            return false;
        } else {
            this.name = name.trim();
            return true;
        }
    }

    /**
     * Set the chime's enabled value to false
     */
    public void disable() {
        this.enabled = false;
    }

    public void setRingtone(Uri ringtone) {
        KwadLogger.d("trying to setRingtone as "+ringtone);
        // Any Uri counts as custom, including null, so passing null selects a silent ringtone
        // rather than the default.
        this.ringtone = ringtone;
        this.hasCustomRingtone = true;
    }

    public void setVibrate(boolean doVibrate) {
        if (doVibrate) {
            vibrate = FuzzyBoolean.TRUE;
        } else {
            vibrate = FuzzyBoolean.FALSE;
        }
    }

    /**
     * The int overloads store the raw value unchecked. Any value other than FuzzyBoolean.TRUE or
     * FALSE later behaves as undefined and defers to the preference.
     */
    public void setVibrate(int doVibrate) {
        this.vibrate = doVibrate;
    }

    public void setPersistence(boolean isPersistent) {
        if (isPersistent) {
            this.isPersistent = FuzzyBoolean.TRUE;
        } else {
            this.isPersistent = FuzzyBoolean.FALSE;
        }
    }

    public void setPersistence(int isPersistent) {
        this.isPersistent = isPersistent;
    }

    public void setNotificationLed(boolean notificationLedOn) {
        if (notificationLedOn) {
            this.notificationLedOn = FuzzyBoolean.TRUE;
        } else {
            this.notificationLedOn = FuzzyBoolean.FALSE;
        }
    }

    public void setNotificationLed(int notificationLedOn) {
        this.notificationLedOn = notificationLedOn;
    }

    /**
     * Convenience method that returns the chime's name or, if it has none, a title built
     * from the chime type.
     *
     * However, if the chime has a set name, that is returned instead.
     *
     * @return The name of the chime.  Chime name will not be blank.
     */
    public String getName() {
        // Title resolution order is: an explicit name; then the type title filled with the local
        // id; then, for alarms, a day-and-time description; otherwise the type title filled with
        // the current time.
        if (name != null) {
            return name;
        } else if (id != -1) {
            // The id is passed with a leading space, so id 5 fills the title's placeholder with "
            // 5".
            return String.format(getChimeTitle(getChimeType()), " "+id);
        } else if (getChimeType() == ALARM) {
            //set to number of days, or name of day, if applicable for
            //concatenation into a meaningful title for the alarm
            boolean[] pattern = getDaysOn();
            // The day pattern is packed into an int so that named groups can be matched exactly. A
            // pattern with no days gives the "once" wording.
            int daysOnInt = DayGroup.getIntFromBoolArray(pattern);
            String datePart;
            if (daysOnInt == DayGroup.NONE) {
                datePart = App.getContext().getResources().getString(R.string.once);
            } else if (daysOnInt == DayGroup.EVERY_DAY
                 || daysOnInt == DayGroup.WEEKDAYS
                 || daysOnInt == DayGroup.WEEKENDS)
            {
                datePart = DayGroup.getWeekDescription(pattern);
            } else {
                //count the number of days being used for this display
                int daysOnCount = 0;
                for (boolean daySet: pattern) {
                    if (daySet) {
                        daysOnCount += 1;
                    }
                }
                // Irregular patterns of up to three days are described by naming their days. Four
                // or more, such as Monday to Thursday, become a count using the plural form for 4
                // days.
                if (daysOnCount <= 3) {
                    datePart = DayGroup.getWeekDescription(pattern);
                } else {
                    datePart = App.getContext().getResources().getQuantityString(R.plurals.plural_days, daysOnCount, daysOnCount);
                }
            }
            // The alarm title takes two arguments: the day wording and the logic's formatted start
            // time.
            return String.format(getChimeTitle(getChimeType()), datePart, logic.getStartTime().getFormattedTime());
        } else {
            // A non-alarm chime with neither a name nor an id is titled with the present time, so
            // the result changes from call to call.
            return String.format(getChimeTitle(getChimeType()), Clock.getCurrentTime().getFormattedTime());
        }
    }

    private static String getChimeTitle(@ChimeType int chimeType) {
        String[] chimeTitles = App.getContext().getResources().getStringArray(R.array.chime_titles);
        // The type is used as an array index. A type past the end of chime_titles is logged as a
        // failure, and a generic chime label is returned instead.
        if (chimeType < chimeTitles.length) {
            return chimeTitles[chimeType];
        } else {
            KwadLogger.fail("Invalid type for title: "+chimeType);
            return App.getContext().getString(R.string.chime);
        }
    }


    protected void setLogic(ChimeLogic logic) {
        // Null is ignored so that the logic field stays usable by every delegating method.
        if (logic != null) {
            this.logic = logic;
        }
    }

    protected ChimeLogic getLogic() {
        return logic;
    }

    /**
     * @return true if the alarm hasn't been disabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Work happens only when the chime goes from disabled to enabled: the logic's start moves
        // to now so that missed times are not counted, and any skip is cleared. Disabling, or
        // enabling an already enabled chime, only stores the flag.
        if (enabled && !this.enabled) {
            //advance the start time to not include the times it was disabled
            logic.enableAsOf(getCurrentTime());
            setSkippedUntil(0);
        }
        this.enabled = enabled;
    }

    /**
     * @return the custom ringtone, or null if none is set or it is silent
     */
    public Uri getRingtone() {
        return ringtone;
    }

    /**
     * @param ringtoneUri The URI of the ringtone, the silent marker for no sound, or empty if you
     *                    wish to reset the ringtone to the default.  Calling setRingtone(null) will be ignored.
     */
    public void setRingtone(String ringtoneUri) {
        // Null leaves everything unchanged. An empty string clears the custom flag but keeps the
        // stored Uri. The silent marker string stores a null Uri with the custom flag set. Any
        // other string is parsed as a Uri.
        if (ringtoneUri == null) {
            return;
        } else if (ringtoneUri.isEmpty()) {
            hasCustomRingtone = false;
        } else {
            hasCustomRingtone = true;
            if (ringtoneUri.equals("kwad chime silent custom ringtone")) {
                this.ringtone = null;
            } else {
                this.ringtone = Uri.parse(ringtoneUri);
            }
        }
    }

    public boolean shouldVibrate() {
        // TRUE and FALSE decide directly. Any other value reads the vibrate preference at call
        // time, defaulting to true. isPersistent, notificationLedOn and showNotification follow
        // the same pattern.
        switch (vibrate) {
            case FuzzyBoolean.TRUE:
                return true;
            case FuzzyBoolean.FALSE:
                return false;
            default:
                return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(VIBRATE_PREFERENCE, true);
        }
    }

    /**
     * Returns the raw three-state value, in the same form the parcel and the Firebase map store.
     */
    public int fuzzyVibrate() {
        return this.vibrate;
    }

    public boolean hasCustomRingtone() {
        return hasCustomRingtone;
    }

    public void setStreamAdjustmentMode(@StreamAdjustmentMode int streamAdjustmentMode) {
        this.streamAdjustmentMode = streamAdjustmentMode;
    }

    @StreamAdjustmentMode
    public int getStreamAdjustmentMode() {
        return streamAdjustmentMode;
    }

    /**
     * @param streamAdjustmentPercentage The volume percentage for this chime
     */
    public void setStreamAdjustmentPercentage(int streamAdjustmentPercentage) {
        this.streamAdjustmentPercentage = streamAdjustmentPercentage;
    }

    /**
     * @return the volume percentage for this chime
     */
    public int getStreamAdjustmentPercentage() {
        return streamAdjustmentPercentage;
    }

    public boolean isPersistent() {
        switch (isPersistent) {
            case FuzzyBoolean.TRUE:
                return true;
            case FuzzyBoolean.FALSE:
                return false;
            default:
                return PreferenceManager.getDefaultSharedPreferences(
                        App.getContext()).getBoolean(PERSISTENCE_PREFERENCE, true);
        }
    }

    public int fuzzyPersistent() {
        return this.isPersistent;
    }

    public boolean notificationLedOn() {
        switch (notificationLedOn) {
            case FuzzyBoolean.TRUE:
                return true;
            case FuzzyBoolean.FALSE:
                return false;
            default:
                return PreferenceManager.getDefaultSharedPreferences(
                        App.getContext()).getBoolean(NOTIFICATION_LED_PREFERENCE, true);
        }
    }

    public int fuzzyNotificationLedOn() {
        return this.notificationLedOn;
    }

    public long getSkippedUntilMs() {
        return skippedUntilMs;
    }

    public Time getSkippedUntilTime() {
        return skippedUntilTime;
    }

    public void setSkippedUntil(long skippedUntilMillis) {
        skippedUntilMs = skippedUntilMillis;
        // Zero maps to the null time so that both skip fields agree no skip is set; any other
        // value is converted to a Time.
        skippedUntilTime = (skippedUntilMillis == 0)
                ? Time.nullTime()
                : Time.fromMillis(skippedUntilMillis);
    }

    public void setSkippedUntil(Time skippedUntil) {
        // Keeps both fields in step from a Time; skipNextN and skipRestOfDay pass their computed
        // end time here.
        this.skippedUntilMs = skippedUntil.toMillis();
        this.skippedUntilTime = skippedUntil;
    }

    /**
     * @param numberOfChimesToSkip the number of times to skip
     */
    public void skipNextN(int numberOfChimesToSkip) {
        // A count of zero clears any skip. A negative count is logged as a failure and also clears
        // it.
        if (numberOfChimesToSkip <= 0) {
            if (numberOfChimesToSkip < 0) {
                KwadLogger.fail("Trying to skip negative times: "+numberOfChimesToSkip);
            }
            //return to default for a zero value
            setSkippedUntil(0);
        } else {
            Time nextTime = getCurrentTime();
            // The loop runs count plus one times, starting from now. For a count of 1 it finds the
            // next chime and then the one after it. The skip ends at that second time, which is
            // the first chime allowed to ring.
            for (int i=0; i <= numberOfChimesToSkip; i++) {
                nextTime = getNextChimeTimeAfter(nextTime);
                if (nextTime == null) {
                    //no more chimes, then nothing will be triggered
                    break;
                }
            }
            // If the logic runs out of times before the count is reached, the skip is set to
            // Long.MAX_VALUE milliseconds.
            if (nextTime == null) {
                //no next time, set to max and time will be null to report it
                setSkippedUntil(Long.MAX_VALUE);
            } else {
                setSkippedUntil(nextTime);
            }
        }
    }

    /**
     * Skip the chime until midnight tonight.
     */
    public void skipRestOfDay() {
        Time now = Clock.getCurrentTime();
        //get24Hour is in hhmm form
        int hhmm = now.get24Hour();
        // Computes the minutes left until midnight from an hhmm value. At 22:30, hhmm is 2230,
        // giving (23 - 22) * 60 + (60 - 30) = 90 minutes. At 00:00 it gives 23 * 60 + 60 = 1440,
        // which is the following midnight.
        setSkippedUntil(now.addMinutes((23 - hhmm / 100) * 60 + (60 - hhmm % 100)));
    }

    public Time getNextEligibleChimeTime() {
        // Returns the point where the next-chime search should start: now, when no skip is set or
        // the skip has already passed.
        if (skippedUntilMs == 0) {
            return getCurrentTime();
        } else {
            Time now = getCurrentTime();
            if (skippedUntilTime.isAfter(now)) {
                KwadLogger.i("Skipping until " + skippedUntilTime + ", which is "
                        + skippedUntilTime.minutesBetween(now) + " after now");
                // One minute before the skip end is returned, so that searching for the next chime
                // after this time can still land on the skip end itself, which skipNextN sets to a
                // chime time.
                return skippedUntilTime.addMinutes(-1);
            } else {
                return now;
            }
        }
    }

    /**
     * A null time yields null rather than a description.
     */
    public String getSkippedUntilDesc(Time time) {
        if (time == null) {
            return null;
        }

        // The checks run in order, so today and tomorrow are reported before the same-weekday
        // case. The third branch covers a time on today's weekday that is neither today nor
        // tomorrow. Every other time is shown with the default locale date format.
        if (time.isToday()) {
            // Today
            return App.getContext().getString(R.string.skipped_until_today,
                    time.getFormattedTime());
        } else if (time.isTomorrow()) {
            // Tomorrow
            return App.getContext().getString(R.string.skipped_until_tomorrow,
                    time.getFormattedTime());
        } else if (time.getDay() == Time.getCurrentDay()) {
            // Same day of week as today, but not today
            String day = App.getContext().getString(time.getDay().fullStringResourceId);
            return App.getContext().getString(R.string.skipped_until_next_week,
                    time.getFormattedTime(), day);
        } else {
            // Other day - show the date
            String date = DateFormat.getDateInstance().format(new Date(time.toMillis()));
            return App.getContext().getString(R.string.skipped_until, time.getFormattedTime(), date);
        }
    }

    public Time getNextChimeTime() {
        // The search starts at the eligible time, which differs from now only while a skip is
        // active.
        return getNextChimeTimeAfter(getNextEligibleChimeTime());
    }

    public Time getNextChimeTimeAfter(Time currentTime) {
        // Returns whatever the logic returns; skipNextN treats null as meaning there is no further
        // chime.
        return logic.getNextChimeTime(currentTime);
    }

    public String getNextChimeTimeDesc() {
        return getNextChimeTimeDesc(getNextChimeTime());
    }

    public String getNextChimeTimeDesc(Time nextTime) {
        // A null next time means the logic has no upcoming chime, and the no-next-alarm message is
        // shown.
        if (nextTime == null) {
            return App.getContext().getResources().getString(R.string.no_next_alarm_time);
        }

        // Uses the same branch order as getSkippedUntilDesc, with next-alarm wording.
        if (nextTime.isToday()) {
            // Today
            return App.getContext().getString(R.string.next_alarm_time_today, nextTime.getFormattedTime());
        } else if (nextTime.isTomorrow()) {
            // Tomorrow
            return App.getContext().getString(R.string.next_alarm_time_tomorrow, nextTime.getFormattedTime());
        } else if (nextTime.getDay() == Time.getCurrentDay()) {
            // Same day of week as today, but not today
            String day = App.getContext().getString(nextTime.getDay().fullStringResourceId);
            return App.getContext().getString(R.string.next_alarm_time_next_week, nextTime.getFormattedTime(), day);
        } else {
            // Other day - show the date
            String date = DateFormat.getDateInstance().format(new Date(nextTime.toMillis()));
            return App.getContext().getString(R.string.next_alarm_time, nextTime.getFormattedTime(), date);
        }
    }

    public boolean hasName() {
        // Only an explicit name counts here, so this can be false even though getName always
        // produces a title.
        return name != null;
    }

    /**
     * @param streamType STREAM_ALARM or STREAM_NOTIFICATION; any other value sets STREAM_ALARM.
     */
    public void setStreamType(int streamType) {
        // Only these two are accepted. Any other value falls back to STREAM_ALARM, the default.
        if (streamType == AudioManager.STREAM_ALARM || streamType == AudioManager.STREAM_NOTIFICATION) {
            this.streamType = streamType;
        } else {
            this.streamType = AudioManager.STREAM_ALARM;
        }
    }

    public int getStreamType() {
        return streamType;
    }

    public void setShowNotification(boolean showNotification) {
        if (showNotification) {
            this.showNotification = FuzzyBoolean.TRUE;
        } else {
            this.showNotification = FuzzyBoolean.FALSE;
        }
    }

    public void setShowNotification(int showNotification) {
        this.showNotification = showNotification;
    }

    public boolean showNotification() {
        switch (showNotification) {
            case FuzzyBoolean.TRUE:
                return true;
            case FuzzyBoolean.FALSE:
                return false;
            default:
                return PreferenceManager.getDefaultSharedPreferences(
                        App.getContext()).getBoolean(SHOW_NOTIFICATION_PREFERENCE, true);
        }
    }

    public int fuzzyShowNotification() {
        return this.showNotification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares every stored setting: the logic through its equals, the ids through idsMatch,
        // and the skip in milliseconds. skippedUntilTime is not compared because setSkippedUntil
        // derives it from the same value.
        if (!(obj instanceof Chime)) {
            return false;
        }
        Chime chime = (Chime) obj;
        boolean namesAreSame;
        if (name != null) {
            namesAreSame = name.equals(chime.name);
        } else {
            namesAreSame = chime.name == null;
        }
        boolean ringtonesAreSame;
        if (ringtone != null) {
            ringtonesAreSame = ringtone.equals(chime.ringtone);
        } else {
            ringtonesAreSame = chime.ringtone == null;
        }

        return logic.equals(chime.logic)
                && idsMatch(chime)
                && namesAreSame
                && this.enabled == chime.enabled
                && ringtonesAreSame
                && this.hasCustomRingtone == chime.hasCustomRingtone
                && streamAdjustmentMode == chime.streamAdjustmentMode
                && streamAdjustmentPercentage == chime.streamAdjustmentPercentage
                && vibrate == chime.vibrate
                && isPersistent == chime.isPersistent
                && notificationLedOn == chime.notificationLedOn
                && streamType == chime.streamType
                && showNotification == chime.showNotification
                && skippedUntilMs==chime.skippedUntilMs;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly. The local
        // id and the skip fields are not written, so a chime read back has id -1 and no skip.
        dest.writeString(firebaseID);
        dest.writeString(name);
        logic.to(dest, flags);
        // The two booleans travel as a fixed two-element array, which the reader matches with a
        // two-element array of its own.
        dest.writeBooleanArray(new boolean[] {enabled, hasCustomRingtone});
        dest.writeString(ringtone == null ? null : ringtone.toString());
        dest.writeInt(streamType);
        dest.writeInt(streamAdjustmentMode);
        dest.writeInt(streamAdjustmentPercentage);
        // The four three-state values travel as one array in this order: vibrate, persistent, LED,
        // show notification. The reader unpacks them by position.
        dest.writeIntArray(new int[] {vibrate, isPersistent, notificationLedOn,
                showNotification});
    }

    public static final Parcelable.Creator<Chime> CREATOR
            = new Parcelable.Creator<Chime>() {
        @Override
        public Chime createFromParcel(Parcel in) {
            return new Chime(in);
        }

        @Override
        public Chime[] newArray(int size) {
            return new Chime[size];
        }
    };

    protected Chime(Parcel in) {
        this();
        // A read failure is logged and swallowed. Fields not yet read keep the defaults from
        // this(), so a partly read chime is still returned.
        try {
            firebaseID = in.readString();
            name = in.readString();
            logic = ChimeLogic.from(in);
            boolean[] booleans = new boolean[2];
            in.readBooleanArray(booleans);
            enabled = booleans[0];
            hasCustomRingtone = booleans[1];
            String ringtoneUri = in.readString();
            ringtone = ringtoneUri != null ? Uri.parse(ringtoneUri) : null;
            streamType = in.readInt();
            streamAdjustmentMode = in.readInt();
            streamAdjustmentPercentage = in.readInt();
            int[] ints = new int[4];
            in.readIntArray(ints);
            int i = 0;
            // Each raw value passes through FuzzyBoolean.getFuzzy before it is stored.
            vibrate = FuzzyBoolean.getFuzzy(ints[i++]);
            isPersistent = FuzzyBoolean.getFuzzy(ints[i++]);
            notificationLedOn = FuzzyBoolean.getFuzzy(ints[i++]);
            showNotification = FuzzyBoolean.getFuzzy(ints[i]);
        } catch (Exception e) {
            KwadLogger.e("problem creating chime from parcel: " + e.getMessage());
            KwadLogger.logException(e);
        }
    }
    /**
     * Firebase keys
     **/
    private static class FirebaseField {
        private static final String NAME = "name";
        private static final String ENABLED = "enabled";
        private static final String LOGIC = "logic";
        private static final String HAS_CUSTOM_RINGTONE = "hasCustomRingtone";
        private static final String RINGTONE = "ringtone";
        private static final String VIBRATE = "vibrate";
        private static final String STREAM_TYPE = "streamType";
        private static final String STREAM_ADJUSTMENT_MODE = "streamAdjustmentMode";
        private static final String STREAM_ADJUSTMENT_PERCENTAGE = "streamAdjustmentPercentage";
        private static final String IS_PERSISTENT = "isPersistent";
        private static final String NOTIFICATION_LED_ON = "notificationLedOn";
        private static final String SHOW_NOTIFICATION = "showNotification";
        private static final String SKIPPED_UNTIL_MS = "skippedUntilMs";
        private static final String FORMAT_VERSION = "format_version";
        /**
         * This version is written into every map, and fromFirebaseMap refuses any map with a
         * larger number.
         */
        private static final long FORMAT_VERSION_NUMBER = 3;
    }

    public Map<String, Object> toFirebaseMap() {
        Map<String, Object> chime = new HashMap<>();

        // The format version lets a client reject objects written in a newer format.
        chime.put(FirebaseField.FORMAT_VERSION, FirebaseField.FORMAT_VERSION_NUMBER);

        // getName is stored rather than the name field. An unnamed chime is therefore saved with
        // its generated title, and fromFirebaseMap reads that title back as its name.
        chime.put(FirebaseField.NAME, getName());
        chime.put(FirebaseField.ENABLED, enabled);
        chime.put(FirebaseField.LOGIC, logic.toFirebaseMap());
        chime.put(FirebaseField.HAS_CUSTOM_RINGTONE, hasCustomRingtone);
        // The ringtone key is left out for a null ringtone; on reading, the custom flag alone then
        // tells a silent chime from a default one.
        if (ringtone != null) {
            chime.put(FirebaseField.RINGTONE, ringtone.toString());
        }
        chime.put(FirebaseField.VIBRATE, vibrate);
        chime.put(FirebaseField.IS_PERSISTENT, isPersistent);
        chime.put(FirebaseField.NOTIFICATION_LED_ON, notificationLedOn);
        chime.put(FirebaseField.STREAM_TYPE, streamType);
        chime.put(FirebaseField.STREAM_ADJUSTMENT_MODE, streamAdjustmentMode);
        chime.put(FirebaseField.STREAM_ADJUSTMENT_PERCENTAGE, streamAdjustmentPercentage);
        chime.put(FirebaseField.SHOW_NOTIFICATION, showNotification);
        chime.put(FirebaseField.SKIPPED_UNTIL_MS, skippedUntilMs);
        return chime;
    }

    @SuppressWarnings("unchecked")
    public static Chime fromFirebaseMap(String firebaseId, Map<String,Object> chimeMap) {
        // Maps written as version 3 or older are read. A newer map triggers the old-version notice
        // and returns null.
        long formatVersion = Utils.getLong(chimeMap.get(FirebaseField.FORMAT_VERSION));
        if (formatVersion <= FirebaseField.FORMAT_VERSION_NUMBER) {
            Chime chime = new Chime(firebaseId);
            chime.name = (String) chimeMap.get(FirebaseField.NAME);
            // The enabled, custom-ringtone and numeric entries are unboxed directly, so those keys
            // must be present. Numbers are expected as Long and narrowed to int.
            chime.enabled = (Boolean) chimeMap.get(FirebaseField.ENABLED);
            // If the logic entry is not a map, or ChimeLogic.from turns it into null, the whole
            // chime is unreadable and null is returned.
            if (!(chimeMap.get(FirebaseField.LOGIC) instanceof Map)) {
                KwadLogger.e("logic object was not a map");
                return null;
            }
            Map<String,Object> logicMap = (Map<String,Object>) chimeMap.get(FirebaseField.LOGIC);
            //handle null returned
            chime.logic = ChimeLogic.from(logicMap);
            if (chime.logic == null) {
                return null;
            }
            String ringtoneUri = (String) chimeMap.get(FirebaseField.RINGTONE);
            if (ringtoneUri != null) {
                chime.ringtone = Uri.parse(ringtoneUri);
            }
            chime.vibrate = FuzzyBoolean.getFuzzy((int) (long) chimeMap.get(FirebaseField.VIBRATE));
            chime.hasCustomRingtone = (Boolean) chimeMap.get(FirebaseField.HAS_CUSTOM_RINGTONE);
            chime.isPersistent = FuzzyBoolean.getFuzzy((int) (long) chimeMap.get(FirebaseField.IS_PERSISTENT));
            chime.notificationLedOn = FuzzyBoolean.getFuzzy((int) (long) chimeMap.get(FirebaseField.NOTIFICATION_LED_ON));
            chime.streamType = (int) (long) chimeMap.get(FirebaseField.STREAM_TYPE);
            // Version 2 reads the stream adjustment values from its own keys, and version 3 reads
            // the current keys. Older versions keep the defaults set by the constructor.
            if (formatVersion == 2) {
                // Version 2 stored these fields under misspelled keys
                chime.streamAdjustmentMode = Utils.getInt(chimeMap.get("streadAdjustmentMode"));
                chime.streamAdjustmentPercentage = Utils.getInt(chimeMap.get("streadAdjustmentPercentage"));
            } else if (formatVersion >= 3) {
                chime.streamAdjustmentMode = Utils.getInt(chimeMap.get(FirebaseField.STREAM_ADJUSTMENT_MODE));
                chime.streamAdjustmentPercentage = Utils.getInt(chimeMap.get(FirebaseField.STREAM_ADJUSTMENT_PERCENTAGE));
            }
            chime.showNotification = FuzzyBoolean.getFuzzy((int) (long) chimeMap.get(FirebaseField.SHOW_NOTIFICATION));

            // Skip state exists only from version 3 on; chimes from older maps are left unskipped.
            if (formatVersion >= 3) {
                chime.setSkippedUntil(Utils.getLong(chimeMap.get(FirebaseField.SKIPPED_UNTIL_MS)));
            }

            return chime;
        } else {
            FirebaseDBHelper.notifyOldVersion();
            return null;
        }
    }

    public void setChimeType(@ChimeType int chimeType) {
        // The current logic produces its replacement, so which timing settings survive the change
        // depends on convertTo.
        this.logic = logic.convertTo(chimeType);
    }

    protected Time getCurrentTime() {
        // Subclasses can override this clock. skipRestOfDay and the time-based title in getName
        // call Clock directly instead of going through it.
        return Clock.getCurrentTime();
    }

    @ChimeType
    public int getChimeType() {
        return logic.getChimeType();
    }

    /**
     * @return True if the chime's logic is valid
     */
    public boolean isValid() {
        return logic.isValid();
    }

    public String getInvalidReason() {
        return logic.getInvalidReason();
    }

    /**
     * This and the following methods forward to the current logic, so their effect depends on the
     * chime type set through setChimeType.
     */
    public void setStartTime(Time startTime) {
        logic.setStartTime(startTime);
    }
    public void setStartNow() {
        logic.setStartTime(getCurrentTime());
    }
    public Time getStartTime() {
        return logic.getStartTime();
    }
    public void setEndTime(Time endTime) { logic.setEndTime(endTime); }
    public Time getEndTime() { return logic.getEndTime(); }
    public void setPeriodMinutes(int periodMinutes) {
        logic.setPeriodMinutes(periodMinutes);
    }
    public void setSecondaryPeriodMinutes(int secondaryPeriodMinutes) {
        logic.setSecondaryPeriodMinutes(secondaryPeriodMinutes);
    }
    public void setTertiaryPeriodMinutes(int tertiaryPeriodMinutes) {
        logic.setTertiaryPeriodMinutes(tertiaryPeriodMinutes);
    }
    public void setPeriodHours(int periodHours) { logic.setPeriodHours(periodHours); }
    public void setRunLengthMinutes(int runLengthMinutes) { logic.setRunLengthMinutes(runLengthMinutes); }
    public void setRunLengthHours(int runLengthHours) { logic.setRunLengthHours(runLengthHours); }
    public int getRunLengthMinutes() { return logic.getRunLengthMinutes(); }
    public int getPeriodMinutes() {
        return logic.getPeriodMinutes();
    }
    public int getSecondaryPeriodMinutes() {
        return logic.getSecondaryPeriodMinutes();
    }
    public int getTertiaryPeriodMinutes() {
        return logic.getTertiaryPeriodMinutes();
    }
    public boolean isDayOn(Day day) { return logic.isDayOn(day); }
    public void setDayOn(Day day, boolean turnOn) { logic.setDayOn(day, turnOn);}
    public boolean[] getDaysOn() { return logic.getDaysOn(); }
    public void setDaysOn(int daysOnNum) { logic.setDaysOn(daysOnNum); }
    public boolean timeRangeOverlapsDays() { return logic.timeRangeOverlapsDays(); }
    public void enableAsOf(Time time) {
        // Unlike setEnabled, this always clears the skip and moves the logic's start, whatever the
        // enabled flag is, and it uses the given time rather than the current one.
        setSkippedUntil(0);
        logic.enableAsOf(time);
    }
    /**
     * These are marker annotations with no members, used only to label which int constants a value
     * takes.
     */
    public @interface StreamAdjustmentMode {}
    public @interface SkipOption {}

    public @interface ChimeType {}
}
