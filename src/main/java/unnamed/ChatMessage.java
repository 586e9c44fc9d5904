/*
 * Holds one chat entry as a Vector of widgets: a coloured header with the time (and, for offline
 * messages, the date), followed by either caller-supplied widgets or a single text item made from
 * the name. The Vector-taking constructor builds the items at once, while the name-taking
 * constructor leaves items null until buildItems is called. compareByTime orders entries by
 * timestamp, and getQuotedText flattens the built items into a one-line quote.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import ru.belrivex.mobile.MainCanvas;

public final class ChatMessage implements ListEntry {
    
    public final boolean incoming;
    private final boolean offline;
    public boolean unread;
    private final long timestamp;
    private final String name;
    /**
     * Null until buildItems runs; each buildItems call appends a new header and body rather than
     * replacing the old ones.
     */
    private Vector items;

    static {
        MainCanvas.scrollTrackImage.getWidth();
    }

    final void buildItems(Vector sourceItems) {
        if (items == null) {
            items = new Vector();
        }
        // Locking the Vector keeps any code that locks the same Vector from seeing the header
        // without its body.
        synchronized (items) {
            int textColor = incoming ? Palette.color(80) : Palette.color(81);
            // Writes to the calendar shared through MainCanvas.instance, so the hour and minute
            // reads below depend on no other setTime call running in between.
            MainCanvas.instance.calendar.setTime(new Date(timestamp));
            int hour = MainCanvas.instance.calendar.get(11);
            int minute = MainCanvas.instance.calendar.get(12);
            TextItem header;
            if (offline) {
                int day = MainCanvas.instance.calendar.get(5);
                // Calendar.MONTH counts from 0, hence the +1; day and month are not zero-padded.
                int month = MainCanvas.instance.calendar.get(2) + 1;
                int year = MainCanvas.instance.calendar.get(1);
                // Only hour and minute get a leading zero: 9:05 becomes "09:05".
                String datePart = (hour < 10 ? new StringBuffer().append("0").append(hour).toString() : Integer.toString(hour)) +
                                  (minute < 10 ? new StringBuffer().append(":0").append(minute).toString() : new StringBuffer().append(":").append(minute).toString()) +
                                  " (офлайн сообщение) \n";
                header = new TextItem(new StringBuffer().append(day).append(".").append(month).append(".").append(year).append(" ").append(datePart).toString());
            } else {
                String prefix = incoming ? "< " : "> ";
                // Online header example: an incoming message at 9:05 gives "< (09:05) ", an
                // outgoing one "> (09:05) ".
                String timePart = hour < 10 ? new StringBuffer().append("(0").append(hour).toString() : new StringBuffer().append("(").append(hour).toString();
                timePart = timePart + (minute < 10 ? new StringBuffer().append(":0").append(minute).append(") ").toString() : new StringBuffer().append(":").append(minute).append(") ").toString());
                header = new TextItem(new StringBuffer().append(prefix).append(timePart).toString());
            }
            header.color = textColor;
            items.addElement(header);
            if (sourceItems != null) {
                Enumeration enumeration = sourceItems.elements();
                while (enumeration.hasMoreElements()) {
                    Widget item = (Widget) enumeration.nextElement();
                    // Null widgets in the source Vector are skipped, so every stored item can be
                    // cast and queried safely by getQuotedText.
                    if (item != null) {
                        items.addElement(item);
                    }
                }
            } else {
                TextItem nameItem = new TextItem(name, true);
                nameItem.color = textColor;
                items.addElement(nameItem);
            }
        }
    }

    public final Vector getItems() {
        return this.items;
    }

    public ChatMessage(String name, boolean incoming, boolean offline, boolean unread, long timestamp) {
        this.incoming = incoming;
        this.offline = offline;
        this.unread = unread;
        this.timestamp = timestamp;
        this.name = name;
    }

    public ChatMessage(Vector items, boolean incoming, boolean offline, boolean unread, long timestamp) {
        this.incoming = incoming;
        this.offline = offline;
        this.unread = unread;
        this.timestamp = timestamp;
        this.name = null;
        buildItems(items);
    }

    public final int compareByTime(ChatMessage other) {
        // Compares instead of subtracting, because a long difference cast to int could overflow
        // and flip the sign.
        return this.timestamp < other.timestamp ? -1 : (this.timestamp > other.timestamp ? 1 : 0);
    }

    /**
     * Item 0 is the header and is left out. When the next caption would push the quote past 50
     * characters, quote and caption are cut so the quote plus "..." is exactly 50. With 40 characters
     * already in place, 7 more are kept; with 49, the quote loses 2.
     */
    public final String getQuotedText() {
        StringBuffer quote = new StringBuffer(64);
        quote.append("> ");
        int maxLen = 50;
        for (int i = 1; i < this.items.size(); i++) {
            Widget w = (Widget) this.items.elementAt(i);
            String caption = w.getCaption();
            if (caption != null) {
                // Smile codes are replaced before the length test, so the 50-character limit
                // counts the replaced text, including the leading "> ".
                String text = Smiles.replaceSmiles(caption);
                if (quote.length() + text.length() > maxLen) {
                    quote.append(text).setLength(maxLen - 3);
                    quote.append("...");
                    break;
                }
                quote.append(text);
            }
        }
        // The suffix is added after any truncation, so it is never cut.
        quote.append("  //  \n");
        return quote.toString();
    }
}
