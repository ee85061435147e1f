/*
 * Stand-in for the phone's JSR-75 PIM entry point; it is not part of TodayList. It keeps the
 * phone's event and to-do lists in a plain text file named by the system property "pim.file",
 * read afresh by every getInstance, and writes every removal and commit back to that file.
 *
 * File format, one entry a line; blank lines and lines starting with '#' are skipped:
 *   eventlist NAME / todolist NAME    opens a list
 *   event / todo                      opens an item in the list opened last
 *   key = value                       a field of the item opened last
 * Dates are "YYYY-MM-DD HH:MM", or "+N HH:MM" / "-N HH:MM" for N days from today; the time may
 * be left out for midnight.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public final class PIM {
    public static final int EVENT_LIST = 1;
    public static final int TODO_LIST = 2;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 2;

    private final String path;
    private final ArrayList lists = new ArrayList();

    private PIM(String path) {
        this.path = path;
        if (path != null && new File(path).exists()) {
            load();
        }
    }

    public static PIM getInstance() {
        return new PIM(System.getProperty("pim.file"));
    }

    public String[] listPIMLists(int listType) {
        ArrayList names = new ArrayList();
        for (Iterator i = lists.iterator(); i.hasNext();) {
            PIMList list = (PIMList) i.next();
            if (list.type == listType) {
                names.add(list.getName());
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    public PIMList openPIMList(int listType, int mode, String name) throws PIMException {
        for (Iterator i = lists.iterator(); i.hasNext();) {
            PIMList list = (PIMList) i.next();
            if (list.type == listType && list.getName().equals(name)) {
                return list;
            }
        }
        throw new PIMException("No such list: " + name);
    }

    private void load() {
        int lineNumber = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            PIMList list = null;
            PIMItem item = null;
            for (String line; (line = in.readLine()) != null;) {
                lineNumber++;
                line = line.trim();
                int equals = line.indexOf('=');
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                } else if (line.startsWith("eventlist ")) {
                    list = new EventList(this, line.substring(10).trim());
                    lists.add(list);
                } else if (line.startsWith("todolist ")) {
                    list = new ToDoList(this, line.substring(9).trim());
                    lists.add(list);
                } else if (list != null && line.equals(list.itemKind)) {
                    item = list.newItem();
                    list.items.add(item);
                } else if (item != null && equals > 0) {
                    item.values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                } else {
                    throw new IOException("cannot read \"" + line + "\"");
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(path + " line " + lineNumber + ": " + e.getMessage());
        }
    }

    void save() throws PIMException {
        if (path == null) {
            throw new PIMException("No data file: the pim.file property is not set");
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
            for (Iterator i = lists.iterator(); i.hasNext();) {
                PIMList list = (PIMList) i.next();
                out.write(list.itemKind + "list " + list.getName() + "\n");
                for (Iterator j = list.items.iterator(); j.hasNext();) {
                    out.write("\n" + list.itemKind + "\n");
                    for (Iterator k = ((PIMItem) j.next()).values.entrySet().iterator(); k.hasNext();) {
                        Map.Entry field = (Map.Entry) k.next();
                        out.write(field.getKey() + " = " + field.getValue() + "\n");
                    }
                }
                out.write("\n");
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
    }

    static long parseDate(String text) {
        String[] parts = text.trim().split("\\s+");
        Calendar calendar = Calendar.getInstance();
        if (parts[0].startsWith("+") || parts[0].startsWith("-")) {
            calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
        } else {
            String[] day = parts[0].split("-");
            calendar.set(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]));
        }
        String[] time = (parts.length > 1 ? parts[1] : "0:0").split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }
}
