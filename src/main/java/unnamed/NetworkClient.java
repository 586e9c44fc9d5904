/*
 * Runs a background reader that pulls framed server messages off the shared static inputStream and
 * dispatches them, and it also executes locally raised action byte arrays. Each frame is a short
 * command code, then an int length, then a payload read in chunks of up to 1 KB while progress
 * goes to Menu and SplashScreen. A non-empty payload is passed through Decompressor.decompress
 * before handleMessage switches on the code. onPacket takes an action array whose first byte
 * either forwards the rest to the server as a Packet (0) or hands it to handleCommand, which
 * switches on a leading short to build pages, store options through RecordStorage or send Packets
 * through Navigator.send. The static fields inputStream, progress, lastCommand and handledCount
 * are shared between the reader thread and the rest of the client, and the constructor starts the
 * thread and records the instance used as the URL box's CommandListener.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Each inbound handler runs on the reader thread started by the constructor. Local actions run on
 * whatever thread calls onPacket or commandAction, so static state here is touched from more than
 * one thread.
 */
public final class NetworkClient implements Runnable, CommandListener {
    /**
     * Volatile so that a false written by another thread is seen by the loop in run. Once the loop
     * sees false it stops polling, closes the stream and closes the connection, and nothing here
     * sets the flag back to true.
     */
    public static volatile boolean running = true;
    /**
     * Assigned outside this class. run polls it every 200 ms and reads only while it is non-null,
     * so null means there is no connection to read from. closeStream sets it back to null.
     */
    public static DataInputStream inputStream;
    /**
     * Created in the constructor with this instance as its argument. It is closed only after the
     * run loop ends.
     */
    private ConnectionManager connection;
    /**
     * Holds the most recently constructed client. Case 515 installs it as the CommandListener of
     * the URL TextBox, so commandAction works only after the constructor has run.
     */
    private static NetworkClient instance = null;
    /**
     * Percentage in the range 0 to 100. It tracks the frame being downloaded in run and the
     * resource batch in case 401, and other code reads it through getProgress.
     */
    private static int progress;
    /**
     * Counts the page messages (command 66) handled since the last fresh login. While it is 0, a
     * logged-in non-guest user triggers one ping on the next page.
     */
    private static int handledCount;
    /**
     * Holds the code of the frame now being received, and 0 while idle. It is not reset when
     * handling throws, so after a failure it still holds the failed code.
     */
    private static short lastCommand;
    /**
     * Text from the latest handshake reply. It becomes the splash caption on success and the error
     * text on failure.
     */
    private static String statusText;
    /**
     * Both commands belong to the URL TextBox built in case 515, and commandAction tells them
     * apart by identity.
     */
    private static final Command cancelCommand;
    private static Command okCommand;

    static {
        new Vector();
        progress = 0;
        handledCount = 0;
        lastCommand = 0;
        cancelCommand = new Command("Отмена", Command.BACK, 1);
        okCommand = new Command("Ок", Command.OK, 1);
    }

    /**
     * The instance is published and the ConnectionManager built before the thread starts, so that
     * run and commandAction never see a null connection or listener.
     */
    public NetworkClient() {
        instance = this;
        this.connection = new ConnectionManager(this);
        // The thread runs run() until running turns false. The code keeps no reference to it, so
        // it cannot be joined or interrupted from here.
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public static int getProgress() {
        return progress;
    }

    /**
     * Closes and forgets the shared stream so that run stops reading. The field is cleared only
     * after close returns normally; if close throws an IOException, the field keeps its value.
     */
    public static void closeStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
            }
        }
    }

    public static short getLastCommand() {
        return lastCommand;
    }

    /**
     * Reader loop. Each pass reads at most one complete frame and then sleeps 200 ms, so a backlog
     * of messages drains at no more than about five frames a second.
     */
    public final void run() {
        while (running) {
            // While Navigator.failed is set, no frame is read, even if a stream is present. Code
            // outside this class has to clear the flag before reading can resume.
            if (inputStream != null && !Navigator.failed) {
                // Snapshot of the connection generation. If the connection is replaced while this
                // frame is in flight, the later comparison stops a stale failure from marking the
                // new connection failed.
                int connectionId = Keys.connectionId;

                try {
                    // Frame header: a big-endian short command code followed by a big-endian int
                    // payload length, as read by DataInputStream.
                    lastCommand = inputStream.readShort();
                    System.out.println(">> " + lastCommand);
                    progress = 0;
                    int length = inputStream.readInt();
                    // A negative length cannot be valid. The IOException goes to the generic
                    // handler below, which marks the connection failed.
                    if (length < 0) {
                        throw new IOException("Invalid payload length: " + length);
                    }
                    // Total shown in the size counter, rounded down but never below 1. For
                    // example, 500 bytes gives 1, and 3000 bytes gives 2, so the label reads 1/2,
                    // 2/2, 2/2 as offset reaches 1024, 2048 and 3000.
                    int totalKb = length / 1024 == 0 ? 1 : length / 1024;
                    int offset = 0;
                    // The initial capacity is capped at 1 KB so that a large declared length does
                    // not allocate memory up front; the buffer grows as data arrives. A length of
                    // 0 gives an empty buffer and skips the loop.
                    ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 1024));
                    byte[] chunkBuffer = new byte[1024];

                    // read the payload in chunks of up to 1 KB, reporting progress
                    while (offset < length) {
                        // The chunk is the smaller of 1024 and the bytes still owed. For 2500
                        // bytes the requests are 1024, 1024 and 452, assuming each read is filled.
                        int chunk = 1024;
                        if (length - offset < 1024) {
                            chunk = length - offset;
                        }

                        // read may return fewer bytes than requested. Only count bytes are copied
                        // and offset advances by count, so short reads just take more passes.
                        int count = inputStream.read(chunkBuffer, 0, chunk);
                        // -1 means the peer closed the stream in the middle of a payload.
                        // EOFException goes to the disconnect path rather than the failure path.
                        if (count < 0) {
                            throw new EOFException();
                        }
                        received.write(chunkBuffer, 0, count);
                        offset += count;
                        // Command 100 frames are taken in silently, with no progress, status text
                        // or repaint.
                        if (lastCommand != 100) {
                            // Percentage of the payload received so far, for example 512 of 2048
                            // bytes gives 25.
                            Menu.setStatusCode(progress = offset * 100 / length);
                            Menu.setStatusText(offset / 1024 + "/" + totalKb + "кб");
                            SplashScreen.setProgress(progress);
                            Menu.dirty = true;
                            Belrivex.mainCanvas.repaint();
                        }
                    }

                    // Forces the status to 100 even when the loop never ran (zero length) or when
                    // command 100 skipped the updates.
                    Menu.setStatusCode(100);
                    byte[] data = received.toByteArray();
                    // Only non-empty payloads are decompressed. An empty frame reaches
                    // handleMessage as a zero-length array.
                    if (length > 0) {
                        data = Decompressor.decompress(data);
                    }

                    // Dispatch happens synchronously on this reader thread, so a slow handler (the
                    // pauses in cases 66, 400 and 401) delays the next frame.
                    handleMessage(lastCommand, data);
                    // Resetting to 0 marks the reader as idle. Exceptions skip this line, so
                    // lastCommand keeps the code that failed.
                    lastCommand = 0;
                } catch (EOFException e) {
                    // End of stream: the UI state is reset, the client is marked disconnected and
                    // the stream is dropped, so the loop idles until a new stream is assigned.
                    // Navigator.failed is left untouched.
                    Menu.reset();
                    Navigator.connected = false;
                    closeStream();
                } catch (Exception e) {
                    Menu.reset();
                    e.printStackTrace();
                    synchronized (Navigator.sendLock) {
                        if (connectionId == Keys.connectionId) {
                            Navigator.failed = true;
                            Navigator.connected = false;
                        }
                    }
                }
            }

            // The sleep runs on every pass, whether a frame was read or not, and it is what keeps
            // an idle loop from spinning.
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
        }

        // Runs only after running turns false. The shared stream and the connection are released
        // in that order.
        closeStream();
        this.connection.close();
    }

    /**
     * Parses the command 77 reply. It reads a status byte and a UTF status text. A positive status
     * adds two ints (interval and delay) and, for guest logins, an account id and name. Any other
     * status logs the user out and shows the guest login page.
     */
    private static void handleHandshake(DataInputStream stream) {
        try {
            byte status = stream.readByte();
            statusText = stream.readUTF();
            // Only a positive status counts as success. Zero and negative values both take the
            // error path at the end.
            if (status > 0) {
                Keys.intervalMs = stream.readInt();
                Keys.delayMs = stream.readInt();
                // Guests receive a server-assigned id and name. These are saved to Options records
                // 24 and 25, which case 95 reads back on the next guest login.
                if (Belrivex.guestLogin) {
                    Keys.accountId = stream.readInt();
                    Keys.accountName = stream.readUTF();
                    RecordStorage.writeInt("Options", 24, Keys.accountId);
                    RecordStorage.writeString("Options", 25, Keys.accountName);
                }

                MainCanvas.vibrate();
                // Only the first successful reply after a logout does the full setup. A reply that
                // arrives while already logged in only resets the menu state.
                if (!Belrivex.loggedIn) {
                    // Resetting the counter lets the first page after this login trigger the
                    // messenger ping in case 66.
                    handledCount = 0;
                    MainCanvas.animator.clearHistory();
                    Belrivex.loggedIn = true;
                    if (statusText != null) {
                        MainCanvas.setScreen(new SplashScreen(statusText));
                    }

                    // A progress value above 0 keeps the splash active. Case 66 checks this to
                    // hold the splash for the minimum delay and then sets it back to 0.
                    SplashScreen.setProgress(1);
                    // Packet 78 starts with a flag byte. With extended info, the flag is 1 and is
                    // followed by screen size, platform, model, client tag, the PhoneIdentity
                    // values, the Borders seed and timestamp, and two flag bytes. Without it, the
                    // flag is 0. Both forms continue with the fields below.
                    Packet packet = new Packet((short) 78);
                    if (Keys.extendedInfo) {
                        packet.write((byte) 1);
                        packet.write(MainCanvas.width);
                        packet.write(MainCanvas.height);
                        String platform;
                        // A missing system property is sent as an empty string, so the packet
                        // layout does not depend on what the device reports.
                        packet.write((platform = System.getProperty("microedition.platform")) == null ? "" : platform);
                        String model;
                        packet.write((model = System.getProperty("device.model")) == null ? "" : model);
                        packet.write(Keys.clientTag);
                        packet.write(PhoneIdentity.getImei());
                        packet.write(PhoneIdentity.getImsi());
                        packet.write(Borders.getSeed());
                        packet.write(Borders.getTimestamp());
                        packet.write(Keys.notifyEnabled ? (byte) 1 : (byte) 0);
                        packet.write(MainCanvas.instance.hasPointerEvents() ? (byte) 1 : (byte) 0);
                    } else {
                        // Without extended info, the single flag byte 0 replaces the whole device
                        // block.
                        packet.write((byte) 0);
                    }

                    packet.write(Keys.resourceOffset);
                    packet.write(Keys.clientId);
                    // Total and free heap are sent as they stand at this moment, right after
                    // login.
                    Runtime runtime = Runtime.getRuntime();
                    packet.write(runtime.totalMemory());
                    packet.write(runtime.freeMemory());
                    packet.write(25);
                    // The values are written one after another with no count written before them.
                    int[] values = PhoneIdentity.getNumericValues();

                    for (int i = 0; i < values.length; i++) {
                        packet.write(values[i]);
                    }

                    // The return skips the shared Menu.reset below. The splash stays up until a
                    // page arrives.
                    Navigator.send(packet);
                    return;
                }

                Menu.reset();
                return;
            }

            // Failed login: the account is cleared to id 0 and an empty name, the error is shown
            // with sound, cancel mode is dropped, and the login page replaces the history.
            Belrivex.loggedIn = false;
            Keys.accountId = 0;
            Keys.accountName = "";
            MainCanvas.addMessage("Ошибка!", statusText, (byte) 1);
            MainCanvas.playSound(2);
            Menu.cancelMode = false;
            showGuestLogin();
        } catch (Throwable t) {
            // Any Throwable, checked or not, is rethrown unchanged. Through handleMessage it
            // reaches the generic catch in run and marks the connection failed.
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes a decompressed payload. For every code except 100, the payload is read as a
     * DataInputStream whose layout depends on the code. For 100, only the first byte is examined.
     */
    private static void handleMessage(int command, byte[] data) {
        if (command != 100) {
            try {
                // Each handler reads just the fields it needs. Any bytes left over are ignored.
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(byteStream);
                switch (command) {
                    case 2:
                        // Layout: UTF title, then UTF text.
                        new AlertDialog(stream.readUTF(), stream.readUTF(), true);
                        return;
                    case 3:
                        // Layout: a UTF phone number, passed to the platform with a tel: prefix.
                        Belrivex.instance.platformRequest("tel:" + stream.readUTF());
                        return;
                    case 4: {
                        // Layout: four UTF strings, a type byte, and optional image bytes. The
                        // previous back-stack entry is popped before the popup is shown.
                        MainCanvas.animator.popBackStack();
                        String title = stream.readUTF();
                        String text = stream.readUTF();
                        String third = stream.readUTF();
                        String fourth;
                        // An empty fourth string is turned into null before it reaches
                        // PopupMessage.
                        if ((fourth = stream.readUTF()).equals("")) {
                            fourth = null;
                        }

                        byte type = stream.readByte();
                        // Missing, non-positive or oversized image lengths give null here instead
                        // of an exception.
                        byte[] image = readOptionalBytes(stream);
                        new PopupMessage(title, text, type, image, third, fourth);
                        Menu.cancelMode = false;
                        MainCanvas.playSound(2);
                        return;
                    }
                    case 7: {
                        int id;
                        byte[] payload;
                        // The received id is shifted by Keys.resourceOffset to index FormatList.
                        // For example, with offset 1000 an id of 1003 looks up entry 3. The
                        // unshifted id is what goes back in the reply.
                        if ((payload = FormatList.getData((id = stream.readInt()) - Keys.resourceOffset)) != null && payload.length > 0) {
                            // Found data is uploaded as packet 5502: the id, the byte length, then
                            // the bytes. Cancel mode then stays on until a reply arrives.
                            Menu.dirty = true;
                            Borders.pause(100L);
                            Packet packet;
                            (packet = new Packet((short) 5502)).write(id);
                            packet.write(payload.length);
                            packet.write(payload);
                            Navigator.send(packet);
                            Menu.cancelMode = true;
                            return;
                        }
                        // No data means nothing is sent and the handler falls through to the
                        // shared return.
                        break;
                    }
                    case 21: {
                        // Layout: a short audio type, an int size, then the audio bytes.
                        short type = stream.readShort();
                        int size = stream.readInt();
                        // The size is checked against the bytes left in the payload before
                        // allocating. A bad size throws EOFException, which goes to run's
                        // disconnect path.
                        if (size < 0 || size > stream.available()) {
                            throw new EOFException();
                        }
                        byte[] buffer = new byte[size];
                        stream.read(buffer);
                        // A zero-size clip is read but not played.
                        if (buffer.length > 0) {
                            Menu.cancelMode = false;
                            Belrivex.audioRecorder.playData(buffer, type);
                            return;
                        }
                        break;
                    }
                    case 66: {
                        // Each step sets stage before it runs. If an exception occurs, the number
                        // in the popup shows how far loading got: 1 means page.load failed, and 4
                        // means adding the page or setting its menu failed.
                        int stage = 0;
                        try {
                            long start = System.currentTimeMillis();
                            Page page = new Page((String) null);
                            stage = 1;
                            page.load(stream);
                            stage = 2;
                            Menu.dirty = true;
                            stage = 3;
                            long elapsed = System.currentTimeMillis() - start;
                            // Holds the splash for at least Keys.delayMs. For example, with a 2000
                            // ms delay and 600 ms spent loading, the thread pauses another 1400
                            // ms. No pause happens once the splash progress is 0.
                            if (SplashScreen.getProgress() > 0 && elapsed < Keys.delayMs) {
                                Borders.pause(Keys.delayMs - elapsed);
                            }

                            stage = 4;
                            // A page root, when present, also becomes the current menu.
                            MainCanvas.animator.addPage(page);
                            if (page.root != null) {
                                MainCanvas.animator.setMenu(page.root);
                            }

                            stage = 5;
                            if (SplashScreen.getProgress() > 0) {
                                SplashScreen.setProgress(0);
                            }

                            // Pages that set traceEnabled are saved in full to Book record 1, with
                            // a scroll position of 0 in record 2. Case 51 rebuilds the offline
                            // home page from these records.
                            if (page.traceEnabled) {
                                RecordStorage.writeRecord("Book", 1, data);
                                RecordStorage.writeInt("Book", 2, 0);
                            }

                            stage = 6;
                            // The ping is sent once per login, on the first page, and only for
                            // non-guest logged-in users. handledCount is 0 only before that first
                            // page.
                            if (!Belrivex.guestLogin && handledCount == 0 && Belrivex.loggedIn) {
                                Messenger.getInstance((byte) 0).sendPing();
                            }

                            stage = 7;
                            handledCount++;
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Menu.reset();
                            MainCanvas.messages.addElement(new PopupMessage("Произошла непредвиденная ошибка",
                                    "" + stage + "\n" + e.toString(), (byte) 1));
                            MainCanvas.playSound(2);
                            return;
                        }
                    }
                    case 67: {
                        Widget widget;
                        // A null element is skipped, but the menu state is reset either way.
                        if ((widget = Page.readElement(stream, null)) != null) {
                            MainCanvas.animator.applyToAllPages(widget);
                        }
                        Menu.reset();
                        return;
                    }
                    case 68: {
                        // Layout: an int anchor id, then a serialized MenuItem. The item is given
                        // that id and marked as having a submenu before the current page jumps to
                        // it.
                        int anchor = stream.readInt();
                        MenuItem item;
                        (item = new MenuItem("popup")).load(stream);
                        item.id = anchor;
                        item.hasSubmenu = true;
                        MainCanvas.animator.getCurPage2().jumpToAnchor(item);
                        Menu.reset();
                        return;
                    }
                    case 70: {
                        short ackType;
                        // A 5502 acknowledgement confirms an upload. If exactly one message is
                        // queued, it is removed first, and then a success notice is added.
                        if ((ackType = stream.readShort()) == 5502) {
                            if (MainCanvas.messages.size() == 1) {
                                MainCanvas.messages.removeElementAt(0);
                            }
                            MainCanvas.addMessage("Информация!", "Файл успешно загружен!");
                        }

                        byte action;
                        // The action byte drives page navigation: 1 pops the page with false, 2
                        // drops the forward stack, 3 pops with true, and any other value leaves
                        // the pages alone.
                        switch (action = stream.readByte()) {
                            case 1:
                                MainCanvas.animator.popPage(false);
                                break;
                            case 2:
                                MainCanvas.animator.dropForwardStack();
                                break;
                            case 3:
                                MainCanvas.animator.popPage(true);
                                break;
                            default:
                                break;
                        }
                        Menu.reset();
                        return;
                    }
                    case 71:
                        Menu.reset();
                        return;
                    case 72: {
                        // Layout: a short count, then that many int ids. An id of 0 clears the
                        // interface skin. Other ids are read only to move through the stream.
                        short count = stream.readShort();
                        for (int i = 0; i < count; i++) {
                            int id;
                            if ((id = stream.readInt()) == 0) {
                                Belrivex.interfaceSkin.clear();
                            }
                        }
                        return;
                    }
                    case 77:
                        handleHandshake(stream);
                        return;
                    case 400: {
                        // Layout: a short count, then pairs of an int id and length-prefixed image
                        // bytes. An image that cannot be read is delivered as null, and a 10 ms
                        // pause separates deliveries.
                        short count = stream.readShort();
                        for (int i = 0; i < count; i++) {
                            int id = stream.readInt();
                            byte[] image = readByteArray(stream);
                            Belrivex.imageCache.deliver(id, image);
                            Borders.pause(10L);
                        }
                        // The view is refreshed only when a current page exists, so that the
                        // delivered images show up.
                        if (MainCanvas.animator.getCurPage2() != null) {
                            MainCanvas.animator.refresh();
                        }
                        Menu.reset();
                        return;
                    }
                    case 401: {
                        short count = stream.readShort();
                        ResourceLoadScreen.loadingText = "Обработка ресурсов...";
                        // Each resource adds the same whole-number share. For example, 3 resources
                        // give a step of 33, so progress runs 33, 66, 99 and is then forced to
                        // 100. With more than 100 resources the step is 0 and progress jumps
                        // straight to 100 at the end.
                        int step = 100 / count;
                        progress = 0;
                        // Space for count * 24 is requested before the puts, and commit runs only
                        // after all of them.
                        Belrivex.interfaceSkin.reserve(count * 24);
                        for (int i = 0; i < count; i++) {
                            int id = stream.readInt();
                            byte[] resource = readByteArray(stream);
                            Belrivex.interfaceSkin.put(id, resource, 0L, 1, false);
                            if ((progress += step) > 100) {
                                progress = 100;
                            }
                            Menu.dirty = true;
                            Borders.pause(10L);
                        }
                        progress = 100;
                        Belrivex.interfaceSkin.commit();
                        Menu.reset();
                        return;
                    }
                    case 1001: {
                        String url;
                        // An empty URL does nothing.
                        if ((url = stream.readUTF()).length() > 0) {
                            try {
                                boolean handled;
                                // Short-circuit: the exit flag byte is read only when
                                // platformRequest returns false. The client shuts down if the
                                // request returned true or if that flag is 1.
                                if (!(handled = Belrivex.instance.platformRequest(url)) && stream.readByte() != 1) {
                                    return;
                                }
                                Belrivex.instance.shutdown();
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                        break;
                    }
                    default: {
                        Messenger messenger;
                        // Every other code starts with a byte that selects a Messenger instance.
                        // If there is no instance for that byte, the rest of the payload is
                        // ignored.
                        if ((messenger = Messenger.getInstance(stream.readByte())) != null) {
                            switch (command) {
                                case 101:
                                    messenger.handleAuthResponse(stream);
                                    return;
                                case 103:
                                    messenger.readContacts(stream);
                                    return;
                                case 107:
                                    messenger.handleSetStatus(stream);
                                    return;
                                case 113:
                                    messenger.handleStatusUpdate(stream);
                                    return;
                                case 119:
                                    messenger.requestAuthorization(stream.readUTF(), stream.readUTF());
                                    return;
                                default: {
                                    RosterScreen roster;
                                    // The roster commands need a roster view. Menu.reset runs
                                    // after them even when there is no view.
                                    if ((roster = (RosterScreen) messenger.getRosterView()) != null) {
                                        switch (command) {
                                            case 104: {
                                                String error;
                                                // A non-empty error string reports a failed send.
                                                // Otherwise the contact is looked up by id, and the
                                                // result is not used here.
                                                if ((error = stream.readUTF()) != null && error.length() > 0) {
                                                    MainCanvas.addMessage("Ошибка отправки сообщения", error, (byte) 1);
                                                    break;
                                                }
                                                roster.findContact(stream.readUTF());
                                                break;
                                            }
                                            case 105:
                                                roster.readAddContact(stream);
                                                break;
                                            case 106:
                                                roster.readDeleteContact(stream);
                                                break;
                                            case 108:
                                                roster.readMoveContact(stream);
                                                break;
                                            case 109:
                                                roster.readRenameContact(stream);
                                                break;
                                            case 110:
                                                roster.readAddGroup(stream);
                                                break;
                                            case 111:
                                                roster.readDeleteGroup(stream);
                                                break;
                                            case 112:
                                                roster.readRenameGroup(stream);
                                                break;
                                            case 117: {
                                                String contactId = stream.readUTF();
                                                String nickname;
                                                Contact contact;
                                                // A rename happens only when the contact id resolves
                                                // in the roster.
                                                if ((nickname = stream.readUTF()) != null
                                                        && (contact = roster.findContact(contactId)) != null) {
                                                    contact.setName(nickname);
                                                }
                                                break;
                                            }
                                            case 125:
                                                messenger.markNeedsLogin();
                                                break;
                                            case 151:
                                                roster.readContacts(stream, false);
                                                break;
                                            case 152:
                                                roster.readStatus(stream);
                                                break;
                                            case 171:
                                                roster.readContacts(stream, true);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    Menu.reset();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
                // Codes with no match, and branches that break, all end here without further
                // action.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // Command 100 carries a status byte. 1 confirms the phone identity, and 0 or any other
        // value changes nothing.
        switch (data[0]) {
            case 0:
                return;
            case 1:
                PhoneIdentity.identityConfirmed = true;
                break;
            default:
                break;
        }
    }

    /**
     * An action array starts with a target byte. 0 sends the rest to the server as a Packet and
     * waits with cancel mode on. Any other value runs the rest locally through handleCommand.
     * Arrays such as {1, 0, 95} match this layout: target 1, then the short 95.
     */
    public static void onPacket(byte[] packetData) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packetData);
        DataInputStream stream = new DataInputStream(byteStream);

        try {
            byte target = stream.readByte();
            // The body is everything after the target byte. An empty array fails at readByte and
            // is dropped silently.
            byte[] body = new byte[packetData.length - 1];
            stream.readFully(body);
            if (target == 0) {
                Navigator.send(new Packet(body));
                Menu.cancelMode = true;
            } else {
                handleCommand(body);
            }

            // The menu is marked for redraw after either route, but not when an exception was
            // thrown.
            Menu.dirty = true;
        } catch (Exception e) {
        }
    }

    /**
     * Runs one local action. A big-endian short code selects the case, and several cases first
     * skip a leading int they do not use. Exceptions are rethrown through sneakyThrow to the
     * caller.
     */
    private static void handleCommand(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream;
            short command = (stream = new DataInputStream(byteStream)).readShort();
            System.out.println("OUT: " + command);
            switch (command) {
                // Layout after the code: an int that is skipped, a UTF title and a UTF text.
                case 2: {
                    stream.readInt();
                    String title = stream.readUTF();
                    String text = stream.readUTF();
                    new AlertDialog(title, text, true);
                    Menu.cancelMode = false;
                    return;
                }
                // Layout after the code: an int that is skipped, then the UTF phone number to
                // dial.
                case 3: {
                    stream.readInt();
                    String phone = stream.readUTF();
                    Belrivex.instance.platformRequest("tel:" + phone);
                    return;
                }
                case 5:
                    new FormatList();
                    return;
                case 6:
                    MainCanvas.animator.addPage(FormatList.createPage());
                    return;
                case 8: {
                    // After the screen opens, the second page stack is selected when more than one
                    // exists, and otherwise the first.
                    MainCanvas.openScreen(1);
                    PageStack animator;
                    if ((animator = MainCanvas.animator).pageStacks.size() > 1) {
                        animator.stackIndex = 1;
                        return;
                    }
                    animator.stackIndex = 0;
                    return;
                }
                // Layout after the code: three ints, a byte and two more ints. They are copied in
                // the same order into packet 5501.
                case 9: {
                    int first = stream.readInt();
                    int second = stream.readInt();
                    int third = stream.readInt();
                    byte flag = stream.readByte();
                    int fourth = stream.readInt();
                    int fifth = stream.readInt();
                    Packet packet;
                    (packet = new Packet((short) 5501)).write(first);
                    packet.write(second);
                    packet.write(third);
                    packet.write(flag);
                    packet.write(fourth);
                    packet.write(fifth);
                    Navigator.send(packet);
                    return;
                }
                case 10:
                    // A negative account id marks a guest, and guests are refused this page.
                    if (Keys.accountId < 0) {
                        MainCanvas.addMessage("Гостевой вход",
                                "Извините, данная функция недоступна для гостей.");
                        return;
                    }
                    showSmsInvite();
                    return;
                case 11: {
                    String phone;
                    // Element 2 of the current page is the phone field placed by showSmsInvite.
                    // Reordering that page changes what this case reads.
                    if ((phone = ((Widget) MainCanvas.animator.getCurPage2().elements.elementAt(2)).getCaption()) != null && Borders.isValid(phone)) {
                        new AlertDialog(phone, "10000", "Power up your Belrivex :)");
                        Packet packet;
                        (packet = new Packet((short) 69)).write((byte) 1);
                        packet.write(phone);
                        Navigator.send(packet);
                        return;
                    }
                    break;
                }
                case 12:
                    if (Keys.accountId < 0) {
                        MainCanvas.addMessage("Гостевой вход",
                                "Извините, данная функция недоступна для гостей.");
                        return;
                    }
                    showSmsSend();
                    return;
                case 13: {
                    // Elements 2 and 4 are the phone and message fields from showSmsSend. Only the
                    // phone number is put into packet 69; the text is passed to the dialog.
                    String phone = ((Widget) MainCanvas.animator.getCurPage2().elements.elementAt(2)).getCaption();
                    String text = ((Widget) MainCanvas.animator.getCurPage2().elements.elementAt(4)).getCaption();
                    if (phone != null && Borders.isValid(phone)) {
                        new AlertDialog(phone, text);
                        Packet packet;
                        (packet = new Packet((short) 69)).write((byte) 0);
                        packet.write(phone);
                        Navigator.send(packet);
                        return;
                    }
                    break;
                }
                case 14: {
                    Page page;
                    // Reads the option chosen in the element with id 1 on the current page and
                    // starts recording with it.
                    SelectItem select = (SelectItem) (page = MainCanvas.animator.getCurPage2()).findById(1);
                    Belrivex.audioRecorder.startRecording(select.getOption(select.getSelectedIndex()), 300000L);
                    MainCanvas.animator.addPage(Belrivex.audioRecorder.buildMenu(true));
                    return;
                }
                case 15:
                    Belrivex.audioRecorder.stopRecording();
                    MainCanvas.animator.addPage(Belrivex.audioRecorder.buildMenu(true));
                    return;
                case 16: {
                    int interval = stream.readInt();
                    Belrivex.audioRecorder.playRecording(interval);
                    MainCanvas.animator.addPage(Belrivex.audioRecorder.buildMenu(true));
                    return;
                }
                case 17:
                    Belrivex.audioRecorder.stopPlayback();
                    MainCanvas.animator.addPage(Belrivex.audioRecorder.buildMenu(true));
                    return;
                case 18: {
                    Page page;
                    (page = Belrivex.audioRecorder.buildMenu(false)).locked = true;
                    MainCanvas.animator.addPage(page);
                    return;
                }
                case 19: {
                    Page page = Belrivex.audioRecorder.buildMenu(true);
                    MainCanvas.animator.addPage(page);
                    return;
                }
                case 20: {
                    // Same upload format as inbound command 7: packet 5502 with the id, the length
                    // and the bytes. Nothing is sent when the recording is missing or empty.
                    int id = stream.readInt();
                    byte[] payload;
                    if ((payload = Belrivex.audioRecorder.getRecording(id)) != null && payload.length > 0) {
                        Menu.dirty = true;
                        Borders.pause(100L);
                        Packet packet;
                        (packet = new Packet((short) 5502)).write(id);
                        packet.write(payload.length);
                        packet.write(payload);
                        Navigator.send(packet);
                        Menu.cancelMode = true;
                        return;
                    }
                    break;
                }
                case 22: {
                    // Java evaluates arguments left to right, so the first int in the payload
                    // becomes the first argument.
                    MenuItem item = AudioRecorder.buildItemMenu(stream.readInt(), stream.readInt());
                    MainCanvas.animator.getCurPage2().jumpToAnchor(item);
                    Menu.reset();
                    return;
                }
                case 23:
                    Belrivex.audioRecorder.removeRecording(stream.readInt());
                    MainCanvas.animator.addPage(Belrivex.audioRecorder.buildMenu(true));
                    return;
                case 30:
                    MainCanvas.popScreen();
                    return;
                case 35: {
                    Page page;
                    (page = new Page("О Файл-Менеджере"))
                            .addElement(new TextItem("Чтобы показать всем пользователям Belrivex любимые фотографии, хранящиеся в памяти вашего телефона больше не нужно переносить их на компьютер и через сайт закачивать в Belrivex В новой версии появилась возможность закачивать фотографии непосредственно из файловой системы самого телефона. Даже если вы потеряете свой мобильный, то ваши фото сохранятся на нашем сервере и всегда останутся доступными.\n\"Фото\" - это первый вид цифрового контента доступный файловому менеджеру Belrivex, в ближайшее время можно будет работать с любыми видами файлов - текст, аудио, видео и др.\n\n"));
                    MainCanvas.animator.addPage(page);
                    return;
                }
                case 40: {
                    // Saves the settings page built by showSettings. Each control is found by the
                    // id assigned there (1 to 12), and each value is applied and persisted to an
                    // Options record.
                    MainCanvas.setScreen(new WaitScreen());
                    Page page;
                    SelectItem fontSelect;
                    int fontIndex;
                    // The font index maps 0, 1 and 2 to sizes 0, 3 and 6, the reverse of the
                    // size-to-name switch in showSettings.
                    switch (fontIndex = (fontSelect = (SelectItem) (page = MainCanvas.animator.getCurPage2()).findById(1)).getSelectedIndex()) {
                        case 0:
                            MainCanvas.setFontSize((short) 0);
                            break;
                        case 1:
                            MainCanvas.setFontSize((short) 3);
                            break;
                        case 2:
                            MainCanvas.setFontSize((short) 6);
                            break;
                        default:
                            break;
                    }

                    RecordStorage.writeShort("Options", 4, MainCanvas.getFontSize());
                    RadioButton backlight;
                    // Backlight control stays off on platforms whose microedition.platform string
                    // contains the given substring, even when the box is checked.
                    BacklightController.enabled = (backlight = (RadioButton) page.findById(2)).selected
                            && System.getProperty("microedition.platform").indexOf("SAGEM") < 0;
                    RecordStorage.writeBoolean("Options", 5, BacklightController.enabled);
                    if (BacklightController.enabled) {
                        String level;
                        // The brightness caption ends in a percent sign, so the last character is
                        // removed before parsing. For example, "70%" gives 70.
                        BacklightController.setLevel(Integer.parseInt((level = page.findById(3).getCaption()).substring(0, level.length() - 1)));
                    }

                    SelectItem formatSelect;
                    String format;
                    // A null format caption is stored as an empty string.
                    if ((format = (formatSelect = (SelectItem) page.findById(4)).getCaption()) == null) {
                        format = "";
                    }

                    RecordStorage.writeString("Options", 21, format);
                    RadioButton sound;
                    Keys.soundEnabled = (sound = (RadioButton) page.findById(5)).selected;
                    RecordStorage.writeBoolean("Options", 9, Keys.soundEnabled);
                    RadioButton vibro;
                    Keys.vibroEnabled = (vibro = (RadioButton) page.findById(6)).selected;
                    RecordStorage.writeBoolean("Options", 10, Keys.vibroEnabled);
                    RadioButton autoConnect;
                    // Record 27 holds the inverse of the box: true means auto-connect is off.
                    // showSettings negates it when reading, and case 99 skips saving credentials
                    // when it is true.
                    RecordStorage.writeBoolean("Options", 27, !(autoConnect = (RadioButton) page.findById(7)).selected);
                    Messenger messenger;
                    if ((messenger = Messenger.getCurrent()) != null) {
                        RadioButton hideOffline;
                        // Ids 8 and 9 are read only when a current messenger exists.
                        Messenger.setAvatars((hideOffline = (RadioButton) page.findById(8)).selected);
                        messenger.setNotifications(((RadioButton) page.findById(9)).selected);
                        RadioButton groupsBox = (RadioButton) page.findById(10);
                        RosterScreen roster;
                        // Box 10 means "hide groups", so grouping is toggled when the current
                        // state contradicts the box. For example, a grouped roster with the box
                        // checked is toggled to ungrouped. When there is no session, the check
                        // stops before the box is read.
                        if ((roster = messenger.getSession()) != null && (roster.isGrouped() && groupsBox.selected || !roster.isGrouped() && !groupsBox.selected)) {
                            messenger.toggleGrouping();
                        }
                    }

                    SelectItem speedSelect;
                    (speedSelect = (SelectItem) page.findById(11)).getCaption();
                    int speedIndex = speedSelect.getSelectedIndex();
                    // The selected index (0 to 4) picks the speed from Keys.scrollSpeeds and is
                    // stored in record 23, which showSettings reads back.
                    Keys.scrollSpeed = Keys.scrollSpeeds[speedIndex];
                    RecordStorage.writeInt("Options", 23, speedIndex);
                    RadioButton plainInput;
                    Keys.plainInput = (plainInput = (RadioButton) page.findById(12)).selected;
                    RecordStorage.writeBoolean("Options", 26, Keys.plainInput);
                    MainCanvas.loadImages();
                    // Removes the page stack at the current stack index before the remaining pages
                    // are laid out again.
                    MainCanvas.animator.pageStacks.removeElementAt(MainCanvas.animator.stackIndex);

                    // force every stacked page to lay out again with the new settings
                    for (int i = 0; i < MainCanvas.animator.pageStacks.size(); i++) {
                        Vector stack = (Vector) MainCanvas.animator.pageStacks.elementAt(i);
                        for (int j = 0; j < stack.size(); j++) {
                            Page stacked;
                            (stacked = (Page) stack.elementAt(j)).layoutValid = false;
                            stacked.scrollY = 0;
                            stacked.layout();
                        }
                    }

                    MainCanvas.addMessage("Информация!", "Настройки сохранены!", (byte) 0);
                    MainCanvas.showAnimator();
                    return;
                }
                case 51:
                    // The saved book page is cached in PageStack.homePage after the first
                    // successful load. Later calls reuse that cached page.
                    if (PageStack.homePage == null) {
                        byte[] saved;
                        // The record needs more than one byte to count as a saved book. A shorter
                        // or missing record shows the placeholder library page instead.
                        if ((saved = RecordStorage.readRecord("Book", 1)) != null && saved.length > 1) {
                            Page book = new Page((String) null);
                            ByteArrayInputStream savedBytes = new ByteArrayInputStream(saved);
                            DataInputStream savedStream = new DataInputStream(savedBytes);

                            try {
                                book.load(savedStream);
                                book.layout();
                                book.scrollY = RecordStorage.readInt("Book", 2);
                                PageStack.homePage = book;
                                MainCanvas.animator.addPage(PageStack.homePage);
                            } catch (Exception e) {
                                break;
                            }
                        } else {
                            Page library;
                            (library = new Page("Библиотека")).enabled = false;
                            library.addElement(new TextItem("Если вы читаете этот текст, значит вы еще ни читали Книг в \"Акции\".\n\nВ следующий раз (после того, как вы кликните кнопку \"Книги\" в Главном меню и начнете читать, например \"Капитал\" Карла Маркса, книга сохранится в памяти телефона автоматически и будет доступна вам везде где нет связи - в метро, самолете или там где плохо \"ловит\".\n\nПросто запустите \"Акцию\", выберите в меню \"Библиотека\" и забудьте про бумажные \"кирпичи\"!"));
                            MainCanvas.animator.addPage(library);
                        }
                        return;
                    }

                    MainCanvas.animator.addPage(PageStack.homePage);
                    return;
                case 52:
                    try {
                        showSettings();
                        return;
                    } catch (Exception e) {
                        MainCanvas.addMessage(e.getMessage(), e.toString(), (byte) 1);
                        return;
                    }
                case 53:
                    MainCanvas.exitRequested = true;
                    return;
                case 54:
                    Belrivex.pauseAll();
                    return;
                case 76: {
                    // Layout after the code: an int that is skipped, then the same navigation byte
                    // as inbound command 70, except that no menu reset follows.
                    stream.readInt();
                    byte action;
                    switch (action = stream.readByte()) {
                        case 1:
                            MainCanvas.animator.popPage(false);
                            return;
                        case 2:
                            MainCanvas.animator.dropForwardStack();
                            return;
                        case 3:
                            MainCanvas.animator.popPage(true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                case 79:
                    showGuestLogin();
                    return;
                case 80: {
                    // Layout after the code: an int that is skipped, then the int service to
                    // select.
                    stream.readInt();
                    int target;
                    Messenger.selectService(target = stream.readInt());
                    return;
                }
                case 94: {
                    stream.readByte();
                    try {
                        // The trailing UTF string is optional. It is read only if bytes remain,
                        // and any error reading it is ignored.
                        if (stream.available() > 0) {
                            stream.readUTF();
                        }
                    } catch (Exception e) {
                    }

                    MainCanvas.setScreen(new FileManager((byte) 1));
                    MainCanvas.addMessage("Информация", "Выберите файл который Вы хотите загрузить.");
                    return;
                }
                case 95: {
                    int savedId;
                    // Guest login. Saved guest credentials come from records 24 and 25, and a
                    // stored id of -1 means none, giving id 0 and an empty name. The packet 77
                    // built next has the same layout as in case 99.
                    Keys.accountId = (savedId = RecordStorage.readInt("Options", 24)) != -1 ? savedId : 0;
                    Keys.accountName = savedId != -1 ? RecordStorage.readString("Options", 25) : "";
                    Belrivex.guestLogin = true;
                    Packet packet;
                    (packet = new Packet((short) 77)).write(Keys.accountId);
                    packet.write(Keys.accountName);
                    packet.write((byte) 3);
                    packet.write((byte) 0);
                    packet.write(Belrivex.defaultSmileIndex);
                    packet.write(Belrivex.refId);
                    packet.write(Navigator.getSessionId());
                    Navigator.send(packet);
                    Menu.cancelMode = true;
                    return;
                }
                case 96: {
                    // Shows a fixed help text on a page with enabled set to false.
                    Page page;
                    (page = new Page("")).enabled = false;
                    page.addElement(new TextItem("\u041a\u0430\u043a \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f:\n\n\u0412 \u0440\u0435\u0436\u0438\u043c\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442-\u043b\u0438\u0441\u0442\u0430:\n\n\u0446\u0435\u043d\u0442\u0440 \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a\u0430 \u2013 \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433 \u0438\u043b\u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u044c\\\u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0433\u0440\u0443\u043f\u043f\u0443.\n\u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a \u0432\u0432\u0435\u0440\u0445 \u0438 \u0432\u043d\u0438\u0437 - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u043c\u0435\u0436\u0434\u0443 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f\u043c\u0438 \u0438\u043b\u0438 \u0433\u0440\u0443\u043f\u043f\u0430\u043c\u0438.\n\u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a \u0432\u043b\u0435\u0432\u043e \u0438 \u0432\u043f\u0440\u0430\u0432\u043e - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u043c\u0435\u0436\u0434\u0443 Belrivex Live, \u0410\u0441\u044c\u043a\u043e\u0439 \u0438 \u041c-\u0410\u0433\u0435\u043d\u0442\u043e\u043c.\n\n1 - \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0432\u0438\u0434 \u0441 \u0433\u0440\u0443\u043f\u043f\u0430\u043c\u0438 <-> \u0431\u0435\u0437 \u0433\u0440\u0443\u043f\u043f.\n2 \u0438 8 - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432\u0432\u0435\u0440\u0445 <-> \u0432\u043d\u0438\u0437 \u043a \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0435\u043c\u0443 \u043f\u0440\u0438\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u043d\u043e\u043c\u0443 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044e.\n3 \u0438 9 - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432\u0432\u0435\u0440\u0445 <-> \u0432\u043d\u0438\u0437 \u043a \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044e \u0441 \u043d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u043c.\n4 \u0438 6 - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u043d\u0430 5 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432 \u0432\u0432\u0435\u0440\u0445 <-> \u0432\u043d\u0438\u0437.\n5 - \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0435 \u043d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435.\n7 \u2013 \u0441\u043a\u0440\u044b\u0442\u044c - \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043e\u0444\u0444\u043b\u0430\u0439\u043d \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b\n\n\u0412 \u0440\u0435\u0436\u0438\u043c\u0435 \u043e\u0431\u0449\u0435\u043d\u0438\u044f:\n\n\u0446\u0435\u043d\u0442\u0440 \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a\u0430 \u2013 \u043d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435.\n\u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a \u0432\u0432\u0435\u0440\u0445 \u0438 \u0432\u043d\u0438\u0437 \u2013 \u043b\u0438\u0441\u0442\u0430\u0442\u044c \u0438\u0441\u0442\u043e\u0440\u0438\u044e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 \u043f\u043e \u043e\u0434\u043d\u043e\u0439 \u0441\u0442\u0440\u043e\u043a\u0435.\n\u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a \u0432\u043b\u0435\u0432\u043e \u0438 \u0432\u043f\u0440\u0430\u0432\u043e - \u043b\u0438\u0441\u0442\u0430\u0442\u044c \u0438\u0441\u0442\u043e\u0440\u0438\u044e \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 \u043f\u043e \u043f\u044f\u0442\u044c \u0441\u0442\u0440\u043e\u043a.\n\n2 \u0438 8 - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432\u0432\u0435\u0440\u0445 <-> \u0432\u043d\u0438\u0437 \u043a \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0435\u043c\u0443 \u043f\u0440\u0438\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u043d\u043e\u043c\u0443 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044e, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0435\u0433\u043e \u0447\u0430\u0442.\n3 \u0438 9 - \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432\u0432\u0435\u0440\u0445 <-> \u0432\u043d\u0438\u0437 \u043a \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044e \u0441 \u043d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u043c, \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0435\u0433\u043e \u0447\u0430\u0442.\n5 - \u0446\u0438\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435.\n\n\u0412\u0430\u0436\u043d\u043e:\n\n\u0427\u0442\u043e\u0431\u044b \u0432\u043e\u0439\u0442\u0438 \u0432 \u0410\u0441\u044c\u043a\u0443 \u0438\u043b\u0438 \u041c-\u0410\u0433\u0435\u043d\u0442, \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u0438 \u043f\u0430\u0440\u043e\u043b\u044c \u0410\u0441\u044c\u043a\u0438 \u0438\u043b\u0438 \u043b\u043e\u0433\u0438\u043d \u0438 \u043f\u0430\u0440\u043e\u043b\u044c \u041c-\u0410\u0433\u0435\u043d\u0442\u0430."));
                    MainCanvas.animator.addPage(page);
                    return;
                }
                case 97: {
                    // The page's actions are local action arrays. Back leads to the guest login
                    // (79) when the skin has an entry for the hash of "splash.png", and to exit
                    // (53) otherwise. The left action is 100 in both branches.
                    Page page;
                    (page = new Page("Не можете войти?")).enabled = false;
                    if (Belrivex.interfaceSkin.hasEntry("splash.png".hashCode())) {
                        page.fallbackText = "Назад";
                        page.rightAction = new byte[]{1, 0, 79};
                        page.title = "";
                        page.leftAction = new byte[]{1, 0, 100};
                    } else {
                        page.fallbackText = "Выход";
                        page.rightAction = new byte[]{1, 0, 53};
                        page.title = "";
                        page.leftAction = new byte[]{1, 0, 100};
                    }
                    page.addElement(new TextItem("\u0412\u0435\u0440\u043e\u044f\u0442\u043d\u043e \u0443 \u0442\u0435\u0431\u044f \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d GPRS. \u042d\u0442\u0443 \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u0443 \u043c\u043e\u0436\u043d\u043e \u0440\u0435\u0448\u0438\u0442\u044c \u043f\u0440\u043e\u0441\u0442\u043e \u0438 \u0431\u044b\u0441\u0442\u0440\u043e \u043e\u0434\u043d\u0438\u043c \u0438\u0437 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0445 \u0441\u043f\u043e\u0441\u043e\u0431\u043e\u0432:\n\n1. \u0417\u0430\u0439\u0442\u0438 \u043d\u0430 \u0441\u0430\u0439\u0442 \"\u0410\u043a\u0446\u0438\u0438\" www.portal.example \u0438 \u0432 \u0440\u0430\u0437\u0434\u0435\u043b\u0435 \"\u041f\u043e\u043c\u043e\u0449\u044c\" \u043e\u0437\u043d\u0430\u043a\u043e\u043c\u0438\u0442\u044c\u0441\u044f \u0441 \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0435\u0439 \u043a\u0430\u043a \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0442\u0432\u043e\u0435 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e;\n2. \u0417\u0430\u0439\u0442\u0438 \u0432 \u043b\u044e\u0431\u043e\u0439 \u0441\u0430\u043b\u043e\u043d \u0441\u0432\u044f\u0437\u0438 (\u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 \u0432 \"\u0421\u0432\u044f\u0437\u043d\u043e\u0439\"), \u0433\u0434\u0435 \u0442\u0435\u0431\u0435 \u043f\u043e\u043c\u043e\u0433\u0443\u0442 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c GPRS-Internet;\n3. \u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c\u0441\u044f \u043a \u0442\u0432\u043e\u0435\u043c\u0443 \u0441\u043e\u0442\u043e\u0432\u043e\u043c\u0443 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0443 \u0441 \u043f\u0440\u043e\u0441\u044c\u0431\u043e\u0439 \u043f\u0440\u0438\u0441\u043b\u0430\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 GPRS-Internet \u043d\u0430 \u0442\u0432\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d."));
                    MainCanvas.animator.addPage(page);
                    return;
                }
                case 98: {
                    // The length counts the short and the int read here (6 bytes) plus the body.
                    // For example, a length of 20 leaves a 14-byte body. Lengths below 6, or
                    // bodies longer than what remains, throw EOFException.
                    int length = stream.readInt();
                    short type = stream.readShort();
                    stream.readInt();
                    if (length < 6 || length - 6 > stream.available()) {
                        throw new EOFException();
                    }
                    byte[] body = new byte[length - 6];
                    stream.read(body);
                    Packet packet;
                    (packet = new Packet(type)).write(body);
                    DataOutputStream out = packet.getDataStream();
                    Page page;
                    // The element list stays locked while the focused element's parent writes
                    // itself into the packet, which excludes other code that synchronizes on the
                    // same list.
                    synchronized ((page = MainCanvas.animator.getCurPage2()).elements) {
                        Widget focused;
                        (focused = page.getSelectedElement()).parent.save(out);
                    }
                    Navigator.send(packet);
                    Menu.cancelMode = true;
                    Menu.dirty = true;
                    return;
                }
                case 99: {
                    // Member login from the fields with ids 1 and 2 on the current page (the
                    // fields built by showGuestLogin).
                    Page page = MainCanvas.animator.getCurPage2();
                    Belrivex.guestLogin = false;

                    try {
                        Keys.accountId = Integer.parseInt(page.findById(1).getCaption());
                        Keys.accountName = page.findById(2).getCaption();
                    } catch (Exception e) {
                        Keys.accountId = 0;
                    }

                    boolean noAutoConnect;
                    // Credentials go to records 2 and 3 only while auto-connect is on.
                    // showGuestLogin fills its fields from those records.
                    if (!(noAutoConnect = RecordStorage.readBoolean("Options", 27))) {
                        RecordStorage.writeInt("Options", 2, Keys.accountId);
                        RecordStorage.writeString("Options", 3, "" + Keys.accountName);
                    }

                    Packet packet;
                    (packet = new Packet((short) 77)).write(Keys.accountId);
                    packet.write(Keys.accountName);
                    packet.write((byte) 3);
                    packet.write((byte) 0);
                    packet.write(Belrivex.defaultSmileIndex);
                    packet.write(Belrivex.refId);
                    packet.write(Navigator.getSessionId());
                    Navigator.send(packet);
                    Menu.cancelMode = true;
                    return;
                }
                case 101: {
                    LoginView session;
                    Page view;
                    // The login view's elements are copied into an array. Index 1 is the login, 3
                    // is the password and 4 is the save-password box.
                    Widget[] widgets = new Widget[(view = (session = (LoginView) Messenger.getCurrentSession()).getView()).elements.size()];

                    for (int i = 0; i < widgets.length; i++) {
                        widgets[i] = (Widget) view.elements.elementAt(i);
                    }

                    boolean savePassword = ((RadioButton) widgets[4]).selected;
                    String login = "";
                    byte service = Messenger.getCurrentService();
                    if (widgets[1].getCaption() != null) {
                        login = widgets[1].getCaption();
                    }

                    // Records are chosen by service: the login goes to service + 11 and the
                    // password to service + 13. For example, service 1 uses records 12 and 14.
                    RecordStorage.writeString("Options", service + 11, login);
                    String password = "";
                    if (widgets[3].getCaption() != null) {
                        int length;
                        // The password is cut to at most 8 characters. For example, "secret123"
                        // becomes "secret12".
                        int end = (length = widgets[3].getCaption().length() > 8 ? 8 : widgets[3].getCaption().length()) > 0 ? length : 0;
                        password = widgets[3].getCaption().substring(0, end);
                    }

                    // When saving is off, an empty string overwrites any stored password.
                    if (savePassword) {
                        RecordStorage.writeString("Options", service + 13, password);
                    } else {
                        RecordStorage.writeString("Options", service + 13, "");
                    }

                    Messenger messenger;
                    (messenger = Messenger.getCurrent()).sendCredentials(login, password);
                    Menu.cancelMode = true;
                    return;
                }
                case 120: {
                    // Sends the rest of the action after the 2-byte code to the server as raw
                    // bytes.
                    byte[] raw = new byte[data.length - 2];
                    stream.read(raw);
                    Navigator.send(raw);
                    Menu.cancelMode = false;
                    break;
                }
                case 160: {
                    // Layout after the code: an int that is skipped, then an int uin that becomes
                    // the contact id string.
                    stream.readInt();
                    int uin;
                    String contactId = Integer.toString(uin = stream.readInt());
                    Messenger messenger;
                    RosterScreen roster;
                    if ((roster = (RosterScreen) (messenger = Messenger.getInstance((byte) 0)).getRosterView()) != null) {
                        Contact contact;
                        // An unknown uin is added to the roster's unlisted group with status byte
                        // 13 before its chat is opened.
                        if ((contact = roster.findContact(contactId)) == null) {
                            Group group = roster.getUnlistedGroup();
                            contact = new Contact(messenger, contactId, contactId, group.getGroupId(), (byte) 13);
                            roster.addContact(contact);
                        }

                        if (contact != null) {
                            roster.handleEvent((ListEntry) contact);
                            MainCanvas.setScreen(new MessengerScreen());
                            messenger.setCurrentChat(contact.buildChatView());
                        }
                    } else {
                        MainCanvas.openScreen(2);
                    }
                    Menu.cancelMode = false;
                    return;
                }
                case 161: {
                    // Layout after the code: a pending value, a box title and initial text, all
                    // UTF. The box goes to the current messenger, which handles its commands.
                    String pending = stream.readUTF();
                    String title = stream.readUTF();
                    String text = stream.readUTF();
                    Messenger messenger;
                    if ((messenger = Messenger.getCurrent()) != null) {
                        messenger.pendingMessage = pending;
                        TextBox box;
                        (box = new TextBox(title, text, 1024, 0)).addCommand(TextInputBox.okCommand);
                        box.addCommand(TextInputBox.smileyCommand);
                        box.addCommand(TextInputBox.cancelCommand);
                        box.setCommandListener(messenger);
                        Belrivex.display.setCurrent(box);
                        return;
                    }
                    break;
                }
                case 500:
                    MainCanvas.setScreen(new ContactListScreen());
                    return;
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                case 507:
                case 508: {
                    // Codes 501 to 508 go to the current screen, which must be a
                    // ContactListScreen; the cast fails otherwise.
                    ContactListScreen screen;
                    (screen = (ContactListScreen) MainCanvas.getCurrentScreen()).handleCommand(command);
                    return;
                }
                case 515: {
                    // The URL box is handled by commandAction on the stored instance. OK sends the
                    // text as packet 5802.
                    TextBox box;
                    (box = new TextBox("Пойти на:", "", 128, TextField.URL)).addCommand(okCommand);
                    box.addCommand(cancelCommand);
                    box.setCommandListener(instance);
                    Belrivex.display.setCurrent(box);
                    return;
                }
                case 516:
                    MainCanvas.animator.dropForwardStack();
                    return;
                case 666:
                    MainCanvas.animator.addPage((Page) null);
                    return;
                case 667:
                    return;
                case 703: {
                    // Layout after the code: an int that is skipped, then an int echoed back in
                    // packet 703 together with the current free heap.
                    stream.readInt();
                    Packet packet;
                    (packet = new Packet((short) 703)).write(stream.readInt());
                    packet.write(Runtime.getRuntime().freeMemory());
                    Navigator.send(packet);
                    Menu.cancelMode = true;
                    return;
                }
                case 1001: {
                    // Same as inbound command 1001, apart from the leading int that is skipped.
                    // Shutdown follows if the platform took the URL or if the trailing flag byte
                    // is 1.
                    stream.readInt();
                    String url;
                    if ((url = stream.readUTF()).length() > 0) {
                        try {
                            boolean handled;
                            if ((handled = Belrivex.instance.platformRequest(url)) || stream.readByte() == 1) {
                                Belrivex.instance.shutdown();
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads an int length and then that many bytes. Returns null for a zero or negative length. A
     * length beyond the remaining bytes shows an error message and returns null instead of
     * throwing. Errors reading the length itself still propagate.
     */
    private static byte[] readByteArray(DataInputStream stream) throws IOException {
        int length;
        if ((length = stream.readInt()) <= 0) {
            return null;
        }
        try {
            if (length > stream.available()) {
                throw new EOFException();
            }
            byte[] buffer = new byte[length];
            stream.readFully(buffer);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            MainCanvas.addMessage("Ошибка!", "Ошибка загрузки картинки!");
            return null;
        }
    }

    /**
     * Like readByteArray, but silent: a bad length or any read error gives null and shows no
     * message.
     */
    private static byte[] readOptionalBytes(DataInputStream stream) {
        try {
            int length;
            if ((length = stream.readInt()) <= 0 || length > stream.available()) {
                return null;
            }
            byte[] buffer = new byte[length];
            stream.read(buffer);
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    public static void showMessage(String title, String text) {
        // Shown as message type 0 and followed by sound 2.
        MainCanvas.addMessage(title, text, (byte) 0);
        MainCanvas.playSound(2);
    }

    public static void showGuestLogin() {
        // Replaces the page history with the login page.
        MainCanvas.animator.clearHistory();
        Page page = new Page(Keys.appName);
        CollapsiblePanel guestPanel;
        (guestPanel = new CollapsiblePanel(-1, -1, 3, 0)).setTitle("Что такое гостевой вход?");
        guestPanel.addComponent(new TextItem("Возможность без регистрации пользоваться основными функциями Мобильного мира \"Акция\""));
        // The button's action array runs local command 95, the guest login.
        guestPanel.addComponent(new CommandItem("Гостевой вход", new byte[]{1, 0, 95}));
        page.addElement(guestPanel);
        LabelItem register = new LabelItem("Регистрация", new byte[]{0, 6, -91, 0, 0, 0, 0});
        page.addElement(register);
        register.hint = "Хотите зарегистрироваться?";
        // Records 2 and 3 hold the credentials that case 99 saves when auto-connect is on. A saved
        // id of 0 or below leaves the field empty.
        int savedId = RecordStorage.readInt("Options", 2);
        String savedPassword;
        String password = (savedPassword = RecordStorage.readString("Options", 3)) != null ? savedPassword : "";

        page.addElement(new TextItem("Акция.ID:"));
        TextFieldItem idField;
        (idField = new TextFieldItem("Пример: 12345", savedId > 0 ? Integer.toString(savedId) : "", TextField.NUMERIC)).index = 1;
        page.addElement(idField);
        page.addElement(new TextItem("Пароль:"));
        TextFieldItem passwordField;
        (passwordField = new TextFieldItem("Пример: ***", password.length() > 0 ? password : "", TextField.PASSWORD)).index = 2;
        passwordField.maxSize = 32;
        page.addElement(passwordField);
        page.addElement(new CommandItem("Подключиться", new byte[]{1, 0, 99}));
        page.addElement(new LabelItem("Забыли свои данные?", new byte[]{0, 6, -79, 0, 0, 0, 0}));
        // Focus goes to element 6, the connect button, when an id is remembered, and to element 3,
        // the id field, otherwise.
        page.selectedIndex = savedId > 0 ? 6 : 3;
        MainCanvas.animator.addPage(page);
    }

    /**
     * Builds the settings page. Each control's index (1 to 12) is the id that case 40 uses to read
     * it back, so ids and control types must stay in step between the two.
     */
    private static void showSettings() {
        Page page;
        (page = new Page("Настройки")).enabled = false;
        page.locked = true;
        TabNames tabs = new TabNames(new String[]{"Клиент", "Сервер"});
        ComponentBlock block = new ComponentBlock(tabs);
        String fontName = "Маленький";
        // Sizes 0, 3 and 6 map to the three names. Any other size keeps the first name.
        switch (MainCanvas.getFontSize()) {
            case 0:
                fontName = "Маленький";
                break;
            case 3:
                fontName = "Средний";
                break;
            case 6:
                fontName = "Большой";
                break;
            default:
                break;
        }

        block.addComponent(new TextItem("Шрифт:"));
        SelectItem fontSelect;
        (fontSelect = new SelectItem("Шрифт", fontName, 0, new String[]{"Маленький", "Средний", "Большой"})).index = 1;
        block.addComponent(fontSelect);
        RadioButton backlight;
        (backlight = new RadioButton("Управление подсветкой", BacklightController.enabled)).index = 2;
        block.addComponent(backlight);
        SelectItem brightness;
        (brightness = new SelectItem("Уровень яркости", Integer.toString(BacklightController.getLevel()) + "%", 0, new String[]{"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"})).index = 3;
        block.addComponent(brightness);
        brightness.hint = "Уровень яркости экрана (действует только при включенной подсветке на ограниченном количестве телефонов)";
        block.addComponent(new ColorBlock(5, 5, -2));
        SelectItem formatSelect;
        (formatSelect = new SelectItem("Формат не выбран", (String) null, 0, FormatList.getFormatNames())).index = 4;
        String format;
        // A missing format record shows as an empty caption.
        if ((format = RecordStorage.readString("Options", 21)) == null) {
            format = "";
        }

        formatSelect.setCaption(format);
        formatSelect.hint = "Можно выбрать формат съемки для камеры. При проблемах выбирайте размеры поменьше.";
        block.addComponent(formatSelect);
        RadioButton sound;
        (sound = new RadioButton("Звук", Keys.soundEnabled)).index = 5;
        block.addComponent(sound);
        sound.hint = "Вы можете включить, либо выключить звук, который играет при получении сообщения и удачном входе в Belrivex";
        RadioButton vibro;
        (vibro = new RadioButton("Вибрация", Keys.vibroEnabled)).index = 6;
        block.addComponent(vibro);
        RadioButton autoConnect;
        (autoConnect = new RadioButton("Автоподключение", !RecordStorage.readBoolean("Options", 27))).index = 7;
        block.addComponent(autoConnect);
        block.addComponent(new ColorBlock(5, 5, -2));
        block.addComponent(new TextItem("Настройки Messenger'а"));
        RadioButton hideOffline;
        (hideOffline = new RadioButton("Скрывать offline контакты", Messenger.isShowAvatars())).index = 8;
        block.addComponent(hideOffline);
        RadioButton showUin;
        (showUin = new RadioButton("Показывать UIN контактов", Messenger.isNotificationsEnabled())).index = 9;
        block.addComponent(showUin);
        Messenger messenger;
        RosterScreen roster;
        // Control 10 exists only when a messenger with a roster view exists. Its checked state
        // means the roster is not grouped.
        if ((messenger = Messenger.getCurrent()) != null && (roster = (RosterScreen) messenger.getRosterView()) != null) {
            RadioButton hideGroups;
            (hideGroups = new RadioButton("Не отображать группы в текущем месседжере (" + messenger.getName() + ")", !roster.isGrouped())).index = 10;
            block.addComponent(hideGroups);
        }

        block.addComponent(new TextItem("Скорость прокрутки:"));
        String[] speeds = {"Очень медленно", "Медленно", "Средне", "Быстро", "Очень быстро"};
        SelectItem speedSelect = new SelectItem("Выберите ту скорость, которая вас устроит.", fontName, 0, speeds);
        int speed;
        // A missing or negative record 23 selects index 3.
        if ((speed = RecordStorage.readInt("Options", 23)) < 0) {
            speed = 3;
        }

        speedSelect.setSelectedIndex(speed);
        speedSelect.index = 11;
        block.addComponent(speedSelect);
        RadioButton plainInput;
        (plainInput = new RadioButton("Использовать старую систему выбора из списков и ввода текста", Keys.plainInput)).index = 12;
        block.addComponent(plainInput);
        // Save runs local command 40.
        block.addComponent(new CommandItem("Сохранить", new byte[]{1, 0, 40}));
        tabs.addComponent(block);
        page.addElement(tabs);
        page.selectedIndex = 0;
        MainCanvas.animator.addPage(page);
    }

    /**
     * Element 2 is the phone field that case 11 reads, and the page opens focused on it.
     */
    private static void showSmsInvite() {
        Page page;
        (page = new Page(Keys.appName)).addElement(new TextItem("Благодаря данной возможности, Вы можете отправить SMS другу, которая запустит Belrivex на Его телефоне. Вы сможете общаться, значительно экономя свои деньги."));
        page.addElement(new TextItem("Номер телефона:"));
        page.addElement(new TextFieldItem("Пример: +71234567890", "", TextField.PHONENUMBER));
        page.addElement(new ColorBlock(20, 3, -2));
        page.addElement(new ColorBlock(MainCanvas.contentWidth - 5, 1, Palette.color(14)));
        // Send runs local command 11.
        page.addElement(new CommandItem("Отправить", new byte[]{1, 0, 11}));
        page.selectedIndex = 2;
        MainCanvas.animator.addPage(page);
    }

    /**
     * Elements 2 and 4 are the phone and text fields that case 13 reads. Send runs local command
     * 13.
     */
    private static void showSmsSend() {
        Page page;
        (page = new Page(Keys.appName)).addElement(new TextItem("Отправьте SMS другу, не выходя из Belrivex"));
        page.addElement(new TextItem("Номер телефона:"));
        page.addElement(new TextFieldItem("Пример: +71234567890", "", TextField.PHONENUMBER));
        page.addElement(new TextItem("Текст сообщения:"));
        page.addElement(new TextFieldItem("", "", TextField.ANY));
        page.addElement(new ColorBlock(20, 3, -2));
        page.addElement(new ColorBlock(MainCanvas.contentWidth - 5, 1, Palette.color(14)));
        page.addElement(new CommandItem("Отправить", new byte[]{1, 0, 13}));
        page.selectedIndex = 2;
        MainCanvas.animator.addPage(page);
    }

    /**
     * Handles the URL TextBox from case 515. OK sends its text as packet 5802 and returns to the
     * canvas; cancel only returns. Any other command is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            Packet packet;
            (packet = new Packet((short) 5802)).write(((TextBox) displayable).getString());
            Navigator.send(packet);
            Belrivex.display.setCurrent(MainCanvas.instance);
            return;
        }
        if (command == cancelCommand) {
            Belrivex.display.setCurrent(MainCanvas.instance);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // With erased generics the cast is not checked at run time, so the original throwable
        // leaves unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), although the method never returns.
        throw (T) thrown;
    }
}
