/*
 * Shows the details of one PIM record on a lazily built paged text screen, with back, delete and,
 * for task records, done commands. showEvent stores the record, adjusts the done command, builds
 * the text and title, and fills the screen. show then makes that screen current on the midlet's
 * display. commandAction acts on the record most recently passed to showEvent, so showEvent should
 * run before the screen is shown and before any command is chosen. Commands only forward the
 * record to the TodayList midlet, which handles deletion, completion and closing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import todaylist.TodayList;

/**
 * Controller that manages the event details window.
 */
public final class EventDetailsController implements CommandListener {

    // Commands
    private Command backCommand;
    private Command doneCommand;
    private Command deleteCommand;
    
    private PagedTextCanvas detailsScreen;

    /**
     * Set by showEvent and read by commandAction.
     */
    private PimRecord currentEvent = null;
    
    /**
     * The time formatter.
     */
    private DateTimeFormatter timeFormatter = null;
    
    private TodayList todayList = null;
    

    /**
     * Creates an instance of the controller.
     * @param midlet
     * @param settings
     */
    public EventDetailsController(final TodayList midlet, final Settings settings) {
        todayList = midlet;
        timeFormatter = new DateTimeFormatter(settings);
    }
    
    
    /**
     * Builds the form only once; showEvent adds or removes the done command to follow the kind of
     * each entry.
     */
    private PagedTextCanvas getDetailsScreen() {
        if (detailsScreen == null) {
            // The screen is tied to the midlet's display, which it receives here.
            detailsScreen = new PagedTextCanvas(Display.getDisplay(todayList));
            
            detailsScreen.addCommand(getBackCommand());
            detailsScreen.addCommand(getDeleteCommand());

            // type 0 is a task, which can be marked as done
            if ((currentEvent != null) && (currentEvent.type == 0)) {
                detailsScreen.addCommand(getDoneCommand());
            }
            
            detailsScreen.setCommandListener(this);
        }

        return detailsScreen;
    }

    private Command getDeleteCommand() {
        if (deleteCommand == null) {
            deleteCommand = new Command("Удалить", Command.HELP, 3);
        }
        
        return deleteCommand;
    }

    private Command getDoneCommand() {
        if (doneCommand == null) {
            doneCommand = new Command("Выполнено", Command.HELP, 3);
        }
        
        return doneCommand;
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Назад", Command.BACK, 1);
        }
        
        return backCommand;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Commands from any other displayable are ignored. Before the screen exists detailsScreen
        // is null, so nothing matches.
        if (displayable == detailsScreen) {
            if (command == deleteCommand) {
                todayList.delete(currentEvent);
            } else if (command == doneCommand) {
                todayList.taskCompleted(currentEvent);
            } else if (command == backCommand) {
                todayList.closeEventDetailsWindow();
            }            
        }
    }
    
    

    /**
     * Shows an event description.
     * @param entry
     */
    public final void showEvent(final PimRecord entry) {
        currentEvent = entry;
        // Tasks get the done command and every other type loses it, so a reused screen never keeps
        // a done command from an earlier task.
        if (entry.type == 0) {
            getDetailsScreen().addCommand(getDoneCommand());
        } else {
            getDetailsScreen().removeCommand(getDoneCommand());
        }
        
        StringBuffer text = new StringBuffer();
        
        // type 1 is an event with a duration
        if ((entry.type == 1) && (entry.timestamp != 0)) {

            // The begin strings are taken now, because setTime for the end time replaces the
            // formatter's value.
            timeFormatter.setTime(entry.timestamp);

            String beginTime = timeFormatter.formatTime();
            String beginDate = timeFormatter.formatDate(true);
            
            String endTime = null;
            String endDate = null;
            
            text.append("Длительность: ");
            text.append(beginTime);
            
            
            // The end is shown only when it is set and differs from the start. For example, 09:00
            // to 10:00 on one day gives the begin and end times joined by a dash, while a zero end
            // time shows only the begin time.
            if ((entry.endTime != 0) && (entry.endTime != entry.timestamp)) {
                timeFormatter.setTime(entry.endTime);
                endTime = timeFormatter.formatTime();
                endDate = timeFormatter.formatDate(true);

                text.append('-');
                text.append(endTime);
            }
            
            text.append("\n");

            text.append("Дата: ");
            text.append(beginDate);

            // endDate stays null when no distinct end was formatted.
            if (endDate != null) {
                // A multi-day event shows a date range; a same-day event shows its date once
                // because the two strings are equal.
                if (beginDate.compareTo(endDate) != 0) {
                    text.append(" - ");
                    text.append(endDate);
                }
            }

            text.append("\n");
        } 

        // The title must not be null, since length() is called on it. An empty title clears the
        // screen title as well as leaving out the event line.
        if (entry.title.length() != 0) {
            text.append("\n");
            text.append("Событие: ");
            text.append(entry.title);
            
            getDetailsScreen().setTitle(entry.title);
        } else {
            getDetailsScreen().setTitle(null);
        }

        if (entry.location != null) {
            text.append("\n");
            text.append("Место: ");
            text.append(entry.location);
        }
        
        if (entry.notes != null) {
            text.append("\n");
            text.append("\n");
            text.append(entry.notes);
        }

        // Tasks show their time after the notes, unlike timed events, whose time is shown at the
        // top.
        if (entry.type == 0) {
            
            if (entry.timestamp != 0) {
                text.append("\n");
                text.append("\n");
                text.append("Время: ");
                text.append("\n");
                timeFormatter.setTime(entry.timestamp);
                text.append(timeFormatter.formatTime());
                text.append(' ');
                text.append(timeFormatter.formatDate(true));
            }
        }
        
        // A zero alarm time means there is no reminder.
        if (entry.alarmTime != 0) {
            text.append("\n");
            text.append("\n");
            text.append("Напоминание: ");
            text.append("\n");
            timeFormatter.setTime(entry.alarmTime);
            text.append(timeFormatter.formatTime());
            text.append(' ');
            text.append(timeFormatter.formatDate(true));
        }

        if (entry.repeating) {
            text.append("\n");
            text.append("\n");
            text.append("Повторяющееся событие");
        }
        
        if (entry.listName != null) {
            text.append("\n");
            text.append("\n");
            text.append("Тип: ");
            text.append(entry.listName);
        }
        
        // All sections are joined with blank lines into one buffer, which is handed to the screen
        // in a single call.
        getDetailsScreen().setText(text);
    }

    /**
     * Shows the screen.
     */
    public final void show() {
        // Builds the screen if needed, so calling this before showEvent displays a screen without
        // any event text.
        Display display = Display.getDisplay(todayList);
        display.setCurrent(getDetailsScreen());
    }
}
