package todaylist;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.EventListCanvas;
import unnamed.Settings;

/** Runs TodayList in MicroEmulator's headless host on PIM data that a test writes. */
public abstract class MidletHarness {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected TodayList app;
    /** Whether the host sets microedition.pim.version, as a phone with JSR-75's PIM does. */
    protected boolean pim = true;
    /** Whether the host serves JSR-75's FileConnection, which names its version when it does. */
    protected boolean fileConnection = true;
    private File data;

    /** Writes the data file (lines of the stand-in's format) and starts the MIDlet in a new host. */
    protected void start(String... lines) throws Exception {
        data = new File(folder.getRoot(), "pim.txt");
        Files.write(data.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty("user.home", folder.getRoot().getPath());
        if (pim) {
            System.setProperty("microedition.pim.version", "1.0");
        } else {
            System.clearProperty("microedition.pim.version");
        }
        System.setProperty("fileconn.dir.private", "file:///c/");
        System.setProperty("pim.file", data.getPath());
        // A new host would otherwise end the last test's MIDlet, which saves into the new store.
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(null);
        List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--rms", "memory",
            "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "todaylist.TodayList"));
        if (!fileConnection) {
            args.removeAll(Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
            System.clearProperty("microedition.io.file.FileConnection.version");
        }
        Headless.main(args.toArray(new String[0]));
        app = (TodayList) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet again in the same host, with the same record stores. */
    protected void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        app = (TodayList) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void stopRefresh() {
        System.setProperty("microedition.pim.version", "1.0");
        if (app != null) {
            app.destroyApp(true);
        }
    }

    static String event(String summary, String start, String end, String... more) {
        return "event\nuid = " + summary + "\nsummary = " + summary + "\nstart = " + start
            + (end == null ? "" : "\nend = " + end) + lines(more);
    }

    static String todo(String summary, String due, String... more) {
        return "todo\nuid = " + summary + "\nsummary = " + summary
            + (due == null ? "" : "\ndue = " + due) + lines(more);
    }

    private static String lines(String... more) {
        return more.length == 0 ? "" : "\n" + String.join("\n", more);
    }

    /** The day header of the day this many days from today, as the list shows it. */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("EEE dd-MMM", Locale.ENGLISH).format(calendar.getTime());
    }

    /** The screen shown, once the host's event thread has shown what was set. */
    protected Displayable current() throws InterruptedException {
        final CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                shown.countDown();
            }
        });
        shown.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(app).getCurrent();
    }

    protected EventListCanvas list() throws Exception {
        return (EventListCanvas) field(app, "todayView");
    }

    protected Settings settings() throws Exception {
        return (Settings) field(app, "settings");
    }

    /** The list's lines: each header on a line of its own, then the item's text. */
    protected List<String> rows() throws Exception {
        List<String> rows = new ArrayList<String>();
        // A reload holds the MIDlet while it fills the list, on the week-ahead thread too.
        synchronized (app) {
            for (Object item : (Object[]) field(list(), "items")) {
                if (field(item, "titleText") != null) {
                    rows.add((String) field(item, "titleText"));
                }
                rows.add((String) field(item, "text"));
            }
        }
        return rows;
    }

    /** The days, counted from today, under whose headers an item with this summary is listed. */
    protected List<Integer> days(String summary) throws Exception {
        List<Integer> days = new ArrayList<Integer>();
        int current = -1;
        for (String row : rows()) {
            for (int offset = 0; offset < 100; offset++) {
                if (row.equals(day(offset)) || row.equals(day(offset) + ":")) {
                    current = offset;
                }
            }
            if (row.endsWith(" " + summary)) {
                days.add(current);
            }
        }
        return days;
    }

    protected void press(int gameAction) throws Exception {
        list().keyPressed(list().getKeyCode(gameAction));
    }

    protected void select(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            press(Canvas.DOWN);
        }
    }

    /** Opens one of Settings' screens: 0 Display, 1 Date/Time, 2 About. */
    protected void openSettings(int entry) throws Exception {
        list().commandAction(list().settingsCommand, list());
        app.settingsList.setSelectedIndex(entry, true);
        app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, app.settingsList);
    }

    /** Saves the open Display Settings form and goes back to the list. */
    protected void saveDisplaySettings() {
        app.commandAction(app.displaySaveCommand, app.displaySettingsForm);
        app.commandAction(app.settingsBackCommand, app.settingsList);
    }

    protected void setShowDays(String days) throws Exception {
        openSettings(0);
        app.showDaysField.setString(days);
        saveDisplaySettings();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call().booleanValue(); i++) {
            Thread.sleep(50);
        }
    }

    protected String pimFile() throws Exception {
        return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
