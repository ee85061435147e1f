/*
 * Shows one PimRecord as a scrollable text page and passes the user's choice back to the TodayList
 * MIDlet. showEvent stores the record, adds or removes Set Completed, builds the text and hands it
 * to the shared PagedTextCanvas; show then makes that canvas current. commandAction sends Delete,
 * Set Completed and Back to the MIDlet along with the stored record, so each command acts on the
 * record last passed to showEvent. One DateTimeFormatter, built from the settings, formats every
 * date and time and is reset with setTime before each use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import todaylist.TodayList;

public final class EventDetailsScreen implements CommandListener {
    /**
     * Created lazily by their getters; commandAction matches by identity, so a command that was
     * never created never matches.
     */
    private Command setCompletedCommand, backCommand, deleteCommand;
    private PagedTextCanvas canvas;
    /**
     * The last record passed to showEvent; every command acts on it.
     */
    private PimRecord event = null;
    private DateTimeFormatter formatter = null;
    private TodayList todayList = null;

    public EventDetailsScreen(TodayList midlet, Settings settings) {
        todayList = midlet;
        formatter = new DateTimeFormatter(settings);
    }

    /**
     * Built once and reused for every later event; showEvent adds or removes Set Completed to
     * follow each event's type.
     */
    private PagedTextCanvas getCanvas() {
        // When the first call comes from showEvent, event is already set, so the type check below
        // sees the record being shown.
        if (canvas == null) {
            canvas = new PagedTextCanvas(Display.getDisplay(todayList));
            canvas.addCommand(getBackCommand());
            canvas.addCommand(getDeleteCommand());
            // Only tasks (type 0) can be set completed
            if (event != null && event.type == 0)
                canvas.addCommand(getSetCompletedCommand());
            canvas.setCommandListener(this);
        }
        return canvas;
    }

    private Command getDeleteCommand() {
        if (deleteCommand == null)
            deleteCommand = new Command("Delete", Command.HELP, 3);
        return deleteCommand;
    }

    private Command getSetCompletedCommand() {
        if (setCompletedCommand == null)
            setCompletedCommand = new Command("Set Completed", Command.HELP,
                    3);
        return setCompletedCommand;
    }

    private Command getBackCommand() {
        if (backCommand == null)
            backCommand = new Command("Back", Command.BACK, 1);
        return backCommand;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == canvas) {
            if (command == deleteCommand) {
                // This screen leaves the display unchanged after Delete or Set Completed; the
                // MIDlet gets the stored record and decides what comes next.
                todayList.delete(event);
            } else if (command == setCompletedCommand) {
                todayList.taskCompleted(event);
            } else if (command == backCommand) {
                todayList.closeEventDetailsWindow();
            }
        }
    }

    public final void showEvent(PimRecord event) {
        String formatedTime = null;
        String startDateString = null;
        String endDateString = null;
        String endTimeString = null;
        this.event = event;
        // This runs on every call because the canvas is reused; without it, a task shown earlier
        // would leave Set Completed on an appointment's page.
        if (event.type == 0) {
            getCanvas().addCommand(getSetCompletedCommand());
        } else {
            getCanvas().removeCommand(getSetCompletedCommand());
        }

        StringBuffer text = new StringBuffer();
        // Type 1 is an appointment
        if (event.type == 1 && event.timestamp != 0) {
            //Format start date and time
            formatter.setTime(event.timestamp);
            formatedTime = formatter.formatTime();
            startDateString = formatter.formatDate(true);

            //If event has end date set it and the end time
            if (event.endTime != 0 && event.endTime != event.timestamp) {
                formatter.setTime(event.endTime);
                endTimeString = formatter.formatTime();
                endDateString = formatter.formatDate(true);
            }

            text.append("Time: ");
            text.append(formatedTime);

            if (endTimeString != null) {
                text.append('-');
                text.append(endTimeString);
            }
            text.append("\n");

            text.append("Date: ");
            text.append(startDateString);
            // Formatted strings are compared, not timestamps, so a start and end on the same day
            // print a time range but only one date.
            if (endDateString != null
                    && startDateString.compareTo(endDateString) != 0) {
                text.append(" - ");
                text.append(endDateString);
            }
            text.append("\n");
        }

        // title holds the SUMMARY text and must be non-null because length() is called on it.
        // An empty one clears the title.
        if (event.title.length() != 0) {
            text.append("\n");
            text.append("Subject: ");
            text.append(event.title);
            getCanvas().setTitle(event.title);
        } else {
            getCanvas().setTitle(null);
        }

        if (event.location != null) {
            text.append("\n");
            text.append("Location: ");
            text.append(event.location);
        }

        if (event.notes != null) {
            text.append("\n");
            text.append("\n");
            text.append(event.notes);
        }

        //If event is a todo type and has a due date
        if (event.type == 0 && event.timestamp != 0) {
            text.append("\n");
            text.append("\n");
            text.append("Due: ");
            text.append("\n");
            formatter.setTime(event.timestamp);
            text.append(formatter.formatTime());
            text.append(' ');
            text.append(formatter.formatDate(true));
        }

        //If event has an alarm set
        if (event.alarmTime != 0) {
            text.append("\n");
            text.append("\n");
            text.append("Alarm: ");
            text.append("\n");
            formatter.setTime(event.alarmTime);
            text.append(formatter.formatTime());
            text.append(' ');
            text.append(formatter.formatDate(true));
        }

        //Mark repeating events
        if (event.repeating) {
            text.append("\n");
            text.append("\n");
            text.append("Recurrant event");
        }

        //Show the type of list
        if (event.listName != null) {
            text.append("\n");
            text.append("\n");
            text.append("Type: ");
            text.append(event.listName);
        }

        // setText splits the lines again for the current width; the scroll position carries over
        // from the previous event, limited to the new line count.
        getCanvas().setText(text);
    }

    public final void show() {
        Display.getDisplay(todayList).setCurrent(getCanvas());
    }
}
