/*
 * Checks the formatter's clock, date-order and week-number output at fixed instants. One Settings
 * object and one formatter are shared, so a test can change a setting and format again without
 * resetting the time. The first assertions expect the defaults to give a 24-hour clock, named
 * months, a two-digit year and no year.
 */
package todaylist;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

import unnamed.DateTimeFormatter;
import unnamed.Settings;

/** The times, dates and week numbers that the list's headers and items show. */
public class DateTimeFormatterTest {
    private final Settings settings = new Settings();
    private final DateTimeFormatter formatter = new DateTimeFormatter(settings);

    /**
     * Month is one-based here and is lowered for Calendar's zero-based MONTH. clear() first zeroes
     * the seconds and milliseconds, so each instant falls exactly on the minute.
     */
    private DateTimeFormatter at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        formatter.setTime(calendar.getTime().getTime());
        return formatter;
    }

    @Test
    public void theTwelveHourClockMarksNoonAndMidnightAndDropsWholeHours() {
        assertEquals("09:05", at(2027, 1, 4, 9, 5).formatTime());
        settings.twentyFourHour = false;
        assertEquals("12am", at(2027, 1, 4, 0, 0).formatTime());
        assertEquals("12:30pm", at(2027, 1, 4, 12, 30).formatTime());
        assertEquals("1pm", at(2027, 1, 4, 13, 0).formatTime());
        assertEquals("9:05am", at(2027, 1, 4, 9, 5).formatTime());
    }

    @Test
    public void datesFollowTheOrderYearAndMonthSettings() {
        assertEquals("Fri 09-Mar", at(2007, 3, 9, 0, 0).formatDate(true));
        settings.showYear = true;
        settings.numericMonth = true;
        settings.dateFormat = 1;
        // No setTime here: the date set two lines above is reused, so only the changed settings
        // alter the output.
        assertEquals("03-09-07", formatter.formatDate(false));
        settings.shortYear = false;
        settings.dateFormat = 2;
        assertEquals("2007-09-03", formatter.formatDate(false));
        settings.showYear = false;
        assertEquals("09-03", formatter.formatDate(false));
    }

    @Test
    public void weekOneHoldsTheYearsFirstThursday() {
        // This year starts on a Friday, so the date lies before week 1. It takes the previous
        // year's last week, which is 53 because it ends on a Thursday. The next line checks that
        // the recursive path restored the calendar.
        assertEquals("53", at(2027, 1, 1, 12, 0).getWeekNumber());
        assertEquals("Fri 01-Jan", formatter.formatDate(true));
        assertEquals("1", at(2027, 1, 4, 12, 0).getWeekNumber());
        assertEquals("1", at(2026, 1, 1, 12, 0).getWeekNumber());
        assertEquals("52", at(2026, 12, 27, 12, 0).getWeekNumber());
        assertEquals("1", at(2024, 12, 30, 12, 0).getWeekNumber());
    }
}
