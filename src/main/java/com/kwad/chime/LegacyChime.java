/*
 * Holds the settings of one chime in the older format and turns them into a Chime through
 * convertToImprovedChime. The database helper fills it field by field from a stored row, and the
 * converter reads it back through its getters. Start time and run length are linked: for repeating
 * chimes getStartTime moves the start onto the current day. setStartTime and setEndTime recompute
 * the run length from the start already held, so the start must be set before the end.
 */
package com.kwad.chime;

import android.media.AudioManager;
import android.net.Uri;

import com.kwad.utils.DayGroup;
import com.kwad.utils.Time;

public class LegacyChime {

    private boolean enabled = true;

    private String name;

    /**
     * Weekdays are on and the weekend is off by default; convertToImprovedChime packs these flags
     * with Sunday first.
     */
    private boolean monOn = true, tuesOn = true, wedOn = true,
            thursOn = true, friOn = true, satOn = false,
            sunOn = false;

    /**
     * Defaults to the time of construction. For repeating chimes only its hour and minute survive,
     * since getStartTime moves it onto the current day.
     */
    private Time startTime = Clock.getCurrentTime();

    private int minuteTimeout = 20;

    private Uri ringtone = null;

    /**
     * These hold FuzzyBoolean values, as the setters' docs describe, rather than plain booleans,
     * and they are passed to the Chime unchanged.
     */
    private int vibrate = 2,
            isPersistent = 2,
            notificationLedOn = 2, streamType = AudioManager.STREAM_ALARM,
            showNotification = 2;

    private boolean hasCustomRingtone = false;

    private RepeatStatus multipleRuns = RepeatStatus.REPEAT;

    /**
     * 24 * 60 / 12 gives 120 minutes, used until a stored end time or run length replaces it.
     */
    private int runLengthMinutes = 24 * 60 / 12;

    /**
     * Row id; getName uses it for the default name, and the helper deletes the stored row by it.
     */
    public final int id;


    public void setVibrate(int vibrateValue) {
        this.vibrate = vibrateValue;
    }

    public void setPersistence(int isPersistentValue) {
        this.isPersistent = isPersistentValue;
    }

    /**
     * @param ledOnValue FuzzyBoolean.TRUE, FuzzyBoolean.FALSE or FuzzyBoolean.UNDEFINED
     */
    public void setNotificationLed(int ledOnValue) {
        this.notificationLedOn = ledOnValue;
    }

    public LegacyChime(int id) {
        super();
        this.id = id;
    }

    public boolean setName(String name) {
        // Null or blank names are refused and the old name stays. For example, "  " returns false
        // and leaves getName on its default.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        this.name = name.trim();
        return true;
    }

    public void setExplicitStartTime(Time startTime) {
        this.startTime = startTime;
    }

    /**
     * Keeps the hour and minute but sets the day to the current day, so a repeating start follows
     * today; run-once starts are left alone.
     */
    private void fixTimeRange() {
        if (multipleRuns == RepeatStatus.REPEAT) {
            this.startTime = new Time(Time.getCurrentDay(), startTime.getHour(), startTime.getMinutes());
        }
    }

    public String getName() {
        if (name == null) {
            // With no name set, the label is built from the string resource followed by the id.
            return App.getContext().getString(R.string.chime) + " " + id;
        } else {
            return name;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void setMondayOn(boolean on) {
        this.monOn = on;
    }

    public void setTuesdayOn(boolean on) {
        this.tuesOn = on;
    }

    public void setWednesdayOn(boolean on) {
        this.wedOn = on;
    }

    public void setThursdayOn(boolean on) {
        this.thursOn = on;
    }

    public void setFridayOn(boolean on) {
        this.friOn = on;
    }

    public void setSaturdayOn(boolean on) {
        this.satOn = on;
    }

    public void setSundayOn(boolean on) {
        this.sunOn = on;
    }

    public Time getStartTime() {
        // Reading the start of a repeating chime rewrites the field itself onto today, so this
        // getter changes state.
        if (multipleRuns == RepeatStatus.REPEAT) {
            fixTimeRange();
        }
        return startTime;
    }

    public void setStartTime(Time time) {
        // Captures the old end before the start moves, so the end's clock time is kept and only
        // the run length changes.
        Time endTime = startTime.addMinutes(runLengthMinutes);
        startTime = new Time(Time.getCurrentDay(), time.getHour(), time.getMinutes());
        fixTimeRange();
        endTime = new Time(startTime.getDay(), endTime.get24Hour());
        while (endTime.isBefore(startTime)) endTime = endTime.addDays(1);
        runLengthMinutes = startTime.minutesBetween(endTime);
    }

    public void setEndTime(Time endTime) {
        // Places the end on the start's day and adds days until it is strictly after the start, so
        // an end equal to the start moves a day later instead of giving zero.
        endTime = new Time(startTime.getDay(), endTime.get24Hour());
        while (!endTime.isAfter(startTime)) endTime = endTime.addDays(1);
        runLengthMinutes = endTime.minutesBetween(startTime);
    }

    public int getMinuteTimeout() {
        return minuteTimeout;
    }

    public void setMinuteTimeout(int minutes) {
        minuteTimeout = minutes;
    }

    public int getRunLengthMinutes() {
        return runLengthMinutes;
    }

    public void setRunLengthMinutes(int runLengthMinutes) {
        this.runLengthMinutes = runLengthMinutes;
    }

    public Uri getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtoneUriString) {
        // Null leaves every field unchanged. An empty string clears only the custom flag and keeps
        // any earlier Uri. The marker string below means a custom ringtone with a null Uri.
        if (ringtoneUriString == null) {
            return;
        }
        if (ringtoneUriString.isEmpty()) {
            hasCustomRingtone = false;
        } else {
           hasCustomRingtone = true;
            // marker value for a custom silent ringtone
            if (ringtoneUriString.equals("kwad chime silent custom ringtone")) {
                ringtone = null;
            } else {
                ringtone = Uri.parse(ringtoneUriString);
            }
        }
    }

    public int fuzzyVibrate() {
        return vibrate;
    }

    public boolean hasCustomRingtone() {
        return hasCustomRingtone;
    }

    public int fuzzyPersistent() {
        return isPersistent;
    }


    public int fuzzyNotificationLedOn() {
        return notificationLedOn;
    }


    public RepeatStatus getRepeatStatus() {
        return multipleRuns;
    }


    public void setRepeatStatus(RepeatStatus status) {
        // Only a change into RUN_ONCE resets the start to now; staying in RUN_ONCE keeps the
        // start. A caller restoring a stored start must set it after this call.
        if (multipleRuns != RepeatStatus.RUN_ONCE && status == RepeatStatus.RUN_ONCE) {
            startTime = Clock.getCurrentTime();
        }
        multipleRuns = status;
    }

    /**
     * @param stream the type to set the stream, defaults to STREAM_ALARM
     */
    public void setStreamType(int stream) {
        // Any stream other than alarm or notification falls back to alarm.
        if (stream == AudioManager.STREAM_ALARM ||
                stream == AudioManager.STREAM_NOTIFICATION) {
            streamType = stream;
        } else {
            streamType = AudioManager.STREAM_ALARM;
        }
    }

    /**
     * @return the stream type
     */
    public int getStreamType() {
        return streamType;
    }

    /**
     * @param showNotification whether we should show an alarm notification,
     *                         using FuzzyBoolean
     */
    public void setShowNotification(int showNotification) {
        this.showNotification = showNotification;
    }

    /**
     * @return whether a notification should be shown
     */
    public int fuzzyShowNotification() {
        return showNotification;
    }

    public Chime convertToImprovedChime() {
        Chime improved = new Chime();

        // Repeating chimes carry their days and an end time, while run-once chimes, whether
        // already run or not, carry a run length.
        switch (getRepeatStatus()) {
            case REPEAT:
                // repeat on days
                improved.setChimeType(Chime.REPEAT_SESSION);
                // DayGroup receives the flags in Sunday-to-Saturday order.
                improved.setDaysOn(DayGroup.getIntFromBoolArray(new boolean[]{
                        sunOn, monOn, tuesOn, wedOn, thursOn, friOn, satOn}));
                // getStartTime has already moved the start onto today, so the end is today's start
                // plus the run length.
                improved.setEndTime(getStartTime().addMinutes(runLengthMinutes));
                break;
            case RUN_ONCE:
            case ALREADY_RUN_ONCE:
                // run at a date and time
                improved.setChimeType(Chime.SINGLE_SESSION);
                improved.setRunLengthMinutes(getRunLengthMinutes());
                break;
        }

        improved.setName(getName());

        improved.setEnabled(isEnabled());

        improved.setStartTime(getStartTime());

        improved.setPeriodMinutes(getMinuteTimeout());

        // Without a custom ringtone nothing is passed and the Chime keeps its own ringtone; a
        // custom silent ringtone passes null.
        if (hasCustomRingtone()) {
            improved.setRingtone(getRingtone());
        }

        improved.setVibrate(fuzzyVibrate());

        improved.setPersistence(fuzzyPersistent());

        improved.setNotificationLed(fuzzyNotificationLedOn());

        improved.setStreamType(getStreamType());

        improved.setShowNotification(fuzzyShowNotification());

        return improved;
    }

}
