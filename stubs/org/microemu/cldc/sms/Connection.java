package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS sending (JSR-120 "sms://" connections), which MicroEmulator does
 * not have. MicroEmulator's Connector opens a URL "proto://..." through the class
 * org.microemu.cldc.proto.Connection, so Connector.open("sms://...") reaches this class. Nothing
 * is sent: each message is kept in the static list sent, as {address, text}, and appended as a
 * line "address<TAB>text" to the file named by the system property "sms.log" (default
 * belrivex-sms.log in the temporary directory).
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	/** Every message given to send, oldest first, each as String[] {address, text}. */
	public static final Vector sent = new Vector();

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		String text = ((TextMessage) message).getPayloadText();
		sent.addElement(new String[] { address, text });
		String file = System.getProperty("sms.log", System.getProperty("java.io.tmpdir") + "/belrivex-sms.log");
		FileWriter log = new FileWriter(file, true);
		try {
			log.write(address + "\t" + text + "\n");
		} finally {
			log.close();
		}
	}

	public void close() {
	}

	/** A text message, sent to the connection's address. */
	private static final class Text implements TextMessage {
		private String text;

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
