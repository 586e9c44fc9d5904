package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * an open PIM list.
 */
public interface PIMList {
	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	int getFieldDataType(int field);
}
