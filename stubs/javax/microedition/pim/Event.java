/*
 * Stand-in for JSR-75's Event (the phone's PIM API); it is not part of TodayList. Its fields are
 * the data file's keys start, end, summary, location, note, alarm (seconds before the start) and
 * uid; the keys repeat, interval, count, until, days and except make its RepeatRule.
 */
package javax.microedition.pim;

public final class Event extends PIMItem {
    public static final int START = 0;
    public static final int END = 1;
    public static final int SUMMARY = 2;
    public static final int LOCATION = 3;
    public static final int NOTE = 4;
    public static final int ALARM = 5;
    public static final int UID = 6;
    static final String[] KEYS = { "start", "end", "summary", "location", "note", "alarm", "uid" };

    Event(EventList list) {
        super(list);
    }

    public RepeatRule getRepeat() {
        return values.containsKey("repeat") ? new RepeatRule(values) : null;
    }
}
