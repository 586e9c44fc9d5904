package javax.microedition.pim;

/**
 * Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * one entry of a PIM list, a set of fields each holding indexed values with attributes.
 */
public interface PIMItem {
	int BINARY = 0;
	int BOOLEAN = 1;
	int DATE = 2;
	int INT = 3;
	int STRING = 4;
	int STRING_ARRAY = 5;
	int ATTR_NONE = 0;

	int[] getFields();

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	long getDate(int field, int index);

	int getInt(int field, int index);

	boolean getBoolean(int field, int index);

	String[] getStringArray(int field, int index);

	void addString(int field, int attributes, String value);

	void addDate(int field, int attributes, long value);

	void addInt(int field, int attributes, int value);

	void addBoolean(int field, int attributes, boolean value);

	void addStringArray(int field, int attributes, String[] value);

	void removeValue(int field, int index);

	void commit() throws PIMException;
}
