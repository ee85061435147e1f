/*
 * Stand-in for JSR-75's RepeatRule (the phone's PIM API); it is not part of TodayList. It reads an
 * event's keys in the data file: repeat (daily, weekly, monthly or yearly), interval, count,
 * until (a date), days (sun,mon,... for weekly) and except (dates, separated by commas).
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * Reads the rule straight from the event's own map of data-file text, so only frequency, interval,
 * count, end and day-in-week can ever hold a value, unlike JSR-75, where month, week-in-month,
 * day-in-month and day-in-year can be set too.
 */
public final class RepeatRule {
    public static final int FREQUENCY = 0;
    public static final int INTERVAL = 1;
    public static final int COUNT = 2;
    public static final int END = 3;
    public static final int DAY_IN_WEEK = 4;
    public static final int MONTH_IN_YEAR = 5;
    public static final int WEEK_IN_MONTH = 6;
    public static final int DAY_IN_MONTH = 7;
    public static final int DAY_IN_YEAR = 8;

    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;
    public static final int YEARLY = 4;

    public static final int SUNDAY = 0x10000;
    public static final int MONDAY = 0x8000;
    public static final int TUESDAY = 0x4000;
    public static final int WEDNESDAY = 0x2000;
    public static final int THURSDAY = 0x1000;
    public static final int FRIDAY = 0x800;
    public static final int SATURDAY = 0x400;

    /** The data file's keys, indexed by field. */
    private static final String[] KEYS = { "repeat", "interval", "count", "until", "days" };
    private static final String[] FREQUENCIES = { "daily", "weekly", "monthly", "yearly" };
    private static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

    final Map values;

    RepeatRule(Map values) {
        this.values = values;
    }

    public int[] getFields() {
        int[] fields = new int[KEYS.length];
        int count = 0;
        for (int field = 0; field < KEYS.length; field++) {
            if (values.containsKey(KEYS[field])) {
                fields[count++] = field;
            }
        }
        int[] result = new int[count];
        System.arraycopy(fields, 0, result, 0, count);
        return result;
    }

    public int getInt(int field) {
        String value = value(field).toLowerCase();
        if (field == FREQUENCY) {
            return DAILY + indexOf(FREQUENCIES, value);
        } else if (field == DAY_IN_WEEK) {
            int mask = 0;
            String[] days = value.split("\\s*,\\s*");
            for (int i = 0; i < days.length; i++) {
                mask |= SUNDAY >> indexOf(DAYS, days[i]);
            }
            return mask;
        }
        return Integer.parseInt(value);
    }

    public long getDate(int field) {
        return PIM.parseDate(value(field));
    }

    public Enumeration getExceptDates() {
        ArrayList dates = new ArrayList();
        if (values.containsKey("except")) {
            String[] texts = ((String) values.get("except")).split(",");
            for (int i = 0; i < texts.length; i++) {
                dates.add(new Date(PIM.parseDate(texts[i])));
            }
        }
        return Collections.enumeration(dates);
    }

    private String value(int field) {
        // A valid field with no value throws IllegalArgumentException in this stub, unlike JSR-75,
        // which throws FieldEmptyException.
        if (field >= KEYS.length || !values.containsKey(KEYS[field])) {
            throw new IllegalArgumentException("The repeat rule holds no " + field);
        }
        return ((String) values.get(KEYS[field])).trim();
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown repeat value: " + name);
    }
}
