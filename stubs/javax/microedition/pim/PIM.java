/*
 * Stand-in for the phone's organizer (JSR-75 PIM), which no package serves: only the members that
 * the app calls. Each openPIMList reads the organizer's text file, named by the system property
 * "pim.file" (see OrganizerList); without the property the organizer is empty.
 */
package javax.microedition.pim;

public class PIM {

    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;

    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    // the mode is not enforced by the stand-in
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != EVENT_LIST && pimListType != TODO_LIST) {
            throw new PIMException("No such list: " + pimListType);
        }
        return new OrganizerList(pimListType == EVENT_LIST, System.getProperty("pim.file"));
    }
}
