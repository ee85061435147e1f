/*
 * Stand-in for JSR-75's PIMException (the phone's PIM API); it is not part of TodayList.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
        super();
    }

    public PIMException(String message) {
        super(message);
    }
}
