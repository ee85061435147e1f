package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;

// Holds the application configuration and reads/writes it to data streams.

public final class Settings {
    // Screen size presets
    public static final int[][] sizeTable = 
    {{266, 320, 24, 30},
     {176, 220, 18, 26},
     {128, 160, 14, 18}};

    // Platform names: Nokia, SonyEricsson, SIE, Moto
    private final static String[] platformNames =
    {"Nokia", "SonyEricsson", "SIE", "Motorola"};
    /**
     * 4 means no platform name matched; dirRoots has a fifth row for it.
     */
    private static int platformIndex = 4;

    // Extra root dirs searched for xconf.dat, per platform index
    private static final String[][] dirRoots = 
        {{null, null},
         {"file:///e:/", null},
         {null, null},
         {null, null},
         {null, null}
        };

    // Format version of the stored settings
    private static int formatVersion = 15;

    // Timestamp of last update
    public long lastUpdate = -1L;

    // Creation time, written to xconf.dat when that file is created
    public long createdTime = System.currentTimeMillis();

    public boolean dirty = false;

    // Nice strings
    public final static String[] styleNames =
        { "Plain", "Bold", "Italic" };
    public final static int[] styleIds =
        { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC };
    public final static String[] sizeNames =
        { "Small", "Medium", "Large" };
    public final static int[] fontSizes =
        { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    public final static int[] fontFaces =
        { Font.FACE_SYSTEM };
    
    // Settings, data fields
    public int faceIndex = 0;
    public int sizeIndex = 1;
    public int styleIndex = 0;
    // True if item text is wrapped over several lines
    public boolean wrapText = false;
    public boolean showOverdue = true;
    // Background image: 0=none, 1=default with built-in colors, 2=user defined with native
    // display colors
    public int backgroundType = 1;
    public boolean showPassedEvents = false;
    public int showDays = 2;
    public int nextDayDelay = 0;
    public boolean showWeekNumber = false;
    public int standbyOffset = 0;
    // Day, month, year order. 0=DDMMYY, 1=MMDDYY, 2=YYDDMM, 3=YYMMDD
    public int dateFormat = 0;
    // True if we show years in date
    public boolean showYear = false;
    // True if we show short year
    public boolean shortYear = true;
    // True if we show numeric month digits
    public boolean numericMonth = false;
    // Separator between date parts
    public String dateSeparator = "-";
    // True if time is displayed in 24hr format
    public boolean twentyFourHour = true;
    // Separator between time parts
    public String timeSeparator = ":";
    // Path to JPG image to use as wallpaper
    public String imagePath;
    // If the Today header shows the day name
    public boolean todayShowDay = true;
    // If the Today header shows the date
    public boolean todayShowDate = true;
    // If the Today header shows the time
    public boolean todayShowTime = true;
    // True when the SonyEricsson Java platform property is present
    public boolean hasSonyEricssonApi = false;
    // True whenever the background image must be loaded again because its settings changed
    private boolean backgroundChangePending = true;
    // Name of Java platform, pair with platformNames
    private static String platform = 
            System.getProperty("microedition.platform");
    // True when the platform name matches SonyEricsson
    public boolean sonyEricssonDevice = false;

    // Create an instance with default values
    public Settings() {
        // platformIndex is static, so every construction re-runs detection.
        detectPlatform();
        hasSonyEricssonApi = System.getProperty("com.sonyericsson.java.platform") != null;
        if (platformIndex == 1) sonyEricssonDevice = true;
        // Wallpaper image in the graphics dir, or the file root
        String dir = System.getProperty("fileconn.dir.graphics");
        // Without a graphics dir the path is the file root.
        if (dir == null) imagePath = "file:///";
        else imagePath = dir + "MobyToday.jpg";
    }

    // Search platformNames to see if this is a special platform
    public final static void detectPlatform() {
        // All names are checked, and the last match wins.
        for (int i = 0; i < platformNames.length; i++) {
            if (isPlatform(platformNames[i])) {
                platformIndex = i;
            }
        }
    }

    // Compares given string with loaded platform string
    public final static boolean isPlatform(String name) {
        boolean found = false;
        if (platform != null) {
            // Substring match, so "SonyEricssonK750" matches "SonyEricsson".
            final int i = platform.indexOf(name);
            if (i != -1) found = true;
        }
        return found;
    }

    // Load timestamp from xconf.dat, creating the file if missing
    public final long loadTimestamp() {
        // Stays Long.MAX_VALUE when no root gives a readable file, and also when the file is
        // created on this call.
        long time = Long.MAX_VALUE;
        // Create a root dir list from static and private dirs
        final String[] roots = new String[dirRoots[platformIndex].length + 1];
        // Copy static roots
        for (int i = 0; i < (dirRoots[platformIndex].length); i++) {
            roots[i] = dirRoots[platformIndex][i];
        }
        // Add retrieved root
        roots[roots.length-1] = System.getProperty("fileconn.dir.private");
        if (roots[roots.length-1] == null) {
            roots[roots.length-1] = System.getProperty("fileconn.dir.graphics");
        }
        // Try all dirs
        for (int i = 0; i < roots.length; i++) {
            // Let's assume we fail, so if something goes wrong, we still
            // continue our search
            boolean valid = false;
            FileConnection fc = null;
            DataInputStream dis = null;
            DataOutputStream dos = null;
            try {
                if (roots[i] != null) {
                    // Assumes each root ends with a slash.
                    String configFile = roots[i] + "xconf.dat";
                    // Try reading the file first
                    fc = (FileConnection) Connector.open(configFile, Connector.READ);
                    // File layout: an int version, then a long timestamp.
                    if (fc.exists()) {
                        // Skip directories, we want a file
                        if (!fc.isDirectory()) {
                            // Read timestamp
                            dis = fc.openDataInputStream();
                            // Skip over version
                            dis.readInt();
                            // Read stored timestamp
                            time = dis.readLong();
                            dis.close();
                            valid = true;
                        }
                        // A directory with this name is not valid, so the next root is tried.
                        fc.close();
                    }
                    else {
                        fc.close();
                        // Otherwise create the file
                        fc = (FileConnection) Connector.open(configFile, Connector.READ_WRITE);
                        // The new file stores createdTime, but time is not updated here; the
                        // stored value is returned on a later call.
                        fc.create();
                        // Write current timestamp
                        dos = fc.openDataOutputStream();
                        dos.writeInt(formatVersion);
                        dos.writeLong(createdTime);
                        dos.close();
                        // Hidden and read-only. Later runs only read this file.
                        fc.setHidden(true);
                        // Make it read-only
                        fc.setWritable(false);
                        fc.close();
                        valid = true;
                    }
                }
            }
            catch (Exception ex) {
                // Any failure closes what is open and moves on to the next root.
                try {
                    if (fc != null) fc.close();
                    if (dis != null) dis.close();
                    if (dos != null) dos.close();
                }
                catch (Exception ignored) {
                }
            }
            // Found working root, stop searching
            if (valid) {
                // break out of (i) loop
                break;
            }
        }
        return time;
    }

    // Write config data to dos
    public final void write(DataOutput dos) throws IOException {
        // read must consume exactly this order and these types. Changing the layout needs a new
        // formatVersion.
        dos.writeInt(formatVersion);
        dos.writeLong(lastUpdate);
        dos.writeLong(createdTime);
        dos.writeBoolean(dirty);
        dos.writeInt(faceIndex);
        dos.writeInt(sizeIndex);
        dos.writeInt(styleIndex);
        dos.writeBoolean(wrapText);
        dos.writeInt(showDays);
        dos.writeBoolean(showOverdue);
        dos.writeInt(backgroundType);
        dos.writeBoolean(showPassedEvents);
        dos.writeInt(nextDayDelay);
        dos.writeBoolean(showWeekNumber);
        dos.writeInt(dateFormat);
        dos.writeBoolean(showYear);
        dos.writeBoolean(shortYear);
        dos.writeBoolean(numericMonth);
        dos.writeUTF(dateSeparator);
        dos.writeBoolean(twentyFourHour);
        dos.writeUTF(timeSeparator);
        dos.writeInt(standbyOffset);
        // The constructor always sets imagePath; writeUTF throws on null.
        dos.writeUTF(imagePath);
        dos.writeBoolean(todayShowDay);
        dos.writeBoolean(todayShowDate);
        dos.writeBoolean(todayShowTime);
    }

    // Read config from dis; the rest is only read if the version matches
    public final void read(DataInput dis) throws IOException {
        int version = dis.readInt();
        lastUpdate = dis.readLong();
        // On a version mismatch only the version and lastUpdate are consumed. Every other field
        // keeps its current value.
        if (formatVersion == version) {
            formatVersion = version;
            createdTime = dis.readLong();
            dirty = dis.readBoolean();
            faceIndex = dis.readInt();
            sizeIndex = dis.readInt();
            styleIndex = dis.readInt();
            wrapText = dis.readBoolean();
            showDays = dis.readInt();
            showOverdue = dis.readBoolean();
            backgroundType = dis.readInt();
            showPassedEvents = dis.readBoolean();
            nextDayDelay = dis.readInt();
            showWeekNumber = dis.readBoolean();
            dateFormat = dis.readInt();
            showYear = dis.readBoolean();
            shortYear = dis.readBoolean();
            numericMonth = dis.readBoolean();
            dateSeparator = dis.readUTF();
            twentyFourHour = dis.readBoolean();
            timeSeparator = dis.readUTF();
            standbyOffset = dis.readInt();
            imagePath = dis.readUTF();
            todayShowDay = dis.readBoolean();
            todayShowDate = dis.readBoolean();
            todayShowTime = dis.readBoolean();
        }
    }

    // Mark that the background changed
    public final void backgroundChanged() {
        backgroundChangePending = true;
    }

    // Consume a single pending background change.
    public final boolean consumeBackgroundChange() {
        // One-shot: returns true once per backgroundChanged. It starts true, so the first call
        // returns true.
        if (backgroundChangePending) {
            backgroundChangePending = false;
            return true;
        }
        return false;
    }

    // Returns true if FileConnection API is available
    public final static boolean hasFileConnection() {
        boolean exists = false;
        // The property is present only where the JSR-75 FileConnection API exists.
        if (System.getProperty(
                "microedition.io.file.FileConnection.version") == null) {
            exists = false;
        }
        else exists = true;
        return exists;
    }

    // Returns true if PIM API is available
    public final static boolean hasPim() {
        boolean exists = false;
        // The property is present only where the JSR-75 PIM API exists.
        if (System.getProperty(
                "microedition.pim.version") == null) {
            exists = false;
        }
        else exists = true;
        return exists;
    }
}
