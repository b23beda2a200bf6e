package com.kwad.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A Time object that is comparable. It is made up of a day value, such that it could be passed
 * into the Day.getDay() function, and hour value, and a minute value.
 */
public class Time {
    /**
     * The day of week is resolved to a concrete date in the current week. Equality and ordering
     * compare absolute instants, not just day and time.
     */
    private final Calendar cal;

    /**
     * fullTime layout is D HHMM. Example: Wednesday 09:05 is 3*10000 + 9*100 + 5 = 30905.
     */
    public static final int DAY_MULTIPLIER = 10000, HOUR_MULTIPLIER = 100;

    /**
     * Create a Time given the day of week and a full simple time (hour & minute).
     * @param day the day of the week
     * @param time a simple time (hour & minute)
     */
    public Time(Day day, int time) {
        // time must be in HHMM form, e.g. 1445.
        this(day.value * DAY_MULTIPLIER + time);
    }

    /**
     * Create a Time given a simple representation of day of week and time in military time
     * (i.e. 1445 for fifteen minutes to three in the afternoon, on Monday meaning value 11445).
     * @param fullTime the day and time in one
     */
    public Time(int fullTime) {
        cal = toCalendar(fullTime);
    }

    /**
     * Create a Time given the time and with day being Sunday.
     */
    public Time(int hour, int min) {
        this(hour * HOUR_MULTIPLIER + min);
    }

    /**
     * Create a Time given the day, hour, and minute
     */
    public Time(Day day, int hour, int min) {
        this(day.value * DAY_MULTIPLIER + hour * HOUR_MULTIPLIER + min);
    }

    /**
     * Create a Time from an existing Calendar object.
     */
    private Time(Calendar cal) {
        // Takes the given Calendar and modifies it. Callers pass a fresh instance or a clone.
        this.cal = cal;
        // Reset seconds to 0, so dates are comparable
        this.cal.set(Calendar.SECOND, 0);
        this.cal.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Time && this.toMillis() == ((Time) obj).toMillis());
    }

    private static Calendar toCalendar(int fullTime) {
        // Worked example with 11445: the day is 1 (MONDAY), minutes are 45, and the hour is (11445
        // - 10000) / 100 = 14.
        Day day = Day.getDay(fullTime / DAY_MULTIPLIER);
        int minutes = fullTime % HOUR_MULTIPLIER;
        int hour = (fullTime - (day.value * DAY_MULTIPLIER)) / HOUR_MULTIPLIER;
        // Get the actual time for the current day
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Set to given day & time
        cal.set(Calendar.DAY_OF_WEEK, day.getJavaCalendarDayValue());
        // Calendar is lenient by default, so an hour of 24 or 60 minutes rolls into the next day
        // or hour instead of failing.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Provides "null time", as in no time has been set. The value is 0.
     * @return the null time
     */
    public static Time nullTime() {
        // Resolves to Sunday 00:00 of the current week, so its instant changes from week to week.
        return new Time(0);
    }

    /**
     * Gets a Time object for the current time for right now.
     * @return the current time
     */
    public static Time getCurrentTime() {
        // The constructor drops seconds and milliseconds so this compares equal to minute-precise
        // Times.
        Calendar cal = GregorianCalendar.getInstance();
        return new Time(cal);
    }

    private static int daysBetween(Day from, Day to) {
        if (to.value < from.value) {
            // Forward distance in days, 0-6. Example: FRIDAY (5) to MONDAY (1) gives 1 + 7 - 5 =
            // 3.
            return to.value + 7 - from.value;
        } else {
            return to.value - from.value;
        }
    }

    /**
     * Create a Time object from the given milliseconds.
     * @param millis the milliseconds to convert to Time
     * @return the Time representing the given milliseconds
     */
    public static Time fromMillis(long millis) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(millis);
        return new Time(cal);
    }

    /**
     * Get the current day of the week.
     * @return the current day of week
     */
    public static Day getCurrentDay() {
        Calendar cal = GregorianCalendar.getInstance();
        return getDayFromCalendar(cal);
    }

    public static Day getDayFromCalendar(Calendar cal) {
        // Calendar.SUNDAY is 1, hence the minus one.
        return Day.getDay(cal.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /**
     * Get the minutes of the hour for this Time.
     * @return the minutes
     */
    public int getMinutes() {
        return cal.get(Calendar.MINUTE);
    }

    /**
     * Get the hour of this Time in 24 hour time.
     * @return the hour
     */
    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Get the full representation of the hour, minute, and day as a 5 digit number.
     * The first digit is the day value. The last 4 digits are HHMM. This getter was written
     * for clarity, but the Time(int fullTime) constructor can read it back in.
     * @return the full time in 5 digits
     */
    public int getFullTime() {
        // Example: Monday 14:45 gives 11445, which Time(int) reads back.
        return (getDay().value * DAY_MULTIPLIER) + get24Hour();
    }

    /**
     * Get the time represented by 0-2359.
     * @return the time in 0-2359 format
     */
    public int get24Hour() {
        // Only minutes 00-59 occur, so values like 1270 never appear.
        return cal.get(Calendar.HOUR_OF_DAY) * HOUR_MULTIPLIER + cal.get(Calendar.MINUTE);
    }

    /**
     * Get this Time's day as a Day enum type.
     * @return the day enum representation of Time
     */
    public Day getDay() {
        return getDayFromCalendar(cal);
    }

    public String getFormattedTime() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(
                cal.getTime());
    }

    public Time addMinutes(int minutes) {
        // Cloning leaves this Time unchanged; each add method returns a new Time.
        Calendar newCal = (Calendar) cal.clone();
        newCal.add(Calendar.MINUTE, minutes);
        return new Time(newCal);
    }

    @Override
    public String toString() {
        return get24Hour() + " on " + getDay();
    }

    public Time addHours(int hours) {
        Calendar newCal = (Calendar) cal.clone();
        newCal.add(Calendar.HOUR_OF_DAY, hours);
        return new Time(newCal);
    }

    /**
     * Can add a negative number.
     */
    public Time addDays(int days) {
        Calendar newCal = (Calendar) cal.clone();
        // Adds calendar days, keeping the wall-clock time, and rolls over month and year ends.
        newCal.add(Calendar.DATE, days);
        return new Time(newCal);
    }

    /**
     * Returns if this Time is the same day as right now.
     */
    public boolean isToday() {
        Calendar now = Calendar.getInstance();
        // All three fields must match, since DAY_OF_YEAR alone repeats every year.
        return (cal.get(Calendar.ERA)   == now.get(Calendar.ERA) &&
                cal.get(Calendar.YEAR)  == now.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Returns if this Time is tomorrow.
     */
    public boolean isTomorrow() {
        // Moving back one day and testing for today handles month and year ends.
        return addDays(-1).isToday();
    }

    /**
     * Get the hours between this Calendar time and the given one.
     */
    public int hoursBetween(Time other) {
        // Truncates toward zero: 119 minutes gives 1 hour.
        return minutesBetween(other) / 60;
    }

    /**
     * Get the minutes between this Calendar time and the given one.
     */
    public int minutesBetween(Time other) {
        Time earlier;
        Time later;
        // Ordering the pair keeps the result non-negative whichever argument comes first.
        if (isBefore(other)) {
            earlier = this;
            later = other;
        } else {
            earlier = other;
            later = this;
        }
        // Seconds are already zero, so the division is exact. The int cast holds spans up to about
        // 4,000 years.
        return (int) ((later.toMillis() - earlier.toMillis()) / (60 * 1000));
    }

    /**
     * Get the number of whole days (24 hour spans) between this Calendar time and the given one.
     */
    public int daysBetween(Time other) {
        // Truncates: 47 hours gives 0 days, and 48 gives 2.
        return hoursBetween(other) / 24;
    }

    /**
     * Determine if this Time is before the given one. Function needed because cannot use '<'
     * operator with non-primitive data types.
     */
    public boolean isBefore(Time other) {
        return cal.before(other.cal);
    }

    /**
     * Determine if this Time is after the given one. Function needed because cannot use '>'
     * operator with non-primitive data types.
     */
    public boolean isAfter(Time other) {
        return cal.after(other.cal);
    }

    public boolean isSameTime(Time other) {
        // Compares instants, so this agrees with equals for Time arguments.
        return cal.compareTo(other.cal) == 0;
    }

    public long toMillis() {
        return cal.getTimeInMillis();
    }
}
