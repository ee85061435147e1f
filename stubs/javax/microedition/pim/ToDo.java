/*
 * Stand-in for JSR-75's ToDo (the phone's PIM API); it is not part of TodayList. Its fields are
 * the data file's keys due, completed (true or false), summary, note and uid.
 */
package javax.microedition.pim;

public final class ToDo extends PIMItem {
    public static final int DUE = 0;
    public static final int COMPLETED = 1;
    public static final int SUMMARY = 2;
    public static final int NOTE = 3;
    public static final int UID = 4;
    static final String[] KEYS = { "due", "completed", "summary", "note", "uid" };

    ToDo(ToDoList list) {
        super(list);
    }
}
