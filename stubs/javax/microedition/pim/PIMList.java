/*
 * Stand-in for JSR-75's PIMList (the phone's PIM API); it is not part of TodayList. A list of
 * the data file named by PIM; see PIM for the format.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public abstract class PIMList {
    final PIM pim;
    final int type;
    final String itemKind;
    final String[] keys;
    final ArrayList items = new ArrayList();
    private final String name;

    PIMList(PIM pim, int type, String itemKind, String[] keys, String name) {
        this.pim = pim;
        this.type = type;
        this.itemKind = itemKind;
        this.keys = keys;
        this.name = name;
    }

    abstract PIMItem newItem();

    public String getName() {
        return name;
    }

    /** Nothing is held open: every change is written to the file at once. */
    public void close() throws PIMException {
    }

    public boolean isSupportedField(int field) {
        return field >= 0 && field < keys.length;
    }

    public Enumeration items() throws PIMException {
        return Collections.enumeration(new ArrayList(items));
    }

    /** The items that hold every value that the given item holds. */
    public Enumeration items(PIMItem matching) throws PIMException {
        ArrayList found = new ArrayList();
        for (Iterator i = items.iterator(); i.hasNext();) {
            PIMItem item = (PIMItem) i.next();
            if (item.values.entrySet().containsAll(matching.values.entrySet())) {
                found.add(item);
            }
        }
        return Collections.enumeration(found);
    }

    void remove(PIMItem item) throws PIMException {
        if (!items.remove(item)) {
            throw new PIMException("The item is not in the list " + name);
        }
        pim.save();
    }
}
