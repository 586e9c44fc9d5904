package unnamed;

import java.util.Vector;

/**
 * One value of a phone-book contact, in the JSR-75 PIM layout: type is the Contact field id
 * (100 address ... 118 URL), kind the PIM data type (1 boolean, 2 date, 3 int, 4 string,
 * 5 string array) and attributes the TEL attribute bits (1 ... 512, 0 for none).
 * <p>
 * Serialised as kind;type;[attributes;]value, the attribute part left out when 0, e.g.
 * "4;105;John Smith" or "4;115;16;+123456". ContactListScreen looks fields up by such prefixes
 * and joins fields with '\n' and contacts with '\r', so a value escapes '\\', ';', '\n' and '\r'
 * with a backslash. A string array is its elements joined by ',' (escaped inside an element).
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

	/**
	 * Parses the serialised form. Missing or unreadable numbers count as 0, so a broken line
	 * gives an empty field instead of an exception.
	 */
	public ContactField(String serialized) {
		Vector parts = split(serialized, ';');
		kind = parseInt(part(parts, 0));
		type = parseInt(part(parts, 1));
		String value = "";

		if (parts.size() == 4) {
			try {
				attributes = Integer.parseInt(part(parts, 2));
				value = part(parts, 3);
			} catch (NumberFormatException e) {
				// not an attribute: an unescaped ';' inside the value
				value = part(parts, 2) + ";" + part(parts, 3);
			}
		} else if (parts.size() == 3) {
			value = part(parts, 2);
		}

		switch (kind) {
			case 1:
				flag = value.equals("true") || value.equals("1");
				break;
			case 2:
				longValue = parseLong(value);
				break;
			case 3:
				intValue = parseInt(value);
				break;
			case 5: {
				Vector elements = split(value, ',');
				addresses = new String[elements.size()];
				for (int i = 0; i < addresses.length; i++) {
					addresses[i] = unescape((String) elements.elementAt(i));
				}
				text = join(addresses);
				break;
			}
			default:
				text = unescape(value);
		}
	}

	/** The serialised form, kind;type;[attributes;]value. */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(kind).append(';').append(type).append(';');

		if (attributes != 0) {
			sb.append(attributes).append(';');
		}

		switch (kind) {
			case 1:
				sb.append(flag ? "true" : "false");
				break;
			case 2:
				sb.append(longValue);
				break;
			case 3:
				sb.append(intValue);
				break;
			case 5:
				if (addresses != null) {
					for (int i = 0; i < addresses.length; i++) {
						if (i > 0) {
							sb.append(',');
						}
						escape(sb, addresses[i], true);
					}
				}
				break;
			default:
				escape(sb, text, false);
		}

		return sb.toString();
	}

	/** The non-empty elements joined by spaces, the text shown for a string array. */
	private static String join(String[] elements) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] != null && elements[i].length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(elements[i]);
			}
		}
		return sb.toString();
	}

	private static void escape(StringBuffer sb, String value, boolean inArray) {
		if (value == null) {
			return;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\\':
				case ';':
					sb.append('\\').append(c);
					break;
				case ',':
					if (inArray) {
						sb.append('\\');
					}
					sb.append(c);
					break;
				default:
					sb.append(c);
			}
		}
	}

	private static String unescape(String value) {
		if (value.indexOf('\\') < 0) {
			return value;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Splits at the separators not preceded by a backslash, keeping the escapes in the parts.
	 * After the type, at most two parts are cut off (attributes and value): a separator in the
	 * rest of an unescaped value stays in the value.
	 */
	private static Vector split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == separator && (separator != ';' || parts.size() < 3)) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	private static String part(Vector parts, int index) {
		return index < parts.size() ? (String) parts.elementAt(index) : "";
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
