/*
 * Checks that Settings.write followed by read gives back every stored field, and that a stream
 * starting with 14 restores only lastUpdate. It also writes a settings file with a 30-day-old time
 * into the host's file-system root before start, and checks that the MIDlet opens About at once
 * and exits through a registration error.
 */
package todaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

import unnamed.Settings;

/** The settings' stored form, and the trial that they carry. */
public class SettingsTest extends MidletHarness {
    @Test
    public void writeThenReadRestoresEveryStoredField() throws Exception {
        // Changes every public instance field away from its default. Booleans are flipped, ints
        // gain one, longs lose seven, and any other field gets an "x" prefix.
        Settings written = new Settings();
        for (Field field : Settings.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            } else if (field.getType() == boolean.class) {
                field.setBoolean(written, !field.getBoolean(written));
            } else if (field.getType() == int.class) {
                field.setInt(written, field.getInt(written) + 1);
            } else if (field.getType() == long.class) {
                field.setLong(written, field.getLong(written) - 7);
            } else {
                field.set(written, "x" + field.get(written));
            }
        }
        Settings read = new Settings();
        read.read(readable(written));
        for (Field field : Settings.class.getFields()) {
            // These two fields are left out of the comparison.
            boolean platform = field.getName().equals("hasSonyEricssonApi")
                || field.getName().equals("sonyEricssonDevice");
            if (!Modifier.isStatic(field.getModifiers()) && !platform) {
                assertEquals(field.getName(), field.get(written), field.get(read));
            }
        }
    }

    @Test
    public void anotherFormatVersionKeepsOnlyTheRegistration() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This stream starts with 14, not the 15 that the trial test writes, then carries two
        // longs and a boolean. Only the first long is expected back, as lastUpdate.
        out.writeInt(14);
        out.writeLong(1234L);
        out.writeLong(99L);
        out.writeBoolean(true);
        Settings read = new Settings();
        long created = read.createdTime;
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1234L, read.lastUpdate);
        assertEquals(created, read.createdTime);
        assertEquals(false, read.dirty);
    }

    @Test
    public void anExpiredTrialOpensAboutAtStartAndBackExits() throws Exception {
        File root = new File(folder.getRoot(), ".microemulator/filesystem/c");
        root.mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(root, "xconf.dat")));
        out.writeInt(15);
        // A creation time 30 days back, which the About text reports as 0 days left.
        out.writeLong(System.currentTimeMillis() - 30 * TodayList.TWENTY_FOUR_HOURS);
        out.close();
        start("eventlist Work", event("Soon", "+1 09:00", null));
        assertSame(app.aboutForm, current());
        assertTrue(app.aboutText.getText().endsWith("Unregistered version.\nDays left: 0"));
        app.commandAction(app.aboutBackCommand, app.aboutForm);
        assertSame(app.errorAlert, current());
        assertEquals("Registration failed.\nInvalid registration code.\nExiting..", app.errorAlert.getString());
    }

    /**
     * Serialises the settings into memory and reopens the bytes for read.
     */
    private static DataInputStream readable(Settings settings) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        settings.write(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
