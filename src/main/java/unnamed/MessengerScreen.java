package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * The messenger screen (screen 2). It shows the session of the current service, the login form
 * or the contact list, and routes the keys to it. In the contact list: UP/DOWN move, FIRE opens a
 * chat or folds a group, LEFT/RIGHT change the service, 1 grouped/flat view, 2/8 pinned contacts,
 * 3/9 contacts with unread messages, 4/6 five rows, 5 the unread-only list, 7 hide offline. The
 * left soft key opens the session's menu, the right one leaves to the pages.
 */
public final class MessengerScreen extends Menu {

	/**
	 * The menu of the login form: main menu, settings, help and exit.
	 */
	public static MenuItem createLoginMenu() {
		MenuItem root = new MenuItem("Pazhosch menu");
		root.addChild(Menu.rootTitle);
		root.addChild(new MenuItem("Настройки", Packet.command((short) 52)));
		root.addChild(new MenuItem("Помощь", Packet.command((short) 96)));
		root.addChild(new MenuItem("Выход", Packet.command((short) 53)));
		return root;
	}

	private static RosterScreen getRoster() {
		return Messenger.getInstance(Messenger.getCurrentService()).getSession();
	}

	public final void paint(Graphics g) {
		SessionView session = Messenger.getCurrentSession();
		if (session != null) {
			session.paint(g);
		} else {
			// logged in, the contact list has not come yet
			g.setColor(Palette.color(50));
			g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
			MainCanvas.drawTopBar(g, Messenger.getTitle());
			MainCanvas.drawTextColor(g, 4, MainCanvas.topBarHeight() + 4, "Подождите...", Palette.color(16));
		}
		paintSoftKeys(g);
	}

	public final boolean handleEvent(InputEvent event) {
		dirty = true;
		if (hasSelection()) {
			return activeTitle.handleEvent(event);
		}
		boolean digit = event.keyOrX >= 48 && event.keyOrX <= 57;
		if (event.keyOrX == Keys.leftSoftKey || event.keyOrX == Keys.rightSoftKey) {
			return super.handleEvent(event);
		}
		SessionView session = Messenger.getCurrentSession();
		if (session instanceof LoginView) {
			if (((LoginView) session).handleInput(event)) {
				return true;
			}
			if (event.type == 1 && !digit) {
				changeService(event.actionOrY);
			}
			return false;
		}
		RosterScreen roster = getRoster();
		if (roster == null || digit) {
			return super.handleEvent(event);
		}
		switch (event.type) {
			case 1:
				changeService(event.actionOrY);
				// fall through: moves on key down and on repeat
			case 6:
				if (event.actionOrY == Canvas.UP) {
					roster.moveUp();
				} else if (event.actionOrY == Canvas.DOWN) {
					roster.moveDown();
				}
				return true;
			case 3:
				if (event.actionOrY == Canvas.FIRE) {
					roster.toggleSelected();
					return true;
				}
				break;
		}
		return super.handleEvent(event);
	}

	private static void changeService(int gameAction) {
		if (gameAction == Canvas.LEFT) {
			Messenger.selectPrevious();
		} else if (gameAction == Canvas.RIGHT) {
			Messenger.selectNext();
		}
	}

	protected final void onKey1() {
		Messenger.getCurrent().toggleGrouping();
	}

	protected final void onKey2() {
		Messenger.getCurrent().selectAdjacentContact(true);
	}

	protected final void onKey8() {
		Messenger.getCurrent().selectAdjacentContact(false);
	}

	protected final void onKey3() {
		if (getRoster() != null) {
			getRoster().moveSelection(true);
		}
	}

	protected final void onKey9() {
		if (getRoster() != null) {
			getRoster().moveSelection(false);
		}
	}

	protected final void onKey4() {
		if (getRoster() != null) {
			getRoster().moveBy(-5);
		}
	}

	protected final void onKey6() {
		if (getRoster() != null) {
			getRoster().moveBy(5);
		}
	}

	protected final void onKey5() {
		Messenger.getCurrent().toggleUnreadOnly();
	}

	protected final void onKey7() {
		Messenger.getCurrent().toggleAvatars();
	}

	public final void onLeftSoftKey() {
		resetTitle();
		if (activeTitle != null) {
			activeTitle.show(0, activeTitle.getMaxHeight());
			MainCanvas.playSound(4);
		}
	}

	public final void onRightSoftKey() {
		MainCanvas.showAnimator();
	}

	/**
	 * The login form's menu, or the menu of the selected contact or group.
	 */
	protected final MenuItem createTitle() {
		SessionView session = Messenger.getCurrentSession();
		if (session instanceof LoginView) {
			return ((LoginView) session).getMenu();
		}
		RosterScreen roster = getRoster();
		if (roster != null && roster.getSelectedGroup() != null) {
			return roster.getTitleItem();
		}
		return createLoginMenu();
	}

	public final int getItemCount() {
		return 0;
	}

	protected final void setScrollPosition(int pos) {
		RosterScreen roster = getRoster();
		if (roster != null) {
			roster.scrollTo(pos);
		}
	}

	/** The content height, for the scrollbar. */
	public final int getViewHeight() {
		SessionView session = Messenger.getCurrentSession();
		if (session instanceof LoginView) {
			return ((LoginView) session).getView().contentHeight;
		}
		return session != null ? ((RosterScreen) session).getContentHeight() : viewHeight;
	}

	/** The scrolled offset, for the scrollbar. */
	public final int getScrollableHeight() {
		SessionView session = Messenger.getCurrentSession();
		if (session instanceof LoginView) {
			return ((LoginView) session).getView().scrollY;
		}
		return session != null ? ((RosterScreen) session).getScrollPosition() : 0;
	}
}
