package unnamed;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

public final class PimRecord {
    // Type: 0=To-Do, 1=Event
    public int type = 0;
    /**
     * Stays null when the list lacks UID or the item has no UID value.
     */
    public String uid = null;
    public String title = null;
    public long timestamp = 0L; // Start time or date
    public long endTime = 0L;
    public boolean overdue = false;
    public String notes = null;
    public String location = null;
    public long alarmTime = 0L; // Epoch time
    public boolean repeating = false;
    public PimRecord linked = null;
    public String listName = null;

    // Simple constructor
    public PimRecord(long startTime, long endTime, String title, String uid, String listName) {
        // Makes an event record without touching any PIM list, so notes, location, alarm and
        // repeat keep their defaults.
        type = 1;
        timestamp = startTime;
        this.endTime = endTime;
        this.uid = uid;
        this.title = title;
        this.listName = listName;
    }

    // Create event entry with full details
    public PimRecord(Event event, long startTime, long endTime, EventList list, boolean includeDetails) {
        type = 1;
        listName = list.getName();
        timestamp = startTime;
        this.endTime = endTime;
        if (list.isSupportedField(Event.UID) && event.countValues(Event.UID) > 0) {
            this.uid = event.getString(Event.UID, 0);
        }
        // A supported but empty SUMMARY gives title "". An unsupported field leaves it null.
        if (list.isSupportedField(Event.SUMMARY)) {
            if (event.countValues(Event.SUMMARY) > 0) {
                this.title = event.getString(Event.SUMMARY, 0);
            }
            else this.title = "";
        }
        if (includeDetails) {
            if (list.isSupportedField(Event.NOTE) && event.countValues(Event.NOTE) > 0) {
                this.notes = event.getString(Event.NOTE, 0);
            }
            if (list.isSupportedField(Event.LOCATION) && event.countValues(Event.LOCATION) > 0) {
                this.location = event.getString(Event.LOCATION, 0);
            }
            if (list.isSupportedField(Event.ALARM) && event.countValues(Event.ALARM) > 0) {
                // ALARM holds seconds before the start. For example, a start of 10,000,000 ms with
                // ALARM 300 gives an alarmTime of 9,700,000.
                this.alarmTime = timestamp - event.getInt(Event.ALARM, 0) * 1000;
            }
            // True whenever the event returns any repeat rule, whatever its contents.
            this.repeating = event.getRepeat() != null;
        }
    }

    // Create to-do entry with specified due date
    public PimRecord(ToDo todo, long dueTime, boolean isOverdue, ToDoList list, boolean includeDetails) {
        // The caller supplies both the due time and the overdue flag; the clock is not checked
        // here.
        load(todo, dueTime, isOverdue, list, includeDetails);
    }

    // Create to-do entry with automatically calculated details
    public PimRecord(ToDo todo, ToDoList list, boolean includeDetails) {
        long dueTime = 0L;
        if (list.isSupportedField(ToDo.DUE) && todo.countValues(ToDo.DUE) > 0) {
            dueTime = todo.getDate(ToDo.DUE, 0);
        }
        // With no DUE value, dueTime stays 0, so the current time is later and the to-do counts as
        // overdue.
        boolean isOverdue = System.currentTimeMillis() > dueTime;
        load(todo, dueTime, isOverdue, list, includeDetails);
    }

    // Load data from a ToDo to-do item
    private void load(ToDo todo, long dueTime, boolean overdue,
            ToDoList list, boolean includeDetails) {
        // Marks the record as a to-do whichever constructor called load.
        type = 0;
        timestamp = dueTime;
        this.overdue = overdue;
        if (list.isSupportedField(ToDo.UID) && todo.countValues(ToDo.UID) > 0) {
            uid = todo.getString(ToDo.UID, 0);
        }
        if (list.isSupportedField(ToDo.SUMMARY)) {
            if (todo.countValues(ToDo.SUMMARY) > 0) {
                title = todo.getString(ToDo.SUMMARY, 0);
            }
            else title = "";
        }
        // Only NOTE is read for to-dos, so location, alarmTime and repeating keep their defaults.
        if (includeDetails) {
            if (list.isSupportedField(ToDo.NOTE) && todo.countValues(ToDo.NOTE) > 0) {
                notes = todo.getString(ToDo.NOTE, 0);
            }
        }
        listName = list.getName();
    }
}
