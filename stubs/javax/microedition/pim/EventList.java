/* Stand-in for the phone's organizer (JSR-75 PIM): the list of calendar events. */
package javax.microedition.pim;

public interface EventList extends PIMList {

    void removeEvent(Event item) throws PIMException;
}
