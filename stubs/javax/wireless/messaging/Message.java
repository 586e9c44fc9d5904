package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: only the members this
 * MIDlet uses. A message given to a MessageConnection.
 */
public interface Message {
}
