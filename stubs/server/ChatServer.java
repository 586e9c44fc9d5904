package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the real chat server, which cannot be had here. It is written from the client's
 * callers (NetworkClient, Page and the widgets' load(), MenuItem, RosterScreen, Messenger, Contact,
 * ResourceLoadScreen, ImageCache) and speaks exactly their protocol, both ways framed as short
 * type, int length, payload (payloads uncompressed).
 * Every reply is computed from the server's own state; nothing is canned or recorded.
 *
 * Usage: java server.ChatServer [port [stateDir [bundleDir]]]
 * (defaults 7777, the system property server.state or TMPDIR/belrivex-server, and the system
 * property server.bundle or stubs/server/bundle). Listens on 127.0.0.1 and logs every packet.
 */
public final class ChatServer {
	/** All state; also the lock every packet is handled under. */
	static Store store;
	static File bundleDir;
	static final List<Session> sessions = new ArrayList<Session>();

	private ChatServer() {
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
		File stateDir = new File(args.length > 1 ? args[1]
				: System.getProperty("server.state", new File(System.getProperty("java.io.tmpdir"), "belrivex-server").getPath()));
		bundleDir = new File(args.length > 2 ? args[2] : System.getProperty("server.bundle", "stubs/server/bundle"));
		store = Store.load(stateDir);
		if (!new File(bundleDir, "splash.png").isFile()) {
			log("warning: no splash.png in " + bundleDir.getAbsolutePath() + " (start from the project folder or pass the bundle folder)");
		}
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		log("stand-in chat server on 127.0.0.1:" + port + ", state " + stateDir.getAbsolutePath() + ", "
				+ store.accounts.size() + " accounts, bundle " + bundleDir.getAbsolutePath());
		int count = 0;
		while (true) {
			Socket socket = listener.accept();
			Session s = new Session(socket, ++count);
			synchronized (store) {
				sessions.add(s);
			}
			new Thread(s, "session-" + count).start();
		}
	}

	static synchronized void log(String line) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line);
	}

	// ---- presence, all called under the store lock ----

	/** Accounts with at least one logged-in connection. */
	static int onlineCount() {
		List<Store.Account> seen = new ArrayList<Store.Account>();
		for (Session s : sessions) {
			if (s.account != null && !seen.contains(s.account)) seen.add(s.account);
		}
		return seen.size();
	}

	/** Connections where this account has its contact list of the service open. */
	static List<Session> listening(Store.Account a, int svc) {
		List<Session> list = new ArrayList<Session>();
		for (Session s : sessions) {
			if (s.im[svc] == a && s.hasRoster[svc]) list.add(s);
		}
		return list;
	}

	/** Status of target as viewer sees it: 14 until target lets viewer see it, else 0 when away from the service. */
	static int visibleStatus(String viewerLogin, Store.Account target, int svc) {
		if (target == null) return 0;
		if (!target.openAuth && !target.rosters[svc].allowed.contains(viewerLogin)) return 14;
		return listening(target, svc).isEmpty() ? 0 : target.chosenStatus[svc];
	}

	/** 152 to every open contact list of the service that holds a. */
	static void notifyPresence(Store.Account a, int svc) {
		String login = a.login();
		for (Session s : sessions) {
			Store.Account owner = s.im[svc];
			if (owner == null || !s.hasRoster[svc] || !owner.rosters[svc].contacts.containsKey(login)) continue;
			// an empty notice is left out: the client would show it as an empty notice block in the chat
			Out o = new Out().b(svc).u("").u(login).b(visibleStatus(owner.login(), a, svc));
			s.send(152, (a.notice[svc].length() > 0 ? o.u(a.notice[svc]) : o).done());
		}
	}
}
