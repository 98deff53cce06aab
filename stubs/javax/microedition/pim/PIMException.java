/* Stand-in for the phone's organizer (JSR-75 PIM): the error of an organizer call. */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
