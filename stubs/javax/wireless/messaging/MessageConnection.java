package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members this
 * MIDlet uses. What Connector.open("sms://...") returns; the stand-in behind it is
 * org.microemu.cldc.sms.Connection, which records each message instead of sending it.
 */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	/** A new message of the given type, addressed to this connection's address. */
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
