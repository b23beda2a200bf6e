/*
 * Checks the library's Day, DayGroup and Time arithmetic and the FAQ adapter under an en-US
 * configuration. The expected values also pin down the encodings. Day indexes run from Sunday 0 to
 * Saturday 6. A day group is a bit per day. A full time packs the day, hour and minute into one
 * decimal number.
 */
package com.kwad.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;

/** The library's day, day-group and time arithmetic, and the FAQ rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LibraryTest {

    @Test
    public void daysWrapAroundTheWeek() {
        // Indexes wrap modulo 7. -8 ≡ 6 gives Saturday, and 7 ≡ 0 gives Sunday.
        assertEquals(Day.SATURDAY, Day.getDay(-8));
        assertEquals(Day.SUNDAY, Day.getDay(7));
        assertEquals(Day.SUNDAY, Day.SATURDAY.nextDay());
        assertEquals(Day.SATURDAY, Day.SUNDAY.prevDay());
        // Converts to and from java.util.Calendar's own day constants, which do not share Day's
        // numbering.
        assertEquals(Day.SUNDAY, Day.getDayFromCalendar(Calendar.SUNDAY));
        assertEquals(Calendar.FRIDAY, Day.FRIDAY.getJavaCalendarDayValue());
    }

    @Test
    public void dayGroupBitsAndDescriptions() {
        // Fixes the default locale so the day names below come out in English.
        Locale.setDefault(Locale.US);
        boolean[] weekend = DayGroup.getBoolArrayFromInt(DayGroup.WEEKENDS);
        // The array is indexed from Sunday to Saturday, so only the two ends are true for
        // weekends.
        assertArrayEquals(new boolean[]{true, false, false, false, false, false, true}, weekend);
        // The 0x80 bit lies outside the seven day bits and is lost on the round trip, leaving
        // WEEKNIGHTS.
        assertEquals(DayGroup.WEEKNIGHTS, DayGroup.getIntFromBoolArray(DayGroup.getBoolArrayFromInt(DayGroup.WEEKNIGHTS | 0x80)));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.every_day), DayGroup.getWeekDescription(DayGroup.EVERY_DAY));
        assertEquals(context.getString(R.string.weekdays), DayGroup.getWeekDescription(DayGroup.WEEKDAYS));
        // An empty group gives an empty string, not a format string with no days.
        assertEquals("", DayGroup.getWeekDescription(DayGroup.NONE));
        // Monday and Wednesday: bits 0x20 and 0x08
        assertEquals(context.getString(R.string.day_list, "Mon, Wed"), DayGroup.getWeekDescription(0x28));
        // The int overload gave short names; this boolean-array overload, called with false, gives
        // full names.
        assertEquals(context.getString(R.string.day_list, "Friday, Saturday"),
                DayGroup.getWeekDescription(DayGroup.getBoolArrayFromInt(DayGroup.WEEKEND_NIGHTS), false));
    }

    @Test
    public void timeFullTimeAndDayArithmetic() {
        Time wednesday = new Time(Day.WEDNESDAY, 9, 5);
        // The day index times 10000 plus hour times 100 plus minute: Wednesday 3 at 9:05 gives
        // 3·10000 + 905 = 30905.
        assertEquals(30905, wednesday.getFullTime());
        assertEquals(30905, new Time(30905).getFullTime());
        assertEquals(905, wednesday.get24Hour());

        Time saturday = new Time(Day.SATURDAY, 23, 30);
        Time sunday = saturday.addMinutes(45);
        assertEquals(Day.SUNDAY, sunday.getDay());
        // Saturday 23:30 plus 45 minutes wraps to Sunday 00:15, whose 24-hour value is 0·100 + 15
        // = 15.
        assertEquals(15, sunday.get24Hour());
        assertEquals(45, saturday.minutesBetween(sunday));
        // The result is the same in both orders and across the week's wrap, so minutesBetween
        // gives a distance, not a signed difference.
        assertEquals(45, sunday.minutesBetween(saturday));
        assertTrue(saturday.isBefore(sunday));
        assertEquals(Day.FRIDAY, saturday.addDays(-1).getDay());
        // Only whole days count: 48 hours gives 2 days, 47 hours gives 1.
        assertEquals(2, saturday.daysBetween(saturday.addHours(48)));
        assertEquals(1, saturday.daysBetween(saturday.addHours(47)));
        // Reads the real clock, so this line depends on when the test runs.
        assertTrue(Time.getCurrentTime().addDays(1).isTomorrow());
    }

    @Test
    public void faqRowsHoldQuestionAndAnswer() {
        Context context = RuntimeEnvironment.getApplication();
        // Questions and answers are parallel arrays matched by position.
        FaqArrayAdapter adapter = new FaqArrayAdapter(context,
                new String[]{"Why?", "How?"}, new String[]{"Because.", "Like this."});
        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter inflate a new row. Position 1 takes the second
        // pair.
        View row = adapter.getView(1, null, new FrameLayout(context));
        assertEquals("How?", ((TextView) row.findViewById(R.id.txt_question)).getText().toString());
        assertEquals("Like this.", ((TextView) row.findViewById(R.id.txt_answer)).getText().toString());
    }
}
