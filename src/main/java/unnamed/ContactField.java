package unnamed;

/**
 * One value of a phone-book contact, in the JSR-75 PIM layout: type is the Contact field id
 * (100 address ... 118 URL), kind the PIM data type (1 boolean, 2 date, 3 int, 4 string,
 * 5 string array) and attributes the TEL attribute bits (1 ... 512, 0 for none).
 * <p>
 * Serialised as kind;type;[attributes;]value, the attribute part left out when 0, e.g.
 * "4;105;John Smith" or "4;115;16;+123456", as ContactListScreen looks fields up. A value may hold
 * ';'; one that starts with a number and ';' gets the attribute part even when 0, so that it is
 * not read as the attributes. A string array is its elements joined by ',', a null element as "".
 */
public final class ContactField {
	public int type;
	public int kind;
	public String text;
	public long longValue;
	public int intValue;
	public boolean flag;
	public String[] addresses;
	public int attributes;

	public ContactField(int kind, int type, int attributes) {
		this.kind = kind;
		this.type = type;
		this.attributes = attributes;
	}

	/** Parses the serialised form. */
	public ContactField(String serialized) {
		String[] parts = Borders.split(serialized, ";");
		kind = Integer.parseInt(parts[0]);
		type = Integer.parseInt(parts[1]);
		text = serialized.substring(parts[0].length() + parts[1].length() + 2);
		int found = attributesOf(text);
		if (found >= 0) {
			attributes = found;
			text = text.substring(text.indexOf(';') + 1);
		}

		switch (kind) {
			case 1:
				flag = text.equals("true");
				break;
			case 2:
				longValue = Long.parseLong(text);
				break;
			case 3:
				intValue = Integer.parseInt(text);
				break;
			case 5:
				addresses = Borders.split(text, ",");
		}
	}

	/** The serialised form, kind;type;[attributes;]value. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(kind).append(';').append(type).append(';');
		int start = sb.length();

		switch (kind) {
			case 1:
				sb.append(flag);
				break;
			case 2:
				sb.append(longValue);
				break;
			case 3:
				sb.append(intValue);
				break;
			case 5:
				for (int i = 0; i < addresses.length; i++) {
					sb.append(i > 0 ? "," : "").append(addresses[i] == null ? "" : addresses[i]);
				}
				break;
			default:
				sb.append(text);
		}

		if (attributes != 0 || attributesOf(sb.toString().substring(start)) >= 0) {
			sb.insert(start, attributes + ";");
		}
		return sb.toString();
	}

	/** The number before the value's first ';', or -1 when there is none. */
	private static int attributesOf(String value) {
		int end = value.indexOf(';');

		try {
			return (end < 0) ? -1 : Integer.parseInt(value.substring(0, end));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
