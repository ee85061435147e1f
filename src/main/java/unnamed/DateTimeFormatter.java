package unnamed;

import java.util.Calendar;
import java.util.Date;

import todaylist.TodayList;

// Utility for formatting date/time strings based on user settings
public final class DateTimeFormatter {
    /**
     * calendar and date are created once in setTime and reused. Every formatter reads calendar, so
     * setTime must have run first; the constructor does this with 0L.
     */
    private Calendar calendar = null;
    private Date date = null;
    private static final String[] dayNames =
        { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    private static final String[] monthNames =
        { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
          "Aug", "Sep", "Oct", "Nov", "Dec" };
    /**
     * Kept so getWeekNumber can restore the calendar after moving it to January 1.
     */
    private long time = 0L;
    private Settings settings;

    // Create formatter with given settings
    public DateTimeFormatter(Settings settings) {
        this.settings = settings;
        setTime(0L);
    }

    // Set the time the formatter operates on
    public final void setTime(long time) {
        // Only the first call creates the objects; later calls just move the shared calendar and
        // date.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            date = new Date();
        }
        this.time = time;
        date.setTime(time);
        calendar.setTime(date);
    }

    // Format time as string, optionally with AM/PM
    public final String formatTime() {
        boolean am = true;
        StringBuffer sb = new StringBuffer();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Handle 12/24 hour format
        if (settings.twentyFourHour) {
            // 24-hour mode pads the hour and always shows minutes, e.g. 9:05 gives "09:05".
            if (hour < 10) sb.append(0);
        }
        else {
            // 12-hour mapping: 0 gives 12am, 12 gives 12pm, 13 gives 1pm.
            am = hour < 12;
            if (hour > 12) hour -= 12;
            else if (hour == 0) hour = 12;
        }
        sb.append(hour);
        if (settings.twentyFourHour) {
            sb.append(settings.timeSeparator);
            if (minute < 10) sb.append(0);
            sb.append(minute);
        }
        else {
            // Whole hours drop the minutes: 13:00 gives "1pm", 9:05 gives "9:05am".
            if (minute > 0) {
                sb.append(settings.timeSeparator);
                if (minute < 10) sb.append(0);
                sb.append(minute);
            }
            if (am) sb.append("am");
            else sb.append("pm");
        }
        return sb.toString();
    }

    // Get short day name (e.g., "Mon")
    public final String getDayName() {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so minus one indexes dayNames.
        return dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    // Append month to string buffer (numeric or name)
    private void appendMonth(StringBuffer sb, int month) {
        if (settings.numericMonth) {
            // MONTH is zero-based, so March (2) prints as "03"; the name branch indexes monthNames
            // with the zero-based value.
            month++;
            if (month < 10) sb.append(0);
            sb.append(month);
        }
        else sb.append(monthNames[month]);
    }

    // Append year to string buffer (optionally short)
    private void appendYear(StringBuffer sb, int year) {
        // Example: 2007 gives "07" with shortYear and "2007" without.
        if (settings.shortYear) year = year % 100;
        if (year < 10) sb.append(0);
        sb.append(year);
    }

    // Append day to string buffer
    private void appendDay(StringBuffer sb, int day) {
        if (day < 10) sb.append(0);
        sb.append(day);
    }

    // Append day name to string buffer
    private void appendDayName(StringBuffer sb) {
        sb.append(getDayName());
    }

    // Format date according to settings (optionally with day name)
    public final String formatDate(boolean showDayName) {
        StringBuffer sb = new StringBuffer();
        if (showDayName) {
            appendDayName(sb);
            sb.append(' ');
        }

        // Format based on date format setting
        if (settings.dateFormat == 0) { // DD-MM-YY format
            appendDay(sb, calendar.get(Calendar.DAY_OF_MONTH));
            sb.append(settings.dateSeparator);
            appendMonth(sb, calendar.get(Calendar.MONTH));
            if (settings.showYear) {
                sb.append(settings.dateSeparator);
                appendYear(sb, calendar.get(Calendar.YEAR));
            }
        }
        else if (settings.dateFormat == 1) { // MM-DD-YY format
            appendMonth(sb, calendar.get(Calendar.MONTH));
            sb.append(settings.dateSeparator);
            appendDay(sb, calendar.get(Calendar.DAY_OF_MONTH));
            if (settings.showYear) {
                sb.append(settings.dateSeparator);
                appendYear(sb, calendar.get(Calendar.YEAR));
            }
        }
        else if (settings.dateFormat == 2) { // YY-DD-MM format
            // The separator is appended inside this block, so a hidden year leaves no leading
            // separator.
            if (settings.showYear) {
                appendYear(sb, calendar.get(Calendar.YEAR));
                sb.append(settings.dateSeparator);
            }
            appendDay(sb, calendar.get(Calendar.DAY_OF_MONTH));
            sb.append(settings.dateSeparator);
            appendMonth(sb, calendar.get(Calendar.MONTH));
        }
        else if (settings.dateFormat == 3) { // YY-MM-DD format
            if (settings.showYear) {
                appendYear(sb, calendar.get(Calendar.YEAR));
                sb.append(settings.dateSeparator);
            }
            appendMonth(sb, calendar.get(Calendar.MONTH));
            sb.append(settings.dateSeparator);
            appendDay(sb, calendar.get(Calendar.DAY_OF_MONTH));
        }
        return sb.toString();
    }

    // Get ISO-style week number as a string (e.g., "23")
    public final String getWeekNumber() {
        // Week 1 is the week containing the first Thursday of the year
        long ms = calendar.getTime().getTime();
        // This moves the shared calendar. Every return path restores it through setTime(time),
        // which on the recursive path happens in the innermost call.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Converts Sunday=1..Saturday=7 to Monday=1..Sunday=7.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0) day = 7;
        long ms2 = calendar.getTime().getTime();
        // If January 1 is Friday to Sunday, week 1 starts the following Monday; otherwise it
        // starts on the Monday on or before January 1. Example: January 1 on a Saturday (6) puts
        // the start 2 days later, on January 3.
        if (day > 4) ms2 += (8-day) * TodayList.TWENTY_FOUR_HOURS;
        else ms2 -= (day-1) * TodayList.TWENTY_FOUR_HOURS;
        if (ms < ms2) {
            // Date is before week 1, get week from previous years
            int year = calendar.get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year-1);
            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.DATE, 31);
            // The recursive call reads ms from the calendar, now December 31 00:00 of the previous
            // year. The earlier date therefore gets that year's last week number.
            return getWeekNumber();
        }
        else {
            // Example: 10 days after the week 1 start, 864000000 / 604800000 = 1, giving week 2.
            long num = ((ms-ms2) / TodayList.ONE_WEEK) + 1L;
            // A week 53 that ends the year on Monday to Wednesday holds the next year's first
            // Thursday, so it is that year's week 1.
            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.DATE, 31);
            int last = calendar.get(Calendar.DAY_OF_WEEK);
            if (num == 53 && last >= Calendar.MONDAY && last <= Calendar.WEDNESDAY) num = 1;
            setTime(time);
            return String.valueOf(num);
        }
    }
}
