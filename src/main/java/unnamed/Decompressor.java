package unnamed;

/**
 * Unpacks the payload of a packet from the server. The server sends payloads as they are, so
 * the bytes are returned unchanged.
 */
public final class Decompressor {
	private Decompressor() {
	}

	public static byte[] decompress(byte[] data) {
		return data;
	}
}
