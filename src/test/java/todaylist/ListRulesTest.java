/*
 * Drives the application through MidletHarness with sample event and to-do lists. Each test
 * compares the shown rows, or the days an item appears on, before and after a display setting is
 * saved. Tests that depend on the current time of day are skipped by assumptions when that time
 * would make the expected rows wrong.
 */
package todaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** What the list holds: order, tasks, the days shown and passed events. */
public class ListRulesTest extends MidletHarness {
    @Test
    public void itemsSortByTimeAndEqualTimesKeepTheirListOrder() throws Exception {
        start("eventlist First", event("Alpha", "+1 09:00", null),
            "eventlist Second", event("Beta", "+1 09:00", null), event("Early", "+1 08:00", null),
            "todolist Tasks", todo("Gamma", "+1 09:00"));
        // Alpha, Beta and Gamma share a time, so their order follows the order in which their
        // lists were given.
        assertEquals(Arrays.asList(day(0), "No upcoming events", day(1) + ":", "08:00 Early",
            "09:00 Alpha", "09:00 Beta", "09:00 Gamma"), rows());
    }

    @Test
    public void overdueAndUndatedTasksFollowTheSettingAndCompletedOnesStayOut() throws Exception {
        start("todolist Tasks", todo("Late", "-1 09:00"), todo("Undated", null),
            todo("Done", "+1 09:00", "completed = true"), todo("Next", "+1 12:00"));
        // Undated joins Late under the overdue heading, since a to-do without a due value counts
        // as overdue. The completed to-do appears nowhere.
        assertEquals(Arrays.asList(day(0), "No upcoming events", day(1) + ":", "12:00 Next",
            "Overdue tasks:", "Late", "Undated"), rows());
        openSettings(0);
        app.displayOptionsGroup.setSelectedIndex(TodayList.OVERDUE_INDEX, false);
        saveDisplaySettings();
        assertEquals(Arrays.asList(day(0), "No upcoming events", day(1) + ":", "12:00 Next"), rows());
    }

    @Test
    public void theNextDayDelayShowsOneDayFewerUntilItsHour() throws Exception {
        // From 23:00 on, a 23-hour delay would no longer hide a day, so the second assertion would
        // fail.
        assumeTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23);
        start("eventlist Work", event("After", "+2 09:00", null));
        setShowDays("3");
        assertEquals(Arrays.asList(2), days("After"));
        openSettings(0);
        app.nextDayDelayField.setString("23");
        saveDisplaySettings();
        assertEquals(Arrays.asList(), days("After"));
        openSettings(0);
        app.nextDayDelayField.setString("24");
        saveDisplaySettings();
        assertEquals("a delay of a day or more is ignored", 23, settings().nextDayDelay);
    }

    @Test
    public void passedEventsOfTodayShowOnlyWhenSet() throws Exception {
        Calendar now = Calendar.getInstance();
        // Needs the clock past 00:01, so that the one-minute event at midnight has already ended.
        assumeTrue(now.get(Calendar.HOUR_OF_DAY) > 0 || now.get(Calendar.MINUTE) > 1);
        start("eventlist Work", event("Woke", "+0 00:00", "+0 00:01"));
        assertEquals(Arrays.asList(), days("Woke"));
        openSettings(0);
        app.displayOptionsGroup.setSelectedIndex(TodayList.SHOW_PASSED_EVENTS_INDEX, true);
        saveDisplaySettings();
        assertEquals(Arrays.asList(0), days("Woke"));
    }
}
