/* Stand-in for the phone's organizer (JSR-75 PIM): a task and its field ids. */
package javax.microedition.pim;

public interface ToDo extends PIMItem {

    int COMPLETED = 101;
    int DUE = 103;
    int NOTE = 104;
    int SUMMARY = 107;
    int UID = 108;
}
