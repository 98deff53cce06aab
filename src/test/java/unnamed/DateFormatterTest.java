/*
 * Checks DateFormatter's 12-hour clock text and its ISO week numbers around the turn of the year,
 * with each case built by at() from local calendar fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateFormatterTest {

    private static DateFormatter at(Settings settings, int year, int month, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, which set() would otherwise leave from the
        // current time.
        time.clear();
        time.set(year, month, day, hour, minute);
        DateFormatter formatter = new DateFormatter(settings);
        formatter.setTime(time.getTime().getTime());
        return formatter;
    }

    @Test
    public void twelveHourClockCallsTheMidnightHourTwelve() {
        Settings settings = new Settings();
        settings.use24HourClock = false;

        // Hour 0 becomes 12 with am, hour 12 stays 12 with pm, and 13:05 becomes 1:05pm; a zero
        // minute is left out, as 12pm shows.
        assertEquals("12:30am", at(settings, 2026, Calendar.DECEMBER, 18, 0, 30).formatTime());
        assertEquals("12pm", at(settings, 2026, Calendar.DECEMBER, 18, 12, 0).formatTime());
        assertEquals("1:05pm", at(settings, 2026, Calendar.DECEMBER, 18, 13, 5).formatTime());
    }

    @Test
    public void daysBeforeTheFirstThursdayBelongToTheLastWeekOfTheYearBefore() {
        // 1 January 2027 is a Friday: week 53 of 2026; 4 January 2027 starts week 1
        assertEquals("53", at(new Settings(), 2027, Calendar.JANUARY, 1, 12, 0).getWeekNumber());
        assertEquals("1", at(new Settings(), 2027, Calendar.JANUARY, 4, 12, 0).getWeekNumber());
    }

    @Test
    public void daysAfterTheLastThursdayBelongToWeekOneOfTheNextYear() {
        // 1 January 2026 is a Thursday: Monday 29 December 2025 starts its week 1
        assertEquals("1", at(new Settings(), 2025, Calendar.DECEMBER, 29, 12, 0).getWeekNumber());
        // 28 December 2025 is the Sunday before that Monday, so it ends week 52; 31 December 2026
        // is a Thursday, so it falls in week 53 of 2026.
        assertEquals("52", at(new Settings(), 2025, Calendar.DECEMBER, 28, 12, 0).getWeekNumber());
        assertEquals("53", at(new Settings(), 2026, Calendar.DECEMBER, 31, 12, 0).getWeekNumber());
    }
}
