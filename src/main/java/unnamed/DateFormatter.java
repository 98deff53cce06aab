/*
 * Turns a millisecond timestamp into display strings for the time of day, the date, a weekday
 * abbreviation and the ISO week number, following the fields of a Settings object. setTime loads
 * the instant into one shared Calendar and Date, and every other public method reads that
 * Calendar, so setTime must be called before the formatting calls for a given instant. The
 * constructor loads time 0, so the Calendar is never null. getWeekNumber temporarily moves the
 * shared Calendar to January 1st and restores it from timeStamp before returning, so it must not
 * be interleaved with other calls on the same instance. The private append helpers write
 * zero-padded fields into a caller's StringBuffer.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats dates and times using the date and time format specified by the user.
 *
 */
public final class DateFormatter {

	
    /**
     * Created on the first setTime and reused afterwards; every getter reads its fields instead of
     * recomputing from the timestamp.
     */
    private Calendar calendar = null;
    
    private Date date = null;

    /**
     * Read on every format call, so changes to this Settings object take effect on the next call
     * without creating a new formatter.
     */
    private Settings settings;

    /**
     * Indexed by DAY_OF_WEEK - 1, and Calendar.SUNDAY is 1, so the first entry is Sunday.
     */
    private static final String[] shortDayNames = {
        "Вск", "Пнд", "Втр", "Срд", "Чтв", "Птн", "Суб"
    };
    
    /**
     * Indexed directly by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    private static final String[] monthNames = {
        "Янв", "Фвр", "Мрт", "Апр", "Maй", "Июн",
        "Июл", "Авг", "Снт", "Окт", "Ноя", "Дек"
    };


    /**
     * Creates a new DateFormatter that will read settings from the
     * given Settings object.
     *
     * @param s the settings to use
     */
    public DateFormatter(Settings s) {
        settings = s;
        // Loads an instant at once so that calendar and date exist before any formatting method
        // runs.
        setTime(0);
    }

    /**
     * Sets the time that must be formatted.
     *
     * @param t the time in UTC milliseconds.
     */
    public final void setTime(long t) {
        // Only the first call allocates; later calls overwrite the same objects, so strings
        // already returned are unaffected but the calendar state is replaced.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            date = new Date();
        }
        // Kept so that getWeekNumber can put the calendar back after moving it.
        timeStamp = t;
        date.setTime(t);
        calendar.setTime(date);
    }
    
    /**
     * The last value given to setTime; getWeekNumber relies on it to restore the calendar.
     */
    private long timeStamp = 0;

    /**
     * Determines if the current time is midnight.
     *
     * @return <CODE>true</CODE> if the time is midnight,
     *         <CODE>false</CODE> if it is not
     */
    public final boolean isMidnight() {
        // Seconds and milliseconds are ignored, so 00:00:59 also counts as midnight.
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        if (hours == 0 && minutes == 0) {
            return true;
        }
        return false;
    }

    /**
     * Formats the current time in one of the formats
     * "h[:mm]am|pm", "hh:mm".
     *
     * @return  a string representing the time in one of the above formats
     */
    public final String formatTime() {
        boolean am = true;
        StringBuffer buffer = new StringBuffer();

        int hours = calendar.get(Calendar.HOUR_OF_DAY);

        int minutes = calendar.get(Calendar.MINUTE);

        // In 24-hour mode both fields are zero-padded, for example 9:05 becomes "09:05" with ":"
        // as the separator.
        if (settings.use24HourClock) {
            if (hours < 10) {
                buffer.append(0);
            }
        } else {
            // Hours 12 to 23 count as pm; hours above 12 are reduced and hour 0 is 12, so 13:30
            // gives "1:30pm", 12:00 gives "12pm" and 00:30 gives "12:30am".
            am = (hours < 12);
            if (hours > 12) {
                hours -= 12;
            } else if (hours == 0) {
                hours = 12;
            }
        }
        buffer.append(hours);

        if (settings.use24HourClock) {
            buffer.append(settings.timeSeparator);

            if (minutes < 10) {
                buffer.append(0);
            }
            buffer.append(minutes);
        } else {
            // Zero minutes are left out in 12-hour mode only, so 15:00 gives "3pm".
            if (minutes > 0) {
                buffer.append(settings.timeSeparator);

                if (minutes < 10) {
                    buffer.append(0);
                }
                buffer.append(minutes);
            }
            if (am) {
                buffer.append("am");
            } else {
                buffer.append("pm");
            }
        }
        return buffer.toString();
    }

    /**
     * Gets a three-letter Russian abbreviation for the current day of the week.
     *
     * @return the three-letter string for the current time
     */
    public final String getWeekdayName() {
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // DAY_OF_WEEK runs from 1 to 7, shifted here to the array range 0 to 6.
        return shortDayNames[day - 1];
    }

    /**
     * With numeric months the zero-based month is made one-based and padded, so March (2) gives
     * "03"; otherwise the zero-based value picks the abbreviation.
     */
    private void appendMonth(StringBuffer buffer, int month) {
        if (settings.monthAsNumber) {
            month++;
            if (month < 10) {
                buffer.append(0);
            }
            buffer.append(month);
        } else {
            buffer.append(monthNames[month]);
        }
    }

    /**
     * Two-digit mode keeps only the last two digits, so 2009 gives 9 and then "09"; four-digit
     * years are written unchanged.
     */
    private void appendYear(StringBuffer buffer, int year) {
        if (settings.twoDigitYear) {
            year = year % 100;
        }
        if (year < 10) {
            buffer.append(0);
        }
        buffer.append(year);
    }

    /**
     * Pads single digits only, so 7 gives "07" and 12 stays "12".
     */
    private static void appendPaddedInt(StringBuffer buffer, int number) {
        if (number < 10) {
            buffer.append(0);
        }
        buffer.append(number);
    }

    private void appendWeekday(StringBuffer buffer) {
        buffer.append(getWeekdayName());
    }

    /**
     * Formats the current time as a date string.  The format used
     * depends on the settings passed to the constructor.
     *
     * @param  includeWeekday whether to prepend a weekday name
     * @return a string representing the current time as a date
     */
    public final String formatDate(boolean includeWeekday) {
        StringBuffer buffer = new StringBuffer();

        if (includeWeekday) {
            appendWeekday(buffer);
            buffer.append(' ');
        }                                                         
                                                             
        // Values 0 to 3 choose the layout; any other value leaves only the weekday prefix, or an
        // empty string. Example: order 0, separator "-", numeric months, year shown as two digits,
        // 5 March 2009 gives "05-03-09".
        if (settings.dateOrder == 0) { // day, month[, year]
            appendPaddedInt(buffer, calendar.get(Calendar.DAY_OF_MONTH));
            buffer.append(settings.dateSeparator);
            appendMonth(buffer, calendar.get(Calendar.MONTH));

            if(settings.showYear){
            	buffer.append(settings.dateSeparator);
            	appendYear(buffer, calendar.get(Calendar.YEAR));
            }
                                   
        } else if (settings.dateOrder == 1) { // month, day[, year]
            appendMonth(buffer, calendar.get(Calendar.MONTH));
            buffer.append(settings.dateSeparator);
            appendPaddedInt(buffer, calendar.get(Calendar.DAY_OF_MONTH));
            if(settings.showYear){
            	buffer.append(settings.dateSeparator);
            	appendYear(buffer, calendar.get(Calendar.YEAR));
            }
                                       
        } else if (settings.dateOrder == 2) { // [year, ]day, month
        	// In orders 2 and 3 the year and its separator come first.
        	if(settings.showYear){
        		appendYear(buffer, calendar.get(Calendar.YEAR));
        		buffer.append(settings.dateSeparator);
        	}
        	
            appendPaddedInt(buffer, calendar.get(Calendar.DAY_OF_MONTH));
            buffer.append(settings.dateSeparator);
            appendMonth(buffer, calendar.get(Calendar.MONTH));
                                       
        } else if (settings.dateOrder == 3) { // [year, ]month, day
        	if(settings.showYear){
        		appendYear(buffer, calendar.get(Calendar.YEAR));
        		buffer.append(settings.dateSeparator);
        	}
            
            appendMonth(buffer, calendar.get(Calendar.MONTH));
            buffer.append(settings.dateSeparator);
            appendPaddedInt(buffer, calendar.get(Calendar.DAY_OF_MONTH));
        }

        return buffer.toString();
    }

    /**
     * Computes the ISO 8601 week number of the current time.
     *
     * @return the week number as a string
     */
    public final String getWeekNumber()
    {
        long week = 0;

        // Captured before the calendar is moved, because the following sets overwrite the current
        // instant.
        long time = calendar.getTime().getTime();

        // Moves the shared calendar to January 1st, 00:00:00.000, of the same year; this is what
        // later requires the restore.
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // weekday of January 1st, Monday = 1 ... Sunday = 7
        int start = calendar.get(Calendar.DAY_OF_WEEK);
        // Converts Sunday=1..Saturday=7 into Monday=1..Sunday=7: Sunday 1 becomes 0 and then 7,
        // and Monday 2 becomes 1.
        start --;
        if (start == 0) {start = 7;}
        
        long first = calendar.getTime().getTime();

        // Week 1 is the week that contains the first Thursday. If January 1st is a Friday,
        // Saturday or Sunday, week 1 starts on the following Monday; a Friday (5) adds 3 days,
        // giving January 4th. Otherwise it backs up start-1 days to the Monday on or before that
        // day; a Thursday (4) gives December 29th of the previous year.
        if (start > 4) {
            first += ((8 - start) * 86400000L);
        }
        else {
            first -= ((start - 1) * 86400000L);
        }

        // Dates before week 1 belong to the last week of the previous year. The calendar is set to
        // December 31st of that year, with time fields already zero, and the recursive call
        // computes that day's week; the inner call also restores the calendar from timeStamp.
        if (time < first) {
            int year = calendar.get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year - 1);
            calendar.set(Calendar.MONTH, 11);
            calendar.set(Calendar.DAY_OF_MONTH, 31);
            return getWeekNumber();
        }

        // Counts whole weeks since the start of week 1, plus one. Example: January 1st is a
        // Thursday and time is January 8th at noon, which is 10.5 days after December 29th, so 1
        // full week and week 2.
        week = (time - first) / 604800000L + 1;

        // A week whose Thursday falls in the next year is week 1 of that year, so Monday December
        // 29th, 2025 gives 1. The calendar still stands on January 1st.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
        if (first + (week - 1) * 604800000L + 3 * 86400000L >= calendar.getTime().getTime()) {
            week = 1;
        }


        // Puts the calendar back on the instant from setTime, so later formatting calls see the
        // original time again.
        setTime(timeStamp);

        return String.valueOf(week);
    }

}
