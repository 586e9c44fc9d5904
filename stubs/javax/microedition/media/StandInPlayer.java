package javax.microedition.media;

import java.util.Vector;

/**
 * Stand-in (with the stand-in Manager): the state machine and listener events shared by
 * CapturePlayer and StreamPlayer. Events are delivered in order on one background thread, as
 * JSR-135 requires, so a listener may stop or close the player from playerUpdate.
 */
abstract class StandInPlayer implements Player {

	private static final Vector queue = new Vector();
	private static Thread dispatcher;

	private final Vector listeners = new Vector();
	private final String contentType;
	protected int state = UNREALIZED;
	protected int loopCount = 1;
	private long startedAt;
	private long mediaTime;

	StandInPlayer(String contentType) {
		this.contentType = contentType;
		org.microemu.MIDletBridge.addMediaPlayer(this);
	}

	/** Called when the player enters STARTED (after the state change). */
	protected void onStart() {
	}

	/** Called when the player leaves STARTED by stop() (before STOPPED is posted). */
	protected void onStop() {
	}

	protected void onClose() {
	}

	public synchronized void realize() throws MediaException {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			startedAt = System.currentTimeMillis();
			post(PlayerListener.STARTED, new Long(mediaTime * 1000L));
			onStart();
		}
	}

	public synchronized void stop() throws MediaException {
		if (state == STARTED) {
			mediaTime += System.currentTimeMillis() - startedAt;
			state = PREFETCHED;
			onStop();
			post(PlayerListener.STOPPED, new Long(mediaTime * 1000L));
		}
	}

	/** The media reached its end: back to PREFETCHED, END_OF_MEDIA posted. */
	protected synchronized void ended() {
		if (state == STARTED) {
			state = PREFETCHED;
			long duration = getDuration();
			mediaTime = 0;
			post(PlayerListener.END_OF_MEDIA, new Long(duration));
		}
	}

	public synchronized void deallocate() {
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state != CLOSED) {
			onClose();
			state = CLOSED;
			org.microemu.MIDletBridge.removeMediaPlayer(this);
			post(PlayerListener.CLOSED, null);
		}
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		mediaTime = Math.max(0, now / 1000L);
		startedAt = System.currentTimeMillis();
		return mediaTime * 1000L;
	}

	public synchronized long getMediaTime() {
		long ms = mediaTime + ((state == STARTED) ? System.currentTimeMillis() - startedAt : 0);
		return ms * 1000L;
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return contentType;
	}

	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String type) {
		return null;
	}

	/** Queues an event; the listeners are read when it is delivered. */
	protected final void post(String event, Object data) {
		synchronized (queue) {
			queue.addElement(new Object[]{this, event, data});
			if (dispatcher == null) {
				dispatcher = new Thread("media events") {
					public void run() {
						deliverEvents();
					}
				};
				dispatcher.setDaemon(true);
				dispatcher.start();
			}
			queue.notifyAll();
		}
	}

	private static void deliverEvents() {
		while (true) {
			Object[] item;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				item = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			StandInPlayer player = (StandInPlayer) item[0];
			Object[] targets;
			synchronized (player.listeners) {
				targets = new Object[player.listeners.size()];
				player.listeners.copyInto(targets);
			}
			for (int i = 0; i < targets.length; i++) {
				try {
					((PlayerListener) targets[i]).playerUpdate(player, (String) item[1], item[2]);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
