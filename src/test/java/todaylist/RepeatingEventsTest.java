/*
 * Checks which days each kind of repeating event appears on. Each test writes events whose start,
 * end, until and except values are day offsets from today, or absolute dates where a step of
 * months or years is needed. It starts the MIDlet and widens the list through Display Settings. It
 * then reads the day headers above each summary through the harness. Expected offsets are traced
 * from each event's start, interval, count and end, and only days after today are compared.
 */
package todaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** The instances that repeating events put in an eight-day list (today and seven days). */
public class RepeatingEventsTest extends MidletHarness {
    /**
     * The MIDlet must be running before Display Settings can be opened. Eight shown days means
     * offsets 0 to 7.
     */
    private void listEightDays(String... lines) throws Exception {
        start(lines);
        setShowDays("8");
    }

    /** The days from tomorrow on: today's instance may already have passed. */
    private List<Integer> comingDays(String summary) throws Exception {
        // The harness gives one offset per matching row, or -1 for a row above every header.
        List<Integer> days = days(summary);
        // removeAll drops every 0, so an instance earlier today that has already passed cannot
        // change the result.
        days.removeAll(Collections.singleton(0));
        return days;
    }

    /**
     * Keeps the current time of day, so two of these calendars differ by whole days except across
     * a summer-time change.
     */
    private static Calendar today(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar;
    }

    /**
     * An absolute date at 10:00, for starts that a day offset cannot express, such as a month or a
     * year back.
     */
    private static String date(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()) + " 10:00";
    }

    @Test
    public void dailyWithIntervalCountEndAndExceptDates() throws Exception {
        listEightDays("eventlist Days",
            event("Daily", "-3 10:00", "-3 11:00", "repeat = daily"),
            event("Second", "-4 10:00", "-4 11:00", "repeat = daily", "interval = 2"),
            event("Five", "-2 10:00", "-2 11:00", "repeat = daily", "count = 5"),
            event("Until", "-1 10:00", "-1 11:00", "repeat = daily", "until = +3"),
            event("Except", "-1 10:00", "-1 11:00", "repeat = daily", "except = +2 10:00, +4 10:00"),
            event("Later", "+3 10:00", "+3 11:00", "repeat = daily"));
        // Traces: Second runs -4, -2, 0, 2, 4, 6; Five runs -2 to 2; Until stops at +3 inclusive;
        // Except loses +2 and +4.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), comingDays("Daily"));
        assertEquals(Arrays.asList(2, 4, 6), comingDays("Second"));
        assertEquals(Arrays.asList(1, 2), comingDays("Five"));
        assertEquals(Arrays.asList(1, 2, 3), comingDays("Until"));
        assertEquals(Arrays.asList(1, 3, 5, 6, 7), comingDays("Except"));
        assertEquals(Arrays.asList(3, 4, 5, 6, 7), comingDays("Later"));
    }

    /**
     * Daily and Weekly start 182 days back, which is exactly 26 weeks.
     */
    @Test
    public void dailyAndWeeklyFromTheOtherSideOfASummerTimeChange() throws Exception {
        // The default zone is saved here and put back in finally, so later tests see the machine's
        // own zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Skips the test unless the start and tomorrow lie on opposite sides of summer time,
            // since otherwise no change is crossed.
            assumeTrue(TimeZone.getDefault().inDaylightTime(today(-182).getTime())
                != TimeZone.getDefault().inDaylightTime(today(1).getTime()));
            // Counted's 185 instances run from -182 through +2, which leaves days 1 and 2 after
            // today.
            listEightDays("eventlist Days", event("Daily", "-182 10:00", "-182 11:00", "repeat = daily"),
                event("Weekly", "-182 10:00", "-182 11:00", "repeat = weekly"),
                event("Counted", "-182 10:00", "-182 11:00", "repeat = daily", "count = 185"));
            assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), comingDays("Daily"));
            assertEquals(Arrays.asList(1, 2), comingDays("Counted"));
            // Weekly falls on today, which comingDays drops, so the row's text is checked instead:
            // it must still read 10:00, not an hour off.
            assertTrue(rows().contains("10:00-11:00 Weekly"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Traces: Fortnight runs -7, +7; OffWeek runs -14, 0, +14; Three runs -7, 0, 7; Two ends at 0;
     * Ended's next instance at +7 is after +6; EveryDay's count of 2 counts instances, not weeks.
     */
    @Test
    public void weeklyOnDaysOfTheWeekWithIntervalCountAndEnd() throws Exception {
        listEightDays("eventlist Weeks",
            event("MonThu", "-21 10:00", "-21 11:00", "repeat = weekly", "days = mon,thu"),
            event("Fortnight", "-7 10:00", "-7 11:00", "repeat = weekly", "interval = 2"),
            event("OffWeek", "-14 10:00", "-14 11:00", "repeat = weekly", "interval = 2"),
            event("Three", "-7 10:00", "-7 11:00", "repeat = weekly", "count = 3"),
            event("Two", "-7 10:00", "-7 11:00", "repeat = weekly", "count = 2"),
            event("Ended", "-7 10:00", "-7 11:00", "repeat = weekly", "until = +6"),
            event("EveryDay", "+1 10:00", "+1 11:00", "repeat = weekly", "days = sun,mon,tue,wed,thu,fri,sat",
                "count = 2"));
        // The weekdays of offsets 1 to 7 depend on the day the test runs, so the expected Mondays
        // and Thursdays are computed.
        List<Integer> mondaysAndThursdays = new ArrayList<Integer>();
        for (int offset = 1; offset <= 7; offset++) {
            int weekday = today(offset).get(Calendar.DAY_OF_WEEK);
            if (weekday == Calendar.MONDAY || weekday == Calendar.THURSDAY) {
                mondaysAndThursdays.add(offset);
            }
        }
        assertEquals(mondaysAndThursdays, comingDays("MonThu"));
        assertEquals(Arrays.asList(7), comingDays("Fortnight"));
        assertEquals(Arrays.asList(), comingDays("OffWeek"));
        assertEquals(Arrays.asList(7), comingDays("Three"));
        assertEquals(Arrays.asList(), comingDays("Two"));
        assertEquals(Arrays.asList(), comingDays("Ended"));
        assertEquals(Arrays.asList(1, 2), comingDays("EveryDay"));
    }

    @Test
    public void monthlyWithIntervalAndCount() throws Exception {
        // Looks for a target day numbered 28 or less, which exists in every month, so no month
        // clamps the day number.
        int offset = 2;
        while (today(offset).get(Calendar.DAY_OF_MONTH) > 28) {
            offset++;
        }
        Calendar start = today(offset);
        // One month before the target, so the target is Monthly's second instance.
        start.add(Calendar.MONTH, -1);
        String first = date(start);
        // The start is now 15 months before the target, so an interval of 5 reaches the target on
        // the third step.
        start.add(Calendar.MONTH, -14);
        Calendar next = today(offset);
        next.add(Calendar.MONTH, 1);
        // Both calendars share a time of day, so the gap is whole days except for a summer-time
        // hour, which the rounding absorbs.
        int nextOffset = (int) Math.round((next.getTimeInMillis() - today(0).getTimeInMillis()) / 86400000.0);
        listEightDays("eventlist Months",
            event("Monthly", first, null, "repeat = monthly"),
            event("Bimonthly", first, null, "repeat = monthly", "interval = 2"),
            event("Twice", first, null, "repeat = monthly", "count = 2"),
            event("Once", first, null, "repeat = monthly", "count = 1"),
            event("Fifth", date(start), null, "repeat = monthly", "interval = 5"),
            event("Ends", first, null, "repeat = monthly", "until = +" + (offset + 1)),
            event("Starts", date(next), null, "repeat = monthly"));
        // Bimonthly's second instance is two months after its first, past the eight days. Once has
        // only its first instance.
        assertEquals(Arrays.asList(offset), comingDays("Monthly"));
        assertEquals(Arrays.asList(), comingDays("Bimonthly"));
        assertEquals(Arrays.asList(offset), comingDays("Twice"));
        assertEquals(Arrays.asList(), comingDays("Once"));
        assertEquals(Arrays.asList(offset), comingDays("Fifth"));
        // Forty days reach nextOffset, since the target lies only a few days out and a month adds
        // at most 31.
        setShowDays("40");
        assertEquals(Arrays.asList(offset, nextOffset), comingDays("Monthly"));
        assertEquals(Arrays.asList(offset), comingDays("Twice"));
        // Ends stops the day after the target, before the next month.
        assertEquals(Arrays.asList(offset), comingDays("Ends"));
        assertEquals(Arrays.asList(nextOffset), comingDays("Starts"));
    }

    @Test
    public void yearlyWithIntervalAndCount() throws Exception {
        // One year before tomorrow.
        Calendar start = today(1);
        start.add(Calendar.YEAR, -1);
        // Requires tomorrow to be in this year and requires the same day number a year back, which
        // a 29 February would break.
        assumeTrue(today(1).get(Calendar.YEAR) == today(0).get(Calendar.YEAR)
            && start.get(Calendar.DAY_OF_MONTH) == today(1).get(Calendar.DAY_OF_MONTH));
        String first = date(start);
        listEightDays("eventlist Years",
            event("Yearly", first, null, "repeat = yearly"),
            event("Biennial", first, null, "repeat = yearly", "interval = 2"),
            event("Once", first, null, "repeat = yearly", "count = 1"));
        // Biennial's next instance is a year after tomorrow, and Once has only last year's.
        assertEquals(Arrays.asList(1), comingDays("Yearly"));
        assertEquals(Arrays.asList(), comingDays("Biennial"));
        assertEquals(Arrays.asList(), comingDays("Once"));
    }

    @Test
    public void yearlyInTheNextYear() throws Exception {
        int newYear = 1;
        // Counts days to the next 1 January.
        while (today(newYear).get(Calendar.DAY_OF_YEAR) != 1) {
            newYear++;
        }
        // Keeps the day count that must be shown below 90.
        assumeTrue(newYear < 90);
        Calendar start = today(newYear);
        start.add(Calendar.YEAR, -2);
        start("eventlist Years", event("NewYear", date(start), null, "repeat = yearly"),
            event("Ended", date(start), null, "repeat = yearly", "until = +0"));
        // newYear + 1 days make 1 January the last day shown.
        setShowDays(String.valueOf(newYear + 1));
        assertEquals(Arrays.asList(newYear), comingDays("NewYear"));
        // Ended stops today, so the instance in the next calendar year is not listed.
        assertEquals(Arrays.asList(), comingDays("Ended"));
    }
}
