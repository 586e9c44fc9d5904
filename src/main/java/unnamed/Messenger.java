/*
 * Keeps one lazily created instance per chat service and a static current-service index that the
 * login form, title and session lookups follow. Each instance loads its icon sets, builds outgoing
 * packets that start with its service byte, sends them through Navigator, and handles server
 * replies read from a DataInputStream. These replies cover authorisation, the contact list and
 * status, and they move the session from a login view to a roster view. The avatar and
 * notification flags are static and persisted in the "Options" record store. The class is also the
 * command listener for the chat text box, sending typed text to the contact looked up by
 * pendingMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class Messenger implements CommandListener {
	public static final String serviceNames[] = {
		"Nova Chat", "Аська"
	};
	
	/**
	 * These codes name the resource folders under /comm/, in the same order as serviceNames.
	 */
	private static String[] serviceCodes = new String[] {"Belrivex", "ICQ"};
	
	public static final int serviceCount = serviceNames.length;
	
	public static int lastIndex;
	
	private static byte[] serviceIds = new byte[serviceCount];

	private static byte currentService = 0;
	
	/**
	 * The "Options" slots used by this class are 16 (avatars), 20 (notifications disabled), 11 +
	 * type (saved id), 13 + type (saved password) and 17 + type (flat roster).
	 */
	private static boolean notificationsDisabled = 
		RecordStorage.readBoolean("Options", 20);

	private static boolean showAvatars = 
		RecordStorage.readBoolean("Options", 16);
	
	private static final Messenger[] instances = new Messenger[serviceCount];
	
	private SessionView session;
	
	private final byte serviceType;
	private boolean needsLogin;
	private String userId, password;
	
	private byte statusCode;
	private byte pendingCount;
	
	private static Image defaultIcon;

	static {
		try{
			defaultIcon = Belrivex.interfaceSkin.getImage("icqmsg-icon.png");
		}catch(Exception e){}
		for(int i = 0; i < serviceCount; i++) {
			serviceIds[i] = (byte)i;
		}
	}
	
	private final short iconHeight,
		iconWidth;
	
	private Image statusIcons[];
	public static SpriteSheet xstatusIcons;
	
	private final Image groupIcons[];
	
	/** Значок сообщения от контакта */
	private Image messageIcon;
	
	private static final Image blankIcon = Image.createImage(16, 16);

	public Menu currentChat;
	final SortedVector contactList;
	private int contactIndex;

	public String pendingMessage;

	public int unreadCount = 0;
	
	private static Vector eventQueue = new Vector();
	
	/**
	 * Queues a log entry and shows a popup. The packet is not sent here; it is serialized to bytes
	 * and handed to the popup.
	 */
	public final void requestAuthorization(String uin, String msg) {
		eventQueue.addElement(new UserRequestLog(this, uin, msg));
		
		Packet p = new Packet((short) 119); 
		p.writeByte((byte) 1);
		p.writeShort((short) 120); 
		
		p.writeShort((short) 119);
		p.writeByte(serviceType);
		p.writeString(uin);
		p.writeByte((byte) 1);

		byte[] eq = p.toBytes();
		
		String text = "Запрос авторизации от " + uin + ":\n\n" + msg;
		PopupMessage message = new PopupMessage("ICQ", text, 
				(byte) 5, eq, null, (byte) 0);
		MainCanvas.messages.addElement(message);
	}
	
	/**
	 * Exceptions from the constructor are swallowed, so this can return null. Building a non-zero
	 * service may call this again for service 0, which the reentrant lock allows.
	 */
	public static synchronized Messenger getInstance(byte id) {
		if(instances[id] == null)
			try{
				instances[id] = new Messenger(id);
			}catch(Exception e){}
		return instances[id];
	}
	
	public static int getServiceCount() {
		return instances.length;
	}
	
	public static byte getCurrentService() {
		return currentService;
	}

	public static Messenger getCurrent() {
		// When Belrivex.guestLogin is set, service 0 is never returned; the selection switches to 1
		// and a notice is added.
		if(Belrivex.guestLogin && currentService == 0) {
			currentService = 1;
			MainCanvas.addMessage("Внимание!", "Служба обмена мгновенными " +
					"сообщениями Nova-Chat доступна только зарегистрированным " +
					"пользователям.");
		}
		return getInstance(currentService);
	}
	
	public static SessionView getCurrentSession() {
		return getInstance(currentService).session;
	}
	
	//prev
	public static synchronized void selectPrevious() {
		// Wraps below zero to the last service; with two services, 0 becomes 2 and then 1.
		int prev = currentService;
		if (currentService <= 0)
			currentService = (byte)instances.length;

		currentService--;
		if (prev != currentService) {
			// A login form and screen 2 appear only when the selection changed and the new service
			// still needs a login.
			Page login = getCurrent().buildLoginForm();
			if (login != null) {
				getInstance(currentService).session = new LoginView(login);
				MainCanvas.openScreen(2);
			}
		}
	}
	
	//next
	public static synchronized void selectNext() {
		// Wraps past the end back to zero; with two services, 1 becomes 2 and then 0.
		int prev = currentService;
		currentService++;

		if (currentService >= instances.length)
			currentService = 0;

		if (prev != currentService) {
			Page login = getCurrent().buildLoginForm();
			if (login != null) {
				getInstance(currentService).session = new LoginView(login);
				MainCanvas.openScreen(2);
			}
		}
	}
	
	public static synchronized void selectService(int type) {
		setService(type);
		Page login = getCurrent().buildLoginForm();
		if (login != null) {
			getInstance(currentService).session = new LoginView(login);
		}

		// Unlike selectNext and selectPrevious, this opens screen 2 even when no login form was
		// built.
		MainCanvas.openScreen(2);
	}
	
	public static synchronized void setService(int service) {
		// Out-of-range values leave the selection unchanged.
		if (service >= 0 && service < instances.length) {
			if(Belrivex.guestLogin && service == 0) service = 1;
			currentService = (byte)service;
		}
	}
	
	public final void updateNeedsLogin() {
		// Service 0 never counts as needing a login here; the others do until they have a session.
		needsLogin = currentService != 0  
				&& getCurrentSession() == null;
	}
	
	public final void toggleGrouping() {
		try {
			// If the session is not a RosterScreen, the cast fails, the exception is swallowed and
			// the session stays as it was.
			if (session != null)
				session = ((RosterScreen)session).toggleGrouping();
		} catch(Exception e) {}
	}	
	
	public final RosterScreen getSession() {
		return session instanceof RosterScreen ? (RosterScreen)session : null;
	}
	
	public final void toggleUnreadOnly() {
		try {
			session = ((RosterScreen)session).toggleUnreadOnly();
		}catch(Exception e){}
	}
	
	private Messenger(byte type) {
		contactList = new SortedVector(8, (byte)0);
		this.serviceType = type;
		// Service 0 starts logged in with status 1; the others start logged out with status 0.
		this.needsLogin = type != 0;
		this.statusCode = type == 0? 1: (byte)0;
		
		int count;
		
		groupIcons = new Image[3];
		for(int i = 0; i < 3; i++) {
			try {
				groupIcons[i] = Image.createImage("/comm/" + serviceCodes[type]
						+ "/groups/" + i + ".png");
			} catch (Exception e) {
				// A missing group icon falls back to service 0's, which creates that instance
				// first if needed.
				if(type != 0) groupIcons[i] = getInstance((byte)0).groupIcons[i];
			}
		}
		
		count = 0;
		Image tmp[] = new Image[15];
		try {
			// Loads consecutively numbered status icons and stops at the first missing one; if
			// files 0 to 9 exist, count ends at 10.
			for(int i = 0; i < tmp.length; i++) {
				tmp[i] = Image.createImage("/comm/" + serviceCodes[type]
				                   				+ "/status/" + i + ".png");
				count++;
			}
		} catch (Exception e) {}
		
		if(count == 0){
			if(type != 0)
				statusIcons = getInstance((byte) 0).statusIcons;
		} else {
			statusIcons = new Image[count];
			System.arraycopy(tmp, 0, statusIcons, 0, count);
		}
		
		if( xstatusIcons == null){
			xstatusIcons = new SpriteSheet("/comm/ICQ/xstatus/xstatuses.png", 16, 16);
		}
		
		try {
			messageIcon = Image.createImage("/comm/" + serviceCodes[type]
					+ "/message.png");
		} catch (Exception e) {
			messageIcon = defaultIcon;
		}
		
		// Icon size is taken from the first status icon, so the array must hold at least one
		// image.
		iconWidth = (short) statusIcons[0].getWidth();
		iconHeight = (short) statusIcons[0].getHeight();
	}
	
	final Packet createPacket(short type) {
		Packet p = new Packet(type);
		p.writeByte(serviceType);
		return p;
	}
	
	/**
	 * The credentials are kept so handleStatusUpdate can log in again without the form.
	 */
	public final void sendCredentials(String no, String password) {
		Packet p = createPacket((short) 101);// connection info
		userId = no;
		this.password = password;
		p.writeString(no);
		p.writeString(password);
		Navigator.send(p);
	}
	
	public final void handleAuthResponse(DataInputStream in) {
		try {
			String reason = in.readUTF();
			
			// An empty reason means success. Only when the reason mentions an invalid password is
			// the saved password record blanked and the stored password dropped, which stops
			// automatic re-login.
			if (reason.equals("")) { // no error
				if(serviceType != 0) sendPing();
			} else {
				Menu.cancelMode = false;
				
				// "Неправильный"
				boolean invalidEntered = reason.indexOf("Неправильный ") >= 0
						|| reason.indexOf("Не правильный")	>= 0;
				
				// "пароль"
				boolean pass = reason.indexOf("пароль") >= 0;
				
				if (invalidEntered && pass) {
					RecordStorage.writeRecord("Options", 13 + serviceType, "".getBytes());
					password = null;
				}
				
				MainCanvas.addMessage("Ошибка авторизации", reason, (byte) 1);
			}
		} catch (Throwable th) {
			// Rethrows any failure unchecked, so the method needs no throws clause.
			throw sneakyThrow(th);
		}
	}
	
	public final void sendPing() {
		Packet p = createPacket((short) 103);
		Navigator.send(p);
	}
	
	public final void readContacts(DataInputStream in) {
		try {
			// The per-service option chooses a flat roster over the grouped ItemList.
			boolean flat = RecordStorage.readBoolean("Options", 17 + serviceType);
			if(flat)
				session = new FlatRoster(this, in);
			else 
				session = new ItemList(this, in);
			// needsLogin is cleared only when the roster was built; if reading fails, an error
			// message is shown instead.
			needsLogin = false;
		} catch(Exception e) {
			MainCanvas.addMessage("Ошибка", 
				"Не удалось получить список контактов для " +
					"сервиса " + getName(), (byte) 1);
		}
		Menu.cancelMode = false;
	}
	
	public final String getName() {
		return serviceNames[serviceType];
	}

	public final void handleStatusUpdate(DataInputStream in) {
		try {
			// A positive first byte means success; the message is read only when bytes remain.
			boolean success = in.readByte() > 0;
			String msg = null;
			
			//msg can be empty
			if (in.available() > 0) {
				msg = in.readUTF();
			}

			// The connection is treated as down until the re-sent credentials succeed. Without
			// stored credentials, the service is flagged for a new login.
			statusCode = 0;
			// repeat login if needed
			if(serviceType != 0) {
				if (success && userId != null && password != null) {
					sendCredentials(userId, password);
				} else {
					needsLogin = true;
				}
			}
			
			if(msg != null)
				MainCanvas.addMessage("Ошибка", msg, (byte) 1);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final void sendStatus(byte st) {
		Packet p = createPacket((short) 107);
		p.writeByte((byte) st);

		Navigator.send(p);
	}
	
	public final void sendStatusMessage(byte b, String str) {
		Packet p = createPacket((short) 107);
		
		new StringBuffer().append("Setting status ")
			.append(b).append(" ")
			.append(str).toString();
		
		p.writeByte(b);
		p.writeString(str);//can be null
		Navigator.send(p);
	}
	
	public final void handleSetStatus(DataInputStream in) {
		try {
			byte status = in.readByte();
			
			// A negative value carries a count rather than a status. For example, -3 sets
			// pendingCount to 3 and leaves statusCode unchanged.
			if (status < 0) {
				pendingCount = (byte) -status;
				return;
			}
			
			this.statusCode = status;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public final void toggleAvatars() {
		showAvatars = !showAvatars;
		
		RecordStorage.writeBoolean("Options", 16, 
				showAvatars);
		
		if(showAvatars && session != null) {
			((RosterScreen)session).fixSelection();
		}
	}
	
	public static void setAvatars(boolean on) {
		showAvatars = on;
		
		RecordStorage.writeBoolean("Options", 16, showAvatars);
	}
	
	public final void setNotifications(boolean on) {
		// Stored inverted, so the record holds true when notifications are off.
		notificationsDisabled = !on;
        RecordStorage.writeBoolean("Options", 20, notificationsDisabled);
        if(notificationsDisabled && session != null) {
			((RosterScreen)session).fixSelection();
		}
	}
	
	public final void addContact(Selectable item) {
		contactList.insertSorted(item);
	}
	
	public final void removeContact(Selectable item) {
		int ind = contactList.indexOf(item);
		if(ind >= 0) {
			// Keeps contactIndex on the same element after the shift; removing index 2 while
			// contactIndex is 5 leaves it at 4.
			if(ind <= contactIndex && contactIndex > 0)
				contactIndex--;
			contactList.removeElementAt(ind);
		}
	}
	
	/**
	 * With next set, the index moves backwards and wraps from 0 to the last entry; otherwise it
	 * moves forwards and wraps to 0. A group that is not in the list selects entry 0.
	 */
	public final void selectAdjacentContact(boolean next) {
		RosterScreen ms = (RosterScreen)this.session;
		if(ms != null && contactList.size() > 0){
			Selectable group = ms.getSelectedGroup();
			int ind = contactList.indexOf(group);
			if(ind < 0)
				ind = 0;
			else if(next){
				if(ind <= 0)
					ind = contactList.size();
				ind--;
			} else {
				ind++;
				if(ind >= contactList.size())
					ind = 0;
			}
			
			ms.handleEvent((Selectable)contactList.elementAt(ind));
		}
	}
	
	public final byte getServiceType() {
		return serviceType;
	}
	
	public final Image getStatusIcon(int id) {
		try{
			// An out-of-range id yields the blank 16x16 image instead of an exception.
			return statusIcons[id];
		}catch(Exception e){ // just in case
			return blankIcon;
		}
	}
	
	public final short getIconWidth() {
		return iconWidth;
	}
	
	public final short getIconHeight() {
		return iconHeight;
	}
	
	public final Image getGroupIcon(int id) {
		return groupIcons[id];
	}
	
	public final SessionView getRosterView() {
		return getSession();
	}
	
	public static boolean isShowAvatars() {
		return showAvatars;
	}
	
	public static boolean isNotificationsEnabled() {
		return !notificationsDisabled;
	}
	
	public final Image getMessageIcon() {
		return messageIcon;
	}
	
	public final int getStatusCode() {
		return statusCode;
	}
	
	public final int getPendingCount() {
		return pendingCount;
	}
	
	public final void setCurrentChat(Menu chat) {
		// its parent to return later
		chat.parent = MainCanvas.getCurrentScreen();
		MainCanvas.setScreen(chat);
		currentChat = chat;
	}
	
	public final boolean hasUnread() {
		return unreadCount > 0;
	}
	
	/**
	 * Returns null when no login is needed. The saved id and password are prefilled, and a stored
	 * "\0" counts as empty.
	 */
	private Page buildLoginForm() {
		updateNeedsLogin();
		if(!needsLogin)
			return null; // dont need
		
		Page login = new Page(getName(), (byte) 2, serviceType);
		String savedId = RecordStorage.readString("Options", 11 + serviceType);
		String savedPassword = RecordStorage.readString("Options", 13 + serviceType);
		
		String uin = savedId != null && !savedId.equals("\0")? savedId: "";
		String password = savedPassword != null 
				&& !savedPassword.equals("\0")? savedPassword: "";
		
		// Form elements sit at indices 0 to 6: focus starts on the id field (1) and jumps to the
		// connect command (6) when an id is already known.
		login.selectedIndex = 1;
		login.addElement(new TextItem("Введите ваш номер"));
		login.addElement(new TextFieldItem("Введите здесь свой UIN", uin, TextField.NUMERIC));
		
		login.addElement(new TextItem("Ваш пароль"));
		login.addElement(new TextFieldItem("Введите здесь свой пароль", password, TextField.PASSWORD));

		// "Remember" starts checked whenever a saved password was found.
		login.addElement(new RadioButton("Запомнить", password.length() > 0));
		login.addElement(new ColorBlock(20, 3, -2));

		login.addElement(new CommandItem("Подключиться", new byte[]{
			1, 0, 101
		}));

		login.root = MessengerScreen.createLoginMenu();
		
		if(uin.length() > 0)
			// so you wont have to enter it every way
			login.selectedIndex = 6;
		
		return login;
	}

	public static String getTitle() {
		try {
			Messenger current;
			// The title is just the service name until a user id has been sent; any failure yields
			// "Messenger".
			if(((current = getCurrent()).userId == null)
				|| (current.userId.length() == 0)) {
				return current.getName();
			}
			
			return current.getName() + " - " + current.userId;
		} catch(Exception e) {
			return "Messenger";
		}
	}

	public final boolean isNeedsLogin() {
		return needsLogin;
	}
	
	public final void markNeedsLogin() {
		needsLogin = true;
	}
	
	/**
	 * Shifts the index by currentService - 1 and wraps by a single step. With currentService 1 and
	 * two services, index 2 becomes 2, which exceeds 1, so 0 is returned.
	 */
	public static int wrapIndex(int index) {
		index += currentService - 1;
		if(index > serviceCount - 1)
			index = 0;
		else if(index < 0)
			index = serviceCount - 1;
		
		return index;
	}
	
	public final void commandAction(Command command, Displayable screen) {
		TextBox box = (TextBox) screen;
		SessionView session = this.session;
		
		RosterScreen roster = (RosterScreen) session;
		
		// pendingMessage holds the key used to find the contact this text box belongs to.
		Contact contact = roster.findContact(this.pendingMessage);
		
		if(command == TextInputBox.okCommand) {
			String text;
			// Blank or whitespace-only input is ignored.
			if((text = box.getString()) != null && text.length() > 0 
				&& text.trim().length() > 0) {
				text = text.replace('~', '-');
				// send text
				Messenger service = contact.messenger;

				// While the status is 0, the text is not sent. It is still added to the chat below
				// after the warning.
				if (service.getStatusCode() == 0) {
					MainCanvas.addMessage("Ошибка",
							"Соединение с " + contact.messenger.getName() + " потеряно." +
									" Сообщение будет отправлено при повторном подключении." ,
					(byte) 1);
				} else {
					contact.sendMessage(text);
				}
				// Smiley replacement applies only to the local copy shown in the chat, after
				// sending.
				text = Smiles.replaceSmiles(text);
				ChatMessage msg = new ChatMessage(text, true,
						false,
						true,
						System.currentTimeMillis());

				contact.addMessage(msg);
			}
		}else if(command == TextInputBox.smileyCommand) {
			MainCanvas.setScreen(new SmileyScreen(box, MainCanvas.getCurrentScreen()));
		}
		// Every command, including cancel, returns the display to the main canvas.
		Belrivex.display.setCurrent(MainCanvas.instance);
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
