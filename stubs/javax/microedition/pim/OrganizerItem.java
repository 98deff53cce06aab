/*
 * Stand-in for the phone's organizer (JSR-75 PIM): one event or task of the organizer's file, with
 * at most one value a field. commit writes the file back.
 */
package javax.microedition.pim;

import java.util.Hashtable;

final class OrganizerItem implements Event, ToDo {

    final OrganizerList list;
    final boolean event;
    // field id (Integer) -> String, Integer, Long (a time) or Boolean
    final Hashtable values = new Hashtable();
    RepeatRule repeat = null;

    OrganizerItem(OrganizerList list, boolean event) {
        this.list = list;
        this.event = event;
    }

    public int countValues(int field) {
        return values.containsKey(new Integer(field)) ? 1 : 0;
    }

    private Object value(int field, int index) {
        Object value = values.get(new Integer(field));
        if (value == null || index != 0) {
            throw new IndexOutOfBoundsException("No value " + index + " in field " + field);
        }
        return value;
    }

    public String getString(int field, int index) {
        return (String) value(field, index);
    }

    public int getInt(int field, int index) {
        return ((Integer) value(field, index)).intValue();
    }

    public long getDate(int field, int index) {
        return ((Long) value(field, index)).longValue();
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) value(field, index)).booleanValue();
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        value(field, index);
        values.put(new Integer(field), Boolean.valueOf(value));
    }

    public void addBoolean(int field, int attributes, boolean value) {
        values.put(new Integer(field), Boolean.valueOf(value));
    }

    public void commit() throws PIMException {
        list.write();
    }

    public RepeatRule getRepeat() {
        return repeat;
    }
}
