package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Part of the stand-in chat server: builds a big-endian byte payload the way the client's
 * DataInputStream reads it (UTF = writeUTF, "blob" = int length + bytes), with short helpers for
 * the tagged page stream (a tag byte followed by its value).
 */
final class Out {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream data = new DataOutputStream(bytes);

	Out b(int v) {
		try { data.writeByte(v); } catch (IOException e) { throw new IllegalStateException(e); }
		return this;
	}

	Out bool(boolean v) {
		return b(v ? 1 : 0);
	}

	Out s(int v) {
		try { data.writeShort(v); } catch (IOException e) { throw new IllegalStateException(e); }
		return this;
	}

	Out i(int v) {
		try { data.writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); }
		return this;
	}

	Out l(long v) {
		try { data.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); }
		return this;
	}

	Out u(String v) {
		try { data.writeUTF(v == null ? "" : v); } catch (IOException e) { throw new IllegalStateException(e); }
		return this;
	}

	Out raw(byte[] v) {
		bytes.write(v, 0, v.length);
		return this;
	}

	/** int length + bytes; null or empty writes length 0 ("none" for the client). */
	Out blob(byte[] v) {
		if (v == null) {
			return i(0);
		}
		return i(v.length).raw(v);
	}

	Out tb(int tag, int v) {
		return b(tag).b(v);
	}

	Out ts(int tag, int v) {
		return b(tag).s(v);
	}

	Out ti(int tag, int v) {
		return b(tag).i(v);
	}

	Out tu(int tag, String v) {
		return b(tag).u(v);
	}

	Out tblob(int tag, byte[] v) {
		return b(tag).blob(v);
	}

	byte[] done() {
		return bytes.toByteArray();
	}
}
