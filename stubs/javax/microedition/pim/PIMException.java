package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * the error a PIM list operation reports.
 */
public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
