package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Holds the one connection to the server. Navigator opens it and NetworkClient reads from it;
 * the reader closes it through its ConnectionManager when it stops.
 */
public final class ConnectionManager {
	private static StreamConnection connection;

	public ConnectionManager(NetworkClient client) {
	}

	/** Closes the connection held so far, then opens url. */
	static synchronized StreamConnection open(String url) throws IOException {
		release();
		connection = (StreamConnection) Connector.open(url);
		return connection;
	}

	/** Closes the connection, if one is open. */
	static synchronized void release() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
	}

	public void close() {
		release();
	}
}
