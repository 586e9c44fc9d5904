package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * The connection to the server and the thread that sends packets over it. Packets are queued by
 * send and written in order, each framed as short type, int length, payload (the same framing
 * the server uses towards NetworkClient). The connection is opened when the thread starts and
 * opened again by the next send after it failed or was closed; each new connection raises
 * Keys.connectionId and hands its input stream to NetworkClient.
 */
public final class Navigator implements Runnable {
	/** Cleared at shutdown to stop the thread. */
	public static volatile boolean running = true;
	/** A connection is open (the logo in the top bar). */
	public static volatile boolean connected;
	/** The connection broke; NetworkClient stops reading until a new one is open. */
	public static volatile boolean failed;
	/** Guards connected, failed and Keys.connectionId between the reader and this thread. */
	public static final Object sendLock = new Object();
	/** A packet is being written; sendProgress() tells how far. */
	public static volatile boolean sending;
	/** Cleared when the user cancels the wait. */
	public static volatile boolean active;

	private static final Vector queue = new Vector();
	private static DataOutputStream output;
	private static int sentBytes;
	private static int totalBytes;

	/** Starts the thread, which opens the connection and then sends what is queued. */
	public Navigator() {
		new Thread(this).start();
	}

	/** Queues a packet for the server. */
	public static void send(Packet packet) {
		synchronized (queue) {
			queue.addElement(packet);
			queue.notify();
		}
	}

	/** Queues a packet given as short type, then payload. */
	public static void send(byte[] raw) {
		send(new Packet(raw));
	}

	/**
	 * Sends a page timer's action. The packet was built from the whole action, so it still
	 * starts with the target byte 0; NetworkClient.onPacket strips it as for any other action.
	 */
	public static void navigate(Packet request) {
		byte[] payload = request.toBytes();
		byte[] action = new byte[payload.length + 2];
		action[0] = (byte) (request.type >> 8);
		action[1] = (byte) request.type;
		System.arraycopy(payload, 0, action, 2, payload.length);
		NetworkClient.onPacket(action);
	}

	/** Sends the timer action of page, which starts with the target byte 0. */
	public static void openPage(Page page) {
		NetworkClient.onPacket(page.timerAction);
	}

	/** How much of the packet being written has gone out, 0..100. */
	public static int sendProgress() {
		int total = totalBytes;
		return total > 0 ? (int) ((long) sentBytes * 100 / total) : 0;
	}

	/** The last int of the login packet 77: this installation's id. */
	public static int getSessionId() {
		return Keys.installId;
	}

	public final void run() {
		try {
			connect();
		} catch (IOException e) {
			fail(e);
		}

		while (running) {
			Packet packet = null;
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						queue.wait(1000L);
					} catch (InterruptedException e) {
					}
				}
				if (!queue.isEmpty()) {
					packet = (Packet) queue.elementAt(0);
					queue.removeElementAt(0);
				}
			}

			if (packet != null && running) {
				try {
					if (failed || !connected || output == null) {
						connect();
					}
					write(packet);
				} catch (IOException e) {
					fail(e);
				}
			}
		}

		closeOutput();
		ConnectionManager.release();
	}

	/** Opens Keys.host and hands its input to NetworkClient. */
	private static void connect() throws IOException {
		closeOutput();
		StreamConnection connection = ConnectionManager.open(Keys.host);
		DataOutputStream out = connection.openDataOutputStream();
		DataInputStream in = new DataInputStream(connection.openInputStream());
		synchronized (sendLock) {
			Keys.connectionId++;
			output = out;
			NetworkClient.inputStream = in;
			connected = true;
			failed = false;
		}
	}

	/** Writes one frame: short type, int length, payload. */
	private static void write(Packet packet) throws IOException {
		byte[] payload = packet.toBytes();
		System.out.println("<< " + packet.type);
		sentBytes = 0;
		totalBytes = payload.length;
		sending = true;
		try {
			output.writeShort(packet.type);
			output.writeInt(payload.length);
			while (sentBytes < payload.length) {
				int chunk = Math.min(1024, payload.length - sentBytes);
				output.write(payload, sentBytes, chunk);
				sentBytes += chunk;
				Menu.dirty = true;
			}
			output.flush();
		} finally {
			sending = false;
			totalBytes = 0;
		}
	}

	/** Marks the connection broken and closes it; the next send opens a new one. */
	private static void fail(IOException e) {
		e.printStackTrace();
		synchronized (sendLock) {
			failed = true;
			connected = false;
		}
		closeOutput();
		ConnectionManager.release();
		Menu.reset();
	}

	private static void closeOutput() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
			output = null;
		}
	}
}
