/* Stand-in for the phone's organizer (JSR-75 PIM): an item's fields, only the members the app calls. */
package javax.microedition.pim;

public interface PIMItem {

    int ATTR_NONE = 0;

    int countValues(int field);

    String getString(int field, int index);

    int getInt(int field, int index);

    long getDate(int field, int index);

    boolean getBoolean(int field, int index);

    void setBoolean(int field, int index, int attributes, boolean value);

    void addBoolean(int field, int attributes, boolean value);

    void commit() throws PIMException;
}
