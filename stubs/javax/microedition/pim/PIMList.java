/* Stand-in for the phone's organizer (JSR-75 PIM): a list of items, only the members the app calls. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    String getName();

    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
