package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An outgoing packet: a type and a payload that grows with each write. Navigator sends it framed
 * as short type, int length, payload. The static helpers build action arrays for menu rows and
 * links: {1, command} runs a local command, {0, type, body} sends a request to the server.
 */
public final class Packet {
	/** Packet type, written by Navigator in front of the payload. */
	final short type;

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	public Packet(short type) {
		this.type = type;
	}

	/** A packet from an action's bytes: short type, then the payload. */
	public Packet(byte[] raw) {
		this.type = (short) (((raw[0] & 0xFF) << 8) | (raw[1] & 0xFF));
		bytes.write(raw, 2, raw.length - 2);
	}

	public void write(byte value) {
		writeByte(value);
	}

	public void write(short value) {
		writeShort(value);
	}

	/** Four bytes, big-endian. */
	public void write(int value) {
		writeInt(value);
	}

	public void write(long value) {
		try {
			out.writeLong(value);
		} catch (IOException e) {
		}
	}

	/** A UTF string (two-byte length, modified UTF-8). */
	public void write(String value) {
		writeString(value);
	}

	/** The bytes as they are, without a length. */
	public void write(byte[] value) {
		writeBytes(value);
	}

	public void writeByte(byte value) {
		try {
			out.writeByte(value);
		} catch (IOException e) {
		}
	}

	public void writeShort(short value) {
		try {
			out.writeShort(value);
		} catch (IOException e) {
		}
	}

	public void writeInt(int value) {
		try {
			out.writeInt(value);
		} catch (IOException e) {
		}
	}

	public void writeString(String value) {
		try {
			out.writeUTF(value);
		} catch (IOException e) {
		}
	}

	public void writeBytes(byte[] value) {
		try {
			out.write(value);
		} catch (IOException e) {
		}
	}

	/** The payload written so far, without the type. */
	public byte[] toBytes() {
		return bytes.toByteArray();
	}

	/** A stream that appends to the payload. */
	public DataOutputStream getDataStream() {
		return out;
	}

	/** This packet as a local-command action: {1, type, payload}. */
	public byte[] toCommand() {
		byte[] payload = toBytes();
		byte[] action = new byte[payload.length + 3];
		action[0] = 1;
		action[1] = (byte) (type >> 8);
		action[2] = (byte) type;
		System.arraycopy(payload, 0, action, 3, payload.length);
		return action;
	}

	/** The action that runs local command n: {1, n}. */
	public static byte[] command(short n) {
		return new byte[] { 1, (byte) (n >> 8), (byte) n };
	}

	/** The action that sends packet type with body to the server: {0, type, body}. */
	public static byte[] make(short type, byte[] body) {
		byte[] action = new byte[body.length + 3];
		action[1] = (byte) (type >> 8);
		action[2] = (byte) type;
		System.arraycopy(body, 0, action, 3, body.length);
		return action;
	}
}
