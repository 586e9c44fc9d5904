package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members this
 * MIDlet uses. A text SMS.
 */
public interface TextMessage extends Message {
	void setPayloadText(String text);

	String getPayloadText();
}
