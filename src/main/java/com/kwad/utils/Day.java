package com.kwad.utils;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Values run 0-6 with Sunday as 0, one less than Calendar.DAY_OF_WEEK.
 */
public enum Day {
    SUNDAY(0, R.string.sunday_full), MONDAY(1, R.string.monday_full),
    TUESDAY(2, R.string.tuesday_full), WEDNESDAY(3, R.string.wednesday_full),
    THURSDAY(4, R.string.thursday_full), FRIDAY(5, R.string.friday_full),
    SATURDAY(6, R.string.saturday_full);

    /**
     * The integer value of the day. This is number of days away from Sunday (Sunday is 0).
     */
    public final int value;

    /**
     * The string resource for the day, given a language. This is the full day name.
     */
    public final int fullStringResourceId;

    Day(int value, int fullStringResourceId) {
        this.value = value;
        this.fullStringResourceId = fullStringResourceId;
    }

    /**
     * Calendar.SUNDAY (1) maps to SUNDAY. Out-of-range values wrap as in getDay.
     */
    public static Day getDayFromCalendar(int calendarValue) {
        return getDay(calendarValue - 1);
    }

    /**
     * Gets the Day corresponding to a given value. The value can be anything. If it's outside the
     * range of 0-6, it will roll over appropriately.
     * @param value the value to find
     * @return the day
     */
    public static Day getDay(int value) {
        // Division truncates toward zero, so one extra multiple of seven is added. For -8: -8/7 =
        // -1, so 14 is added, giving 6 (SATURDAY).
        if (value < 0) {
            // Add a multiple of seven, such that the value becomes non-negative
            value -= ((value / 7) - 1) * 7;
        }
        // Java's % keeps the dividend's sign, so the value must already be non-negative to land in
        // 0-6.
        value %= 7;
        for (Day d : Day.values()) {
            if (value == d.value) {
                return d;
            }
        }
        return SUNDAY; // Unreachable
    }

    /**
     * Wraps around: SATURDAY.nextDay() is SUNDAY, and SUNDAY.prevDay() is SATURDAY.
     */
    public Day nextDay() {
        return getDay(value + 1);
    }

    public Day prevDay() {
        return getDay(value - 1);
    }

    /**
     * Gets Java's Calendar day of week value for this day (i.e. instead of 0-6 with Sunday being
     * 0, it's 1-7 with Sunday being 1).
     * @return the Calendar day of week value
     */
    public int getJavaCalendarDayValue() {
        return value + 1;
    }

    /**
     * Returns three letter day name that's locale specific. This is supposed to be used for displaying
     * single day-of-week names, rather than an entire week's name list.
     * @return the locale's abbreviated day name
     */
    public String getAbbreviatedString() {
        // DateFormatSymbols weekday arrays are indexed by Calendar values 1-7, with index 0
        // unused, hence the +1 conversion.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        return symbols.getShortWeekdays()[getJavaCalendarDayValue()];
    }

    /**
     * Returns full day name that's locale specific. This is supposed to be used for displaying
     * single day-of-week names, rather than an entire week's name list.
     * @return the locale's full day name
     */
    public String getFullString() {
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        return symbols.getWeekdays()[getJavaCalendarDayValue()];
    }
}
