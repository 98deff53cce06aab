/* Stand-in for the phone's organizer (JSR-75 PIM): a calendar event and its field ids. */
package javax.microedition.pim;

public interface Event extends PIMItem {

    int ALARM = 100;
    int END = 102;
    int LOCATION = 103;
    int NOTE = 104;
    int START = 106;
    int SUMMARY = 107;
    int UID = 108;

    RepeatRule getRepeat();
}
