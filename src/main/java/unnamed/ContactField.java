package unnamed;

/**
 * One value of a phone-book contact, in the JSR-75 PIM layout: type is the Contact field id
 * (100 address ... 118 URL), kind the PIM data type (1 boolean, 2 date, 3 int, 4 string,
 * 5 string array) and attributes the TEL attribute bits (1 ... 512, 0 for none).
 * <p>
 * Serialised as kind;type;[attributes;]value, the attribute part left out when 0, e.g.
 * "4;105;John Smith" or "4;115;16;+123456", as ContactListScreen looks fields up. A string array
 * is its elements joined by ','.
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
		if (parts.length > 3) {
			attributes = Integer.parseInt(parts[2]);
		}
		text = parts[parts.length - 1];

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

		if (attributes != 0) {
			sb.append(attributes).append(';');
		}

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
					sb.append(i > 0 ? "," : "").append(addresses[i]);
				}
				break;
			default:
				sb.append(text);
		}

		return sb.toString();
	}
}
