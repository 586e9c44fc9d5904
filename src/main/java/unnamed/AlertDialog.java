package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Server packet 2 and local command 2 show an alert with a title and a text. The other two forms
 * send an SMS through the Wireless Messaging API, on a thread of their own: an invite to the
 * push port of the MIDlet (local 11) or a plain text (local 13). The callers report each send
 * to the server with packet 69.
 */
public final class AlertDialog implements Runnable {
	private final String address;
	private final String text;

	/** Shows an alert over the canvas; modal alerts stay until dismissed. */
	public AlertDialog(String title, String text, boolean modal) {
		this.address = null;
		this.text = text;
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		if (modal) {
			alert.setTimeout(Alert.FOREVER);
		}
		Belrivex.display.setCurrent(alert, MainCanvas.instance);
	}

	/** Sends text by SMS to port of phone. */
	public AlertDialog(String phone, String port, String text) {
		this.address = "sms://" + phone + ":" + port;
		this.text = text;
		new Thread(this).start();
	}

	/** Sends text by SMS to phone. */
	public AlertDialog(String phone, String text) {
		this.address = "sms://" + phone;
		this.text = text;
		new Thread(this).start();
	}

	public final void run() {
		try {
			MessageConnection connection = (MessageConnection) Connector.open(address);
			try {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(text);
				connection.send(message);
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MainCanvas.addMessage("Ошибка!", "SMS не отправлено: " + e.toString());
		}
	}
}
