package com.kwad.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A group of days using binary notation. Each of the seven bits indicates one day, with Sunday as
 * the most significant bit. A '1' bit means it is on. A '0' bit means it is off.
 */
public class DayGroup {
    /**
     * SOURCE retention drops this marker at compile time; it only documents which ints are
     * expected.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Constant{}

    /**
     * Bits run from Sunday (0x40) down to Saturday (0x01). WEEKDAYS 0x3E is Monday-Friday,
     * WEEKENDS 0x41 is Sunday and Saturday, WEEKNIGHTS 0x7C is Sunday-Thursday, and WEEKEND_NIGHTS
     * 0x3 is Friday and Saturday.
     */
    public static final int NONE = 0x0;
    public static final int EVERY_DAY = 0x7F;
    public static final int WEEKDAYS = 0x3E;
    public static final int WEEKENDS = 0x41;
    public static final int WEEKNIGHTS = 0x7C;
    public static final int WEEKEND_NIGHTS = 0x3;

    /**
     * Gets a string to describe a set of days.
     * @param days the set of days (binary notation)
     * @return the string describing the days
     */
    public static String getWeekDescription(int days) {
        return getWeekDescription(getBoolArrayFromInt(days));
    }

    /**
     * The result is indexed by Day.value. Only the low seven bits are read; higher bits are
     * ignored. Example: 0x41 gives true only at indices 0 and 6.
     */
    public static boolean[] getBoolArrayFromInt(int days) {
        boolean[] daysArray = new boolean[Day.values().length];
        // Get each day, starting with the least significant bit
        for (int i = Day.values().length - 1; i >= 0; i--) {
            daysArray[i] = ((days & 1) == 1);
            days >>= 1;
        }
        return daysArray;
    }

    public static String getWeekDescription(boolean[] days) {
        return getWeekDescription(days, true);
    }

    /**
     * days must hold seven entries indexed by Day.value. Other lengths pack into a different int
     * and can index past the end below.
     */
    public static String getWeekDescription(boolean[] days, boolean abbreviated) {
        // Simple descriptions
        int daysInt = getIntFromBoolArray(days);
        // WEEKNIGHTS and WEEKEND_NIGHTS have no label here and use the listed form. The NONE
        // return matters: with no day set, the text below would be empty and cutting the last
        // comma would throw.
        switch (daysInt) {
            case NONE:
                return "";
            case EVERY_DAY:
                return App.getContext().getString(R.string.every_day);
            case WEEKDAYS:
                return App.getContext().getString(R.string.weekdays);
            case WEEKENDS:
                return App.getContext().getString(R.string.weekends);
            default:
                // Fall through
                break;
        }
        // Not a simple description
        StringBuilder daysText = new StringBuilder();
        // Each chosen day adds "name, ", except Saturday, which adds "name," with no space.
        daysText.append(days[Day.SUNDAY.value] ?
                (abbreviated ? Day.SUNDAY.getAbbreviatedString() : Day.SUNDAY.getFullString()) + ", " : "");
        daysText.append(days[Day.MONDAY.value] ?
                (abbreviated ? Day.MONDAY.getAbbreviatedString() : Day.MONDAY.getFullString()) + ", " : "");
        daysText.append(days[Day.TUESDAY.value] ?
                (abbreviated ? Day.TUESDAY.getAbbreviatedString() : Day.TUESDAY.getFullString()) + ", " : "");
        daysText.append(days[Day.WEDNESDAY.value] ?
                (abbreviated ? Day.WEDNESDAY.getAbbreviatedString() : Day.WEDNESDAY.getFullString()) + ", " : "");
        daysText.append(days[Day.THURSDAY.value] ?
                (abbreviated ? Day.THURSDAY.getAbbreviatedString() : Day.THURSDAY.getFullString()) + ", " : "");
        daysText.append(days[Day.FRIDAY.value] ?
                (abbreviated ? Day.FRIDAY.getAbbreviatedString() : Day.FRIDAY.getFullString()) + ", " : "");
        daysText.append(days[Day.SATURDAY.value] ?
                (abbreviated ? Day.SATURDAY.getAbbreviatedString() : Day.SATURDAY.getFullString()) + "," : "");
        // Trimming leaves a comma as the final character. Example: Mon, Wed gives "Mon, Wed, ",
        // then "Mon, Wed,", then "Mon, Wed".
        String daysTextString = daysText.toString().trim();
        // Remove last comma
        daysTextString = daysTextString.substring(0, daysTextString.length() - 1);
        return App.getContext().getString(R.string.day_list, daysTextString);
    }

    /**
     * The first entry ends up as the most significant bit, the inverse of getBoolArrayFromInt for
     * seven entries. Example: Sunday and Saturday only gives 1000001 = 0x41.
     */
    public static int getIntFromBoolArray(boolean[] days) {
        int dayInt = 0x0;
        // Add each day to the bit field, starting with the most significant bit
        for (boolean day : days) {
            dayInt = (dayInt << 1) + (day ? 1 : 0);
        }
        return dayInt;
    }
}
