/*
 * Drives the MIDlet as a user would. Each test starts it on written PIM data, presses keys on the
 * list canvas and fires commands at the app's forms and alerts. It then checks the screen shown,
 * the list's rows and the data file afterwards. Some tests turn off the host's PIM or file access
 * before start, to cover the error and warning paths. Settings written at exit or at a restart are
 * read back from the MIDlet's own properties file.
 */
package todaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.EventListCanvas;
import unnamed.PagedTextCanvas;
import unnamed.Settings;

/** One test a job, through the MIDlet's own screens and commands. */
public class TodayListTest extends MidletHarness {
    /**
     * Every upcoming item is tomorrow, and Bills is two days overdue. The alarm of 900 seconds
     * before a 09:00 start shows as 08:45.
     */
    private static final String[] DATA = {
        "eventlist Work", event("Review", "+1 09:00", "+1 10:00", "location = Room 4", "note = Slides",
            "alarm = 900"),
        "eventlist Home", event("Run", "+1 07:00", "+1 07:30"),
        "todolist Tasks", todo("Shop", "+1 12:00"), todo("Bills", "-2 17:00")
    };

    @Test
    public void startListsTheComingDaysFromEveryListInTimeOrder() throws Exception {
        start(DATA);
        assertSame(list(), current());
        // Today holds nothing, so a placeholder row follows its header. Tomorrow's items from both
        // event lists and the task list are merged in time order, and the overdue task follows
        // under its own header.
        assertEquals(Arrays.asList(day(0), "No upcoming events", day(1) + ":", "07:00-07:30 Run",
            "09:00-10:00 Review", "12:00 Shop", "Overdue tasks:", "Bills"), rows());
    }

    @Test
    public void upAndDownMoveTheSelectionAndStandByLeavesBrowsing() throws Exception {
        start(DATA);
        // The items are the placeholder, Run, Review, Shop and Bills. Two presses of Down from the
        // start select Review at index 2.
        select(2);
        assertTrue(app.browsingMode);
        assertEquals(2, field(list(), "selectedIndex"));
        press(Canvas.UP);
        press(Canvas.UP);
        // Two presses of Up from 2 stop at Run, because index 0 holds only the placeholder.
        assertEquals("the placeholder is never selected", 1, field(list(), "selectedIndex"));
        list().commandAction(list().standByCommand, list());
        assertFalse(app.browsingMode);
        assertEquals(-1, field(list(), "selectedIndex"));
    }

    @Test
    public void fireShowsTheDetailsAndBackReturns() throws Exception {
        start(DATA);
        select(2);
        press(Canvas.FIRE);
        String text = field(current(), "text").toString();
        // The alarm line is 09:00 minus 900 seconds.
        assertEquals("Time: 09:00-10:00\nDate: " + day(1) + "\n\nSubject: Review\nLocation: Room 4"
            + "\n\nSlides\n\nAlarm: \n08:45 " + day(1) + "\n\nType: Work", text);
        back();
        assertSame(list(), current());
        // From Review, one press of Down selects Shop, a task, whose details carry Set Completed.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals("\nSubject: Shop\n\nDue: \n12:00 " + day(1) + "\n\nType: Tasks",
            field(current(), "text").toString());
        assertTrue(offersSetCompleted());
        PagedTextCanvas canvas = (PagedTextCanvas) current();
        // Nine one-character lines must count as nine, not be merged.
        canvas.setText(new StringBuffer("1\n2\n3\n4\n5\n6\n7\n8\n9"));
        assertEquals("every short line is kept", 9, field(canvas, "lineCount"));
        back();
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertFalse(offersSetCompleted());
        // A resumed MIDlet shows the list and keeps its details screen for the next item.
        app.pauseApp();
        app.startApp();
        // After the resume, three presses of Down select Shop.
        select(3);
        press(Canvas.FIRE);
        assertTrue("a task after an event", offersSetCompleted());
        app.pauseApp();
        app.startApp();
        select(2);
        press(Canvas.FIRE);
        assertFalse("an event after a task", offersSetCompleted());
    }

    private boolean offersSetCompleted() throws Exception {
        // The host's Displayable keeps its commands behind a non-public getCommands that returns a
        // Vector, so reflection is needed to read the labels.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(current())) {
            if (((Command) command).getLabel().equals("Set Completed")) {
                return true;
            }
        }
        return false;
    }

    private void back() throws Exception {
        // Fires the details window's own Back command at it, as pressing Back would.
        Object details = field(app, "detailsWindow");
        ((CommandListener) details).commandAction((Command) field(details, "backCommand"), current());
    }

    @Test
    public void deleteRemovesTheItemOnOkAndKeepsItOnCancel() throws Exception {
        start(DATA);
        select(2);
        list().commandAction(list().deleteCommand, list());
        // Delete asks first, naming the item's summary.
        assertEquals("Delete: Review", app.confirmAlert.getString());
        app.commandAction(app.confirmCancelCommand, app.confirmAlert);
        assertTrue(rows().contains("09:00-10:00 Review"));
        list().commandAction(list().deleteCommand, list());
        app.commandAction(app.confirmOkCommand, app.confirmAlert);
        assertFalse(rows().contains("09:00-10:00 Review"));
        // OK also removes the event from the PIM data file, and other events stay.
        assertFalse(pimFile().contains("Review"));
        assertTrue(pimFile().contains("Run"));
    }

    @Test
    public void setCompletedMarksATaskAndRefusesAnEvent() throws Exception {
        start(DATA);
        select(3);
        list().commandAction(list().setCompletedCommand, list());
        assertEquals("Set Completed: Shop", app.confirmAlert.getString());
        app.commandAction(app.confirmOkCommand, app.confirmAlert);
        assertFalse(rows().contains("12:00 Shop"));
        // The task stays in the file with completed = true added after its due line, but the list
        // stops showing it.
        assertTrue(pimFile().contains("summary = Shop\ndue = +1 12:00\ncompleted = true"));
        // Then an event is selected, and completing it is refused with an error alert.
        select(1);
        list().commandAction(list().setCompletedCommand, list());
        app.commandAction(app.confirmOkCommand, app.confirmAlert);
        assertSame(app.errorAlert, current());
        assertEquals("Item is not of Task type", app.errorAlert.getString());
    }

    @Test
    public void weekAheadListsEightDaysAndBackReturnsToTheSetDays() throws Exception {
        start("eventlist Work", event("Soon", "+1 09:00", null), event("Week", "+7 09:00", null),
            event("Later", "+8 09:00", null));
        final EventListCanvas list = list();
        list.commandAction(list.weekAheadCommand, list);
        // The week-ahead list is filled on another thread. waitFor polls every 50 ms for up to 5 s
        // until Week, at +7, appears.
        waitFor(() -> days("Week").size() > 0);
        assertEquals(Arrays.asList(1, 7), Arrays.asList(days("Soon").get(0), days("Week").get(0)));
        // Eight days cover offsets 0 to 7, so +8 is left out.
        assertTrue(days("Later").isEmpty());
        list.commandAction(list.backCommand, list);
        // Back returns to the set day count, which by default reaches only tomorrow and so drops
        // +7.
        waitFor(() -> days("Week").isEmpty());
        assertEquals(Arrays.asList(1), days("Soon"));
        assertTrue(days("Week").isEmpty());
    }

    @Test
    public void displaySettingsChangeTheListAndAreReadAtTheNextStart() throws Exception {
        start("eventlist Work", event("Soon", "+1 09:00", null), event("After", "+2 09:00", null));
        // The default day count hides +2, as in the week-ahead test.
        assertTrue(days("After").isEmpty());
        openSettings(0);
        app.showDaysField.setString("3");
        app.fontSizeGroup.setSelectedIndex(2, true);
        saveDisplaySettings();
        assertEquals(Arrays.asList(2), days("After"));
        // Item 0 is today's placeholder, so item 1 is Soon, drawn in the large font picked at
        // index 2.
        Font font = (Font) field(((Object[]) field(list(), "items"))[1], "font");
        assertEquals(Arrays.asList(Font.SIZE_LARGE, Font.STYLE_PLAIN), Arrays.asList(font.getSize(), font.getStyle()));
        // The restart reuses the host's in-memory record stores, so the saved day count of 3 is
        // read back.
        restart();
        assertEquals(3, settings().showDays);
        assertEquals(Arrays.asList(2), days("After"));
        setShowDays("");
        assertEquals("an empty day count leaves the old one", 3, settings().showDays);
    }

    @Test
    public void dateTimeSettingsChangeTheDatesShown() throws Exception {
        start("eventlist Work", event("Soon", "+1 09:00", null));
        openSettings(1);
        app.dateFormatGroup.setSelectedIndex(3, true);
        app.dateSeparatorField.setString("/");
        app.commandAction(app.dateTimeSaveCommand, app.dateTimeForm);
        app.commandAction(app.settingsBackCommand, app.settingsList);
        // day(1) reads like "Tue 05-Mar", which splits to Tue, 05 and Mar. Format 3 with a "/"
        // separator expects "Tue Mar/05:".
        String[] dayAndDate = day(1).split("[ -]");
        assertTrue(rows().contains(dayAndDate[0] + " " + dayAndDate[2] + "/" + dayAndDate[1] + ":"));
    }

    @Test
    public void aboutShowsNameVersionAndDaysLeftAndRefusesACode() throws Exception {
        start("eventlist Work");
        openSettings(2);
        // A new trial starts with 20 days left.
        assertEquals("TodayList\nVersion: 1.0.0\nTodayList developers\nhttps://example.com/todaylist"
            + "\nUnregistered version.\nDays left: 20", app.aboutText.getText());
        app.registrationField.setString("1234567890");
        app.commandAction(app.aboutOkCommand, app.aboutForm);
        assertSame(app.errorAlert, current());
        assertEquals("Registration failed.\nInvalid registration code.\nExiting..", app.errorAlert.getString());
        // A refused code leaves lastUpdate at -1.
        assertEquals(-1L, settings().lastUpdate);
    }

    @Test
    public void aMissingBackgroundImageShowsTheErrorAndFallsBackToNone() throws Exception {
        start("eventlist Work");
        openSettings(0);
        // Entry 2 selects a background image read from the path field.
        app.backgroundGroup.setSelectedIndex(2, true);
        app.backgroundPathField.setString("file:///c/missing.jpg");
        saveDisplaySettings();
        assertSame(app.errorAlert, current());
        assertTrue(app.errorAlert.getString().startsWith("Error reading image file."));
        // The failed image is not kept, and the stored background type falls back to 0.
        assertEquals(0, storedSettings().backgroundType);
        new File(folder.getRoot(), ".microemulator/filesystem/c/pictures").mkdirs();
        openSettings(0);
        app.backgroundGroup.setSelectedIndex(2, true);
        app.backgroundPathField.setString("file:///c/pictures/");
        saveDisplaySettings();
        assertSame("a folder gives no background and no error", list(), current());
    }

    @Test
    public void exitSavesTheSettings() throws Exception {
        start("eventlist Work");
        // Set on the live object without the form, so only the exit's save can put 5 into the
        // stored file.
        settings().showDays = 5;
        list().commandAction(list().exitCommand, list());
        assertEquals(5, storedSettings().showDays);
    }

    @Test
    public void withoutThePimTheErrorStaysAndItsOkExits() throws Exception {
        // start clears the PIM version property, as on a phone without JSR-75's PIM.
        pim = false;
        start(DATA);
        assertSame(app.errorAlert, current());
        assertEquals("This device does not support the Java JSR-75 PIM package to access the calendar."
            + " Exiting..", app.errorAlert.getString());
        // The MIDlet stops before reading any list, so its list canvas is never made.
        assertNull("the list is not read", list());
        app.commandAction(app.errorOkCommand, app.errorAlert);
        assertNull("the host ended the MIDlet", MIDletBridge.getMIDletContext(app));
        // The exit still saves, so the stored count equals a new Settings object's default.
        assertEquals("the exit saved the settings", new Settings().showDays, storedSettings().showDays);
    }

    @Test
    public void withoutFileAccessTheWarningShowsOverTheListAndItsOkKeepsTheList() throws Exception {
        // start drops the file-system implementation and its version property.
        fileConnection = false;
        start(DATA);
        assertSame(app.errorAlert, current());
        assertEquals("This device does not support the Java JSR-75 File Access package. You will not be able"
            + " to load your own background pictures.", app.errorAlert.getString());
        app.commandAction(app.errorOkCommand, app.errorAlert);
        assertSame(list(), current());
        // The warning only covers the list, which was already filled from the PIM data.
        assertTrue(rows().contains("07:00-07:30 Run"));
    }

    private static Settings storedSettings() throws Exception {
        Settings stored = new Settings();
        // Reads the file that the MIDlet itself saves its settings to, through the MIDlet's own
        // reader.
        stored.read(TodayList.openDataInput(TodayList.PROPERTIES_FILE));
        return stored;
    }
}
