/*
 * Stand-in for JSR-75's PIMItem (the phone's PIM API); it is not part of TodayList. An item of
 * the data file named by PIM, holding one value a field as the file's text.
 */
package javax.microedition.pim;

import java.util.LinkedHashMap;

public abstract class PIMItem {
    final PIMList list;
    final LinkedHashMap values = new LinkedHashMap();

    PIMItem(PIMList list) {
        this.list = list;
    }

    public int countValues(int field) {
        return values.containsKey(list.keys[field]) ? 1 : 0;
    }

    public String getString(int field, int index) {
        return value(field, index);
    }

    public long getDate(int field, int index) {
        return PIM.parseDate(value(field, index));
    }

    public int getInt(int field, int index) {
        return Integer.parseInt(value(field, index));
    }

    public boolean getBoolean(int field, int index) {
        return Boolean.valueOf(value(field, index)).booleanValue();
    }

    public void addString(int field, int attributes, String value) {
        values.put(list.keys[field], value);
    }

    public void addBoolean(int field, int attributes, boolean value) {
        values.put(list.keys[field], String.valueOf(value));
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        value(field, index);
        addBoolean(field, attributes, value);
    }

    public void commit() throws PIMException {
        list.pim.save();
    }

    String value(int field, int index) {
        Object value = values.get(list.keys[field]);
        if (value == null || index != 0) {
            throw new IndexOutOfBoundsException("No value " + index + " of " + list.keys[field]);
        }
        return (String) value;
    }
}
