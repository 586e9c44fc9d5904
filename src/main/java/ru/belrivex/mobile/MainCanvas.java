/*
 * Runs the application's single full-screen canvas. Platform key and pointer callbacks turn input
 * into InputEvent records, typed 1 to 9, and most of them go onto a shared queue. A background
 * thread started by the constructor drains that queue about every 40 ms and routes each event to
 * the overlay list, the topmost popup message or the current Menu screen. The same loop advances
 * the clock text, countdowns, smile and page animations and every registered timer listener, and
 * it sets the shared Menu.dirty flag whenever something changed; paint draws only while that flag
 * is set. Static helpers draw the bars, gradients and text in which a '\0' followed by an index
 * char stands for a smile, and loadImages builds skin images from the fonts, screen size and
 * Palette scheme. loadFonts must run before any text metric or loadImages, because fonts stays
 * null until it does.
 */
package ru.belrivex.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.BacklightController;
import unnamed.Borders;
import unnamed.MessengerScreen;
import unnamed.WaitScreen;
import unnamed.HotBar;
import unnamed.Keys;
import unnamed.Menu;
import unnamed.Messenger;
import unnamed.Navigator;
import unnamed.NetworkClient;
import unnamed.PageStack;
import unnamed.Palette;
import unnamed.PhoneIdentity;
import unnamed.PopupMessage;
import unnamed.RecordStorage;
import unnamed.InputEvent;
import unnamed.ScrollList;
import unnamed.Smiles;
import unnamed.SplashScreen;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener {

	/**
	 * Set by the constructor. gameAction and the sound player's listener registration read it, so
	 * both need the canvas to exist first.
	 */
	public static MainCanvas instance = null;

	/**
	 * Updated by key presses, pointer presses and resetIdleTimer. keyReleased measures the hold
	 * time from it and reports a long press at 1500 ms or more.
	 */
	public static long lastKeyTime = System.currentTimeMillis();
    /**
     * A release is reported as a tap only when its key matches this last pressed key.
     */
    private static int lastKeyCode = 0;
    /**
     * Time of the last tap. A second release of the same key within 400 ms of it becomes a double
     * click.
     */
    private static long lastKeyReleaseTime = System.currentTimeMillis();
    /**
     * Key of the last tap. It is reset to 0 after a double click so that a third quick release
     * starts a new pair instead of pairing again.
     */
    private static int lastTapKey = 0;
    
    // Служебные данные
    public final Calendar calendar = Calendar.getInstance(); // calendar for clock

    /**
     * Stack of popup messages. Only the last element is painted and receives taps, so the newest
     * message covers older ones until it is dismissed.
     */
    public static final Vector messages = new Vector();
    /**
     * popScreen removes the top entry and shows the new top, or the animator once the stack is
     * empty.
     */
    private static Vector screenStack = new Vector();
    private boolean dirty = false;
    
    /**
     * While set, run hands every event to overlay and drawBottomBar paints overlay over the tiled
     * background.
     */
    public static boolean overlayVisible = false;
    
    /**
     * Null until setScreen is first called. While it is null, paint only records the canvas size.
     */
    private static Menu currentScreen; // current displayable
    
    /**
     * Loop condition of run. It is cleared by stop() or by the exitRequested check at the end of
     * each pass.
     */
    private static boolean running = true;
    /**
     * Checked once per loop pass. When set, run clears it, ends its loop and calls
     * Belrivex.instance.shutdown().
     */
    public static boolean exitRequested = false;
    
    /**
     * Filled from the platform's callback thread and emptied by run while it holds this vector's
     * lock; Vector methods are themselves synchronized, so the single add calls need no extra
     * lock.
     */
    private static Vector eventQueue = new Vector();	
    /**
     * "HH:MM" text rebuilt once a second by run. drawBottomBar shows it in place of the info text
     * when blinkEffect is set.
     */
    private static String clockText = "";

    /**
     * Reset to 0 in paint whenever the current screen's item count changes, so a long title starts
     * again from its left end.
     */
    private static int secondCounter = 0;          // Ticks driving the scrolling title text
    
    private static int scrollOffset = 0;           // Position of the indeterminate progress block
    private static int scrollSpeed = 2;            // Step of the indeterminate progress block
    private int lastStateId = 0;                   // Last canvas state ID
    private long lastClockUpdate = 0;              // Time of last clock update
    private int pendingTicks = 0;                  // Counts down once per second

    private int idleTicks = 0;                     // Counts down once per second

    private volatile int notifyCount = 0;          // Reset when the canvas is shown
    private volatile int spareCounter = 0;
    private volatile int spareFlag = 0;

    private PopupMessage currentMessage = null;       // Current message, if present
    private static int blinkFrame = 0;             // Cycles 0..3 each second while Menu.cancelMode is set

    /**
     * In this code only paint writes width and height, and only while no screen is set. The bars,
     * text helpers and loadImages all read them.
     */
    public static int width = 0;
    public static int height = 0;

    /**
     * Screen width minus 8, set by loadImages.
     */
    public static int contentWidth = 0;
    
    /**
     * Index into fonts, which holds three sizes with plain, bold and underlined in turn.
     * getFont(true) reads fontSize+1, which is the bold face of the same size only when fontSize
     * is 0, 3 or 6.
     */
    private static short fontSize = 0;
    private static Font[] fonts;

    /**
     * Created in the constructor. run and drawBottomBar use it only while overlayVisible is set.
     */
    public static ScrollList overlay;

    /**
     * Width of a space in the font selected when loadFonts ran.
     */
    public static int spaceWidth = 0;

    /**
     * Read from entry 7 of the "Options" record by loadSettings.
     */
    public static int layoutMode = 0;
    
    /**
     * Built by loadImages as a 4 px wide image as tall as the screen, with a centred vertical
     * line.
     */
    public static Image scrollTrackImage;
    
    public static Image scrollUpImage;
    public static Image scrollDownImage;

	/**
	 * When present, its height is the top bar height. Otherwise topBarHeight falls back to the
	 * font height.
	 */
	public static Image topBarImage = null;
	/**
	 * A gradient built by loadImages. Its height defines bottomBarHeight.
	 */
	public static Image bottomBarImage = null;
    /**
     * Tiled over the whole screen by drawBackground. loadImages picks gray.png or black.png
     * depending on the display's alpha levels.
     */
    private static Image backgroundImage = null;
    public static Image cornerUpRightImage = null;
    public static Image cornerDownRightImage = null;
    public static Image cornerUpLeftImage = null;
    public static Image cornerDownLeftImage = null;
    
	public static Image urlIcon = null;
    
    private static Image logoOffImage = null;
    private static Image logoOnImage = null;
    
    public static Image triangleUpImage;
    public static Image triangleDownImage;
    
    public static Image comboImage1;
    public static Image comboImage2;
    
    public static Image headerImage;
    
    public static Image buttonImage;
    public static Image guestOnImage;
    public static Image smallButtonImage;
    public static Image guestOn2Image;
    
    public static Image arrowUpImage;
    public static Image arrowDownImage;
    
    public static Image tabAngleImage;

	public static Image rightTabArrowImage;
	public static Image leftTabArrowImage;
    
	public static Image aboutIcon;
	
	// RMS
    private static RecordStore recordStore = null;

	// SOUNDs
	private static byte[][] soundData;
	/**
	 * Set to ".amr" by loadSound. It forms the resource name "/s0.amr".
	 */
	private static String soundExtension = "";     // extension for files sounds
	private static Player player;   			   // Player for sounds
	private static boolean soundLoaded = false;		
	
	// Animator
	public static final PageStack animator = new PageStack();
    
    /** Screens that receive timer ticks. */
    private static Vector listeners;

	/**
	 * Milliseconds left in a transition. run subtracts each pass's elapsed time and clamps the
	 * value at 0, and resetTransition sets it to 4000.
	 */
	public static long transitionTime = 0;
    
    // Game-action sequence that cycles the colour scheme
	private int[] keySequence = {Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.UP};
    /**
     * Advances on each matching game action and drops to 0 on a wrong one, so DOWN DOWN DOWN does
     * not count as a start of the sequence.
     */
    private int keySequenceIndex = 0; // Counter for completed key sequence

    static {
        String[] settingNames = {"M:YAPP-UIN", "M:YAPP-PWD", "S:FONT-SIZE", "S:SOFT-LEFT", "S:SOFT-RIGHT", "S:LIGHT-CONTROL",
                "B:WEBPAGE", "S:SCHEME", "B:BOOK", "S:SOUND", "S:VIBRO", "M:MESSENGER1-UIN", "M:MESSENGER1-PWD",
                "M:MESSENGER2-UIN", "M:MESSENGER2-PWD", "B:POSITION", "S:MESSENGER-HIDEOFFLINE",
                "S:MESSENGER0-NOGROUPS", "S:MESSENGER1-NOGROUPS", "S:MESSENGER2-NOGROUPS", "S:PIM", "S:CAP-FORMAT",
                "S:MESSENGER-SHOWUINS", "B:SCR-SPEED"};
        byte[] settingIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    }
	
	/**
	 * Duplicates are ignored, so each screen gets exactly one onTimer call per loop pass.
	 * listeners is created by the constructor, so calling this earlier throws
	 * NullPointerException.
	 */
	public static void addListener(Menu listener) {
		if (!(MainCanvas.listeners.contains(listener))) {
			MainCanvas.listeners.addElement(listener);
		}
	}

	/**
	 * Removing a screen that is not registered changes nothing.
	 */
	public static void removeListener(Menu listener) {
		MainCanvas.listeners.removeElement(listener);
	}	
	
	/**
	 * The order matters here: instance is set before anything else, and listeners is created
	 * before the thread starts, because run reads listeners on every pass.
	 */
	public MainCanvas() {		
		
		MainCanvas.instance = this;
		
		// Full screen mode
		setFullScreenMode(true);
				
		Borders.init(10L);

        // The overlay list exists from the start, so the overlay branches in run and drawBottomBar
        // never meet a null list.
        MainCanvas.overlay = new ScrollList(null);

		// Hotbar image is only needed on touch devices
        if (hasPointerEvents()) {
        // Any load failure is swallowed and HotBar.image keeps its previous value. Only devices
        // that report pointer events try the load at all.
        try {
        	HotBar.image = Image.createImage("/hotbar.png");
        } catch(Exception e) {}
        }
        
		// This must be assigned before the thread starts on the next step, because run iterates
		// over listeners on every pass.
		MainCanvas.listeners = new Vector();
				
        // Starts run on its own thread. From here on it drains input and requests repaints until
        // running is cleared.
        new Thread(this).start();

        // When either soft key code is still 0, Borders is asked to detect the soft keys.
        if (Keys.leftSoftKey == 0 || Keys.rightSoftKey == 0)
        	Borders.detectSoftKeys();
	}
	
	// Queues a message to be shown over the current screen
	public static void addMessage(String messageText, String contextId, byte button) {
		// Appended on top of the message stack. The newest message is the one painted and the one
		// that receives taps.
		messages.addElement( new PopupMessage(messageText, contextId, button) );
	}
	
	public static void addMessage(String messageText, String contextId) {
		// Shorthand that passes button value 1.
		addMessage(messageText, contextId, (byte)1);
	}

	/**
	 * Does nothing on an empty stack. Otherwise it unregisters the top screen from timer ticks
	 * before dropping it, so a closed screen stops getting onTimer calls, then shows the next
	 * screen or the animator.
	 */
	public static void popScreen() {
		if (screenStack.size() > 0) {
		Menu screen = (Menu)screenStack.lastElement();
		if (listeners.contains(screen))
			removeListener(screen);
        screenStack.removeElementAt(screenStack.size()-1);
        if (screenStack.size() > 0) {
          screen = (Menu)screenStack.lastElement();
          setScreen(screen);
        } else
        	setScreen(animator);
       }
	}
		

	public static void drawBackground(Graphics g) {
		// Tiles from the top-left corner until the screen is covered; with no image nothing is
		// drawn. Example: a 16x16 tile on a 176x208 screen is drawn 11 times across and 13 times
		// down.
		if (backgroundImage != null) {
            for(int y = 0; y < MainCanvas.height; y += backgroundImage.getHeight())
			for(int x = 0; x < MainCanvas.width; x += backgroundImage.getWidth()) {
		        g.drawImage(backgroundImage, x, y, Graphics.TOP|Graphics.LEFT);
			}
		}		
	}


	// Container redraw screen event
	protected final void paint(Graphics g) {

        // Until a screen is set, this only stores the canvas size for the rest of the code and
        // draws nothing. Afterwards it draws only when Menu.dirty is set, and it clears the flag
        // before drawing so that any change made during drawing triggers another paint on a later
        // pass.
        if (currentScreen == null) {
            MainCanvas.width = getWidth();
            MainCanvas.height = getHeight();
            g.setColor(0xffffff);
            return;
        }

		// The screen's item count serves as its state id; a change resets the title scroll
		// counter.
		int id = currentScreen.getItemCount();
        if (id != lastStateId) {
        	lastStateId = id;
        	secondCounter = 0;
        }

        // The screen is drawn first. A pending message is then drawn on top of the tiled
        // background, so the screen behind it is covered.
        if (Menu.dirty) { // if this canvas is dirty, display it or that message
           Menu.dirty = false;
           currentScreen.paint(g);
           if (messages.size() > 0) {
        	// Always use background for messages
           	drawBackground(g);
            // Remembered here so that the pointer callbacks send input to the popup rather than to
            // the screen.
            currentMessage = (PopupMessage)messages.lastElement();
            currentMessage.paint(g);
            return;
           }
           // Cleared when no message is pending, so pointer input reaches the screen again.
           currentMessage = null;
        }
	}

	// Draws the title bar
	public static void drawTopBar(Graphics g, String title) {
   		// With a bar image, colour 50 fills the image's height across the full width and the image
   		// is drawn right-aligned, so on a screen wider than the image the fill shows on the left.
   		// Without one, colour 0 fills a bar as tall as the font.
   		g.setColor(Palette.color(50));
   		if (topBarImage != null) {
   			g.fillRect(0, 0, width, topBarImage.getHeight());
   			g.drawImage(topBarImage, MainCanvas.width, 0, Graphics.TOP|Graphics.RIGHT);
   		} else {
    		g.setColor(Palette.color(0));
    		g.fillRect(0, 0, width, topBarHeight());
    	}
    	// The separator sits at y = bar height, the first row below the bar.
    	g.setColor(0xdcdcdc);
   	    int strokedY = topBarHeight();
   		g.drawLine(0, strokedY, width, strokedY);
   		
   		// Display logo
   		int iconW = 0;

        // The right margin is (width + height) / 20 plus the logo width. Example: on 240x320 it is
        // 560/20 = 28; with a 20 px logo iconW becomes 48, the logo is drawn at x = 192 and the
        // title gets 192 px.
        iconW = width + height;
        iconW /= 20;
        if (logoOnImage != null) {
            // Centres the logo vertically: (bar height - logo height) / 2.
            int y = topBarHeight() - logoOnImage.getHeight();
            y >>= 1;
        	iconW += logoOnImage.getWidth();
    		// Navigator.connected chooses between the online and offline logo.
    		if (Navigator.connected)
    			g.drawImage(logoOnImage, width-iconW, y, Graphics.TOP|Graphics.LEFT);
    		else
    			g.drawImage(logoOffImage, width-iconW, y, Graphics.TOP|Graphics.LEFT);
        }

   		int textWidth = width - iconW;

        // Colour 5 is used over a skin image and colour 50 over the plain fill.
        int color = topBarImage != null ? Palette.color(5) : Palette.color(50);
        
   		if (title != null) {
        	// The title starts at x = 4, centred in the bar minus the separator row. The returned
        	// offset is stored back because drawScrollingText resets it to 0 at the end of each
        	// scroll cycle.
        	secondCounter = MainCanvas.drawScrollingText(g, 4, (topBarHeight()-1-MainCanvas.currentFontHeight()) / 2,
                    textWidth, title, true, color, secondCounter, 2);
   		}
	}

	// Draws the soft key bar
	public static void drawBottomBar(Graphics g, String leftText, String rightText, boolean blinkEffect, int value, String infoText, boolean displayValue) {
	       // i is the bar height, which is also the height of the progress fill.
	       int i = bottomBarHeight();
	       
	       if (bottomBarImage != null)
	    	   g.drawImage(bottomBarImage, 0, height - bottomBarHeight(), Graphics.TOP|Graphics.LEFT);
	       else {
		    	g.setColor(Palette.color(5));
		    	g.fillRect(0, height-bottomBarHeight(), width, bottomBarHeight());
	       }

		       	// Without blinkEffect the bar shows infoText and, when displayValue is set, a
		       	// progress fill. With blinkEffect it shows the clock text instead.
		       	if (!blinkEffect) {
		        	String infoText1 = "";

		        	if (infoText != null)
		        		infoText1 = infoText;
		        	
		        	if (displayValue) {
		       	   	// Determinate fill width. Example: width 240 and value 50 give 120 px.
		       	   	int iProgress = width * value / 100;
	        		if (NetworkClient.getLastCommand() != 400)
		        		g.setColor(Palette.color(18));
		        	else
		        		g.setColor(0x85a3c2);
		        	
		        	// A value of 0 or more draws a determinate bar. It also puts the bouncing
		        	// block back at the left edge with a step of 4, so the next indeterminate run
		        	// starts moving right from x = 0.
		        	if (value >= 0) {
		        		// Show Network Progress
		        		scrollOffset = 0;
		        		scrollSpeed = 4;
	        			g.fillRect(0, height-i, iProgress, i);
		        	} else {
		        		// A negative value draws a block a quarter of the screen wide that moves
		        		// by scrollSpeed on each paint. It turns back before its right edge passes
		        		// width - 2 or its left edge reaches 0. Example: width 240 gives a 60 px
		        		// block; at offset 176 with step 4, 176+4+60 = 240 > 238, so the step
		        		// becomes -4.
		        		g.fillRect(scrollOffset, height-i, width >> 2, i);
		        		if (scrollSpeed > 0) {
		        		if (scrollOffset+scrollSpeed+(width >> 2) > width - 2)
		        			scrollSpeed = -scrollSpeed;
		        		}
		        		if (scrollSpeed < 0) {
		        			if (scrollOffset+scrollSpeed <= 0)
		        				scrollSpeed = -scrollSpeed;
		        		}
	        			scrollOffset += scrollSpeed;
		        	}
	        	} else {
	        		// Clock display
	        		infoText1 = clockText;
	        	}

		        	// The text is centred using its width in the plain font, which is the font
		        	// drawTextWithFont uses when bold is false.
		        	if (infoText1.length() > 0) {
		        		Font infoFont = getFont(false);
		        		int w = MainCanvas.textWidthRange(infoText1, infoFont, 0, -1);
			       		MainCanvas.drawTextWithFont(g, (width - w) / 2, bottomTextY(), infoText1, false, Palette.color(51));
		        	}
		       	}

		    	// The sending panel above the bar appears only while cancelMode and
		    	// Navigator.sending are both set and the progress is above 0.
		    	int percent = Navigator.sendProgress();
			     if (Menu.cancelMode && Navigator.sending && percent > 0) {
				    	   	int barWidth = width - 8;
				    		int barX = 4;
				    		
				    		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				    		
				    		int barY = height - bottomBarHeight() - 4;
				    		g.setFont(f);
				    		
				    		int color = 0xcb302e;
				    		int color2 = Palette.color(50);
				    		
				    		// Draw info bar background
				                g.setColor(color2); 
				                g.fillRect(0, barY-f.getHeight(), width, f.getHeight()+4);
				                g.setColor(color);
				                g.drawRect(0, barY-f.getHeight(), width-1, f.getHeight()+3);
				                
				                // Fill width as a share of the inner bar. Example: 40% of 232 px
				                // gives 92. drawGradient gets one step per column, and each column
				                // is a zero-height line at barY.
				                int w = percent * barWidth / 100;

				                drawGradient(g, barX, barY, w, 0, 0, w, 0xfeffff, 0xcb302e);
				    		
				    		g.setColor(color);
				    		String percentText = ""+percent+"%"; 
				    		g.drawString("Отправка...", barX, barY, Graphics.LEFT|Graphics.BOTTOM);
				    		g.drawString(percentText, width - 4, barY, Graphics.RIGHT|Graphics.BOTTOM);
				    		
				    		// Keeps paint running on every pass while a send is in progress, so
				    		// the percentage stays current.
				    		Menu.dirty = true;
			     }

        // The overlay is painted after the bars and the progress, over the tiled background. The
        // soft key labels below are then drawn on top of it.
        if (overlayVisible) {
       	 drawBackground(g);
       	 overlay.paint(g);
        }

	        // The left label is left out while a progress value is shown.
	        if (!displayValue && leftText != null) {
		       	  drawTextWithFont(g,
		  	        	     3,
		  	        	     bottomTextY(),
		  	        	     leftText,
		  	        	     false, Palette.color(51));
	        }

            // rightAlignedX leaves 5 px between the end of the label and the right edge.
            if (rightText != null) {
            	drawTextWithFont(g,
            		     rightAlignedX(rightText),
      	        	     bottomTextY(),
      	        	     rightText,
      	        	     false, Palette.color(51));
            }
	}

	protected final void keyPressed(int keyCode) {
        // Any key press takes the backlight out of idle.
        BacklightController.idle = false;

        // The game action is stored with the key code, so screens and the LEFT/RIGHT tap hold in
        // run do not need to map keys again.
        int i = getGameAction(keyCode);
        long time = System.currentTimeMillis();
        // 1: key down
        eventQueue.addElement(new InputEvent(1, keyCode, i, time));

	    // The press time and the key are read by keyReleased to tell a long press from a tap.
	    lastKeyTime = System.currentTimeMillis();
		
	    lastKeyCode = keyCode;
	}

	/**
	 * Counts as user activity without a key: the backlight leaves idle and the long-press and
	 * idle timers restart, as on a key press.
	 */
	public static void resetIdleTimer() {
		// Does not queue an event. It only restarts the timing that keyReleased uses.
		BacklightController.idle = false;
		lastKeyTime = System.currentTimeMillis();
	}

	protected final void keyRepeated(int keyCode) {
        BacklightController.idle = false;

		int i = getGameAction(keyCode);
		long time = System.currentTimeMillis();
		
		// Only the four direction keys produce repeat events (type 6); other held keys repeat
		// nothing.
		if (i == Canvas.LEFT || Canvas.RIGHT == i || Canvas.UP == i || Canvas.DOWN == i) {
		// 6: key repeat
		eventQueue.addElement(new InputEvent(6, keyCode, i, time));
		}
	}

	protected final void keyReleased(int keyCode) {		
		long time = System.currentTimeMillis();

		// A key-up (type 2) is always queued first. At most one of long press, double click or tap
		// may follow.
		int i = getGameAction(keyCode);
		
		// 2: key up
        eventQueue.addElement(new InputEvent(2, keyCode, i, time));
				
	    // Example: pressed at 10000 ms and released at 11600 ms, 1600 >= 1500, so a long press
	    // (type 5) is queued and no tap.
	    if (time-lastKeyTime >= 1500) {
	    	// 5: long press
		   eventQueue.addElement(new InputEvent(5, keyCode, i, time));
		   return;
	    }

		// The queue holds at least the key-up just added, so elementAt(0) exists. A LEFT/RIGHT tap
		// is held at the head by run for 225 ms, so the double click can replace it there instead
		// of following it.
		if (lastTapKey == keyCode && (time-lastKeyReleaseTime) <= 400) {
				// double click
				InputEvent event = (InputEvent)eventQueue.elementAt(0);
				InputEvent event2 = new InputEvent(4, keyCode, i, time);
				
				if (event.type == 3)
					eventQueue.setElementAt(event2, 0);
				else
					eventQueue.addElement(event2);
				// Clearing lastTapKey stops a third quick release from forming another double
				// click.
				lastTapKey = 0;
				return;
		}

		// The released key must match the last pressed key. Pressing A, pressing B and then
		// releasing A gives no tap.
		if (lastKeyCode == keyCode) {
			// 3: tap
			eventQueue.addElement(new InputEvent(3, keyCode, i, time));
			lastTapKey = keyCode;
			lastKeyReleaseTime = time;
		}
	}

	/**
	 * Removes the top message; with all == false only when it carries an action, which is followed
	 * first.
	 */
	public final void dismissMessage(boolean all) {
		// With all == true the top message is always removed under the messages lock and a repaint
		// is requested. With false the message is removed only when it carries an action; the
		// action goes to NetworkClient.onPacket first and any exception it throws is ignored. A
		// message without an action stays on screen in that case.
		if (all) {
			synchronized(messages) {
			messages.removeElementAt(messages.size()-1);
            if (messages.size() > 0)
            	currentMessage = (PopupMessage)messages.lastElement();
			Menu.dirty = true;
			}
		} else if (currentMessage.action != null) {
		try {
			NetworkClient.onPacket(currentMessage.action);
		} catch (Exception e) {

		}

		messages.removeElementAt(messages.size()-1);
        if (messages.size() > 0) {
        	currentMessage = (PopupMessage)messages.lastElement();
        }
		}
	}

	protected final void showNotify() {
		// Runs each time the canvas becomes visible and asks for full-screen mode again.
		notifyCount = 0;
		super.setFullScreenMode(true);
		super.showNotify();
	}

	public static void stop() {
		// The loop finishes its current pass before it sees the flag.
		running = false;
	}

	/**
	 * Converts keys to actions (canvas)
	 */
	public static int gameAction(int keyCode) {
		try {
			// Any exception, such as a null instance or a key code the platform rejects, gives 0,
			// which matches no game action.
			return instance.getGameAction(keyCode);
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * Starts a 4 second transition period
	 */
	public static void resetTransition() {
		// run counts this down by the real elapsed time of each pass.
		transitionTime = 4000;
	}

	public final void run() {
		long dt;
	    // oldTime starts at thread start, so the first pass's dt measures from there.
	    long oldTime = System.currentTimeMillis();
		
		while (running) {
			long ts1 = System.currentTimeMillis();
			
			// The whole queue is drained on every pass. A held LEFT/RIGHT tap at the head is
			// checked again and again until 225 ms have passed, and the events behind it wait.
			while (eventQueue.size() > 0) {
				synchronized(eventQueue) 
				{
			 InputEvent event = (InputEvent)eventQueue.firstElement();

			// a tap on LEFT/RIGHT is held back 225 ms waiting for a double tap
			if (event.type != 3 ||
					event.timestamp + 225L < System.currentTimeMillis() ||
					(event.actionOrY != Canvas.LEFT && event.actionOrY != Canvas.RIGHT)) {
			
			// The event is removed before it is handled, so an exception in a handler cannot leave
			// it to be handled again.
			eventQueue.removeElementAt(0);
			new StringBuffer().append("Event: ").append(event.type).append("\tparam1: ").append(event.keyOrX)
					.append("\tparam2: ").append(event.actionOrY);
				
                // Routing order: the overlay takes every event while visible; otherwise a pending
                // message takes taps only; everything else goes to the current screen, including
                // non-tap events while a message is showing.
                if (overlayVisible) {
                	overlay.handleEvent(event);
                } else
                if (messages.size() > 0 && event.type == 3) {
                   // The top message is fetched again here because addMessage may have pushed a
                   // new one since the last paint.
                   PopupMessage message = currentMessage = (PopupMessage)messages.lastElement();
                   
                   int eventKey = event.keyOrX; 
                   
                   // A message dismisses on any tap when its closeKey or the event key is -1;
                   // otherwise only the digit key equal to its closeKey dismisses it. Any other key
                   // calls dismissMessage(false), which follows the message action if it has one.
                   boolean dismiss = message.closeKey == -1 || eventKey == -1 || (eventKey == Canvas.KEY_NUM0 && message.closeKey == 0)
                		|| 	(eventKey == Canvas.KEY_NUM1 && message.closeKey == 1)
                   		|| 	(eventKey == Canvas.KEY_NUM2 && message.closeKey == 2)
						|| 	(eventKey == Canvas.KEY_NUM3 && message.closeKey == 3)
				|| 	(eventKey == Canvas.KEY_NUM4 && message.closeKey == 4)
				|| 	(eventKey == Canvas.KEY_NUM5 && message.closeKey == 5)
				|| 	(eventKey == Canvas.KEY_NUM6 && message.closeKey == 6)
				|| 	(eventKey == Canvas.KEY_NUM7 && message.closeKey == 7)
				|| 	(eventKey == Canvas.KEY_NUM8 && message.closeKey == 8)
				|| 	(eventKey == Canvas.KEY_NUM9 && message.closeKey == 9);
                   
                   // Example: with closeKey 2, the key 2 removes the message; the key 5 removes it
                   // only if it has an action, which is sent first.
                   dismissMessage(dismiss);
                	} else {
                	   // Screen must consume events
                	   switch (event.type) {
                       case 1: // key down: also runs the easter egg
                    	   // Key-down goes to the screen before the colour sequence is checked,
                    	   // and unlike the default branch it is not wrapped in a try block.
                    	   currentScreen.handleEvent(event);
                  		 int i = gameAction(event.keyOrX);
                    	   
        		// The index never stays at the sequence length because completing the sequence
        		// resets it to 0, so this check always passes.
        		if (keySequenceIndex < keySequence.length) {
        			if (i == keySequence[keySequenceIndex]) {
        				keySequenceIndex++;
        				if (keySequenceIndex == keySequence.length) { // Reset to start index
               				keySequenceIndex = 0;
        					// Palette.scheme cycles 0, 1, 2 and back to 0.
        					Palette.scheme++;
        					
        					if (Palette.scheme > 2) {
        						Palette.scheme = 0;
        					}

        					try {
        						// Rebuilds the images drawn from Palette colours, such as the
        						// header, bottom bar and triangles, in the new scheme. Any failure
        						// is ignored.
        						MainCanvas.loadImages();
        					} catch (Exception e) {

        					}
        				}
        			} else {
        			  keySequenceIndex = 0;
        			}
        		}        	

        		// For phoneBrand 5, a soft-key press immediately gets a synthetic release: the
        		// Canvas method first, then this class's keyReleased, which queues a key-up and
        		// may queue a tap.
        		if (Keys.phoneBrand == 5 && (event.keyOrX == Keys.leftSoftKey || event.keyOrX == Keys.rightSoftKey)) {
		            				super.keyReleased(event.keyOrX);
		            				keyReleased(event.keyOrX);
                    	}
        		break;

                	   default:
                		 // A handler's exception is printed and swallowed, so one failing screen
                		 // does not end the loop.
                		 try {
                    	 currentScreen.handleEvent(event);
                       } catch(Exception e) {
                    	   e.printStackTrace();
                       }
                       break;
                    }
                }
			}
				}
			}

				 long newTime = System.currentTimeMillis();
					 // secondCounter grows once a second while it is 2 or less and on every pass
					 // after that. A long title therefore stays still for about three seconds and
					 // then scrolls one pixel per pass of about 40 ms.
					 if (secondCounter > 2)
					     secondCounter++;
				   // This block runs at most once per second. Marking the canvas dirty here keeps
				   // the clock and the blink frame current even when nothing else changes.
				   if (newTime - lastClockUpdate >= 1000) {
					     if (secondCounter <= 2)
				    	 secondCounter++;
					     
				    	 if (pendingTicks > 0)
				    	 pendingTicks--;
				    	 
				    	 if (idleTicks > 0)
				    	 idleTicks--;

                         if (Menu.cancelMode)
                           blinkFrame = (blinkFrame + 1) % 4;                     
                         else
                       	  blinkFrame = 0;
                         
			          Menu.dirty = true;
			              calendar.setTime(new Date(newTime));

		             int hour = calendar.get(Calendar.HOUR_OF_DAY);
		             int minute = calendar.get(Calendar.MINUTE);
		             // Pads the hour and minute to two digits. Example: 9:05 gives "09:05".
		             clockText = hour < 10 ? "0"+hour : ""+hour;
		             clockText += (minute < 10 ? ":0"+minute : ":"+minute);
			              lastClockUpdate = newTime;
			        }

			// Only asks for a paint; paint itself draws only when Menu.dirty is set.
			repaint();

                      long ts2 = System.currentTimeMillis();

		    // Gentle canvas repaint
		    int dt2;
		    // Paces the loop to about 40 ms per pass. Example: if the work took 15 ms, the thread
		    // sleeps 25 ms; if it took 40 ms or more, it does not sleep.
		    if ((dt2 = (int)(ts2 - ts1)) < 40)
		    {
				try {
					Thread.sleep(40 - dt2);
				} catch (InterruptedException ie) {}
		    }

		    newTime = System.currentTimeMillis();

            // dt covers the whole pass including the sleep, so the animations and timers advance
            // by real elapsed time.
            dt = newTime - oldTime;

				if (transitionTime > 0)
					transitionTime -= dt;
                if (transitionTime < 0)
                	transitionTime = 0;

            // Each animator reports whether it changed; a true result from any of them marks the
            // canvas dirty.
            boolean update = Smiles.advance(dt);
            
            if (update)
            	Menu.dirty = true;
            
			update = animator.onTimer(dt);
            
            if (update)
            	Menu.dirty = true;
            
			if (Belrivex.audioRecorder != null)
			  Belrivex.audioRecorder.updateElapsed(dt);
            
			PhoneIdentity.advance(dt);
            
			boolean updated = false;
            
			for(int index = 0; index < listeners.size(); index++) {
            	Menu cl = (Menu)listeners.elementAt(index);
            	// onTimer is called before the || so that every listener is called even after an
            	// earlier one has returned true.
            	updated = cl.onTimer(dt) || updated;
            } 
			
			Menu.dirty = Menu.dirty || updated;

					oldTime = newTime;
            
            if (MainCanvas.exitRequested) {
                MainCanvas.exitRequested = false;
                running = false;
                Belrivex.instance.shutdown();
            }
            System.currentTimeMillis();
		}
	}

	// Creates the font table
    public static void loadFonts() {
	  // Nine fonts: small, medium and large, each as plain, bold and underlined. fonts stays null
	  // until this runs, so every text metric and loadImages depend on it.
	  fonts = new Font[9];

	  fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	  fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	  fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);

	  fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	  fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	  fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

	  fonts[6] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	  fonts[7] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	  
	  fonts[8] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);

      // Measured with the fontSize in effect at this call.
      spaceWidth = MainCanvas.fonts[MainCanvas.fontSize].charWidth(' ');
	  }

	public static int textWidth(String str, Font f) {
		// An end of -1 means the whole string.
		return MainCanvas.textWidthRange(str, f, 0, -1);
	}
	
	// A '\0' followed by a char stands for the smile with that index
	private static int textWidthRange(String str, Font f, int start, int end) {
		int width = 0;
		int len = start < 0 ? 0 : start;
		int clen = end < 0 ? str.length() : end > str.length() ? str.length() : end;
		
		while (len < clen) {
			char c = str.charAt(len);
			if (c == '\0') {
			  if (len + 1 < str.length()) {
			    int idx = str.charAt(len + 1);
			    if (idx < 0 || idx > Smiles.count() - 1)
			    	idx = 0;

			    width += Smiles.widthAt(idx);
			    len++;
			   }
			} else
			 width += f.charWidth(c);

			len++;
		}
		
		return width;
	}

	public static int textHeight(String str, Font f) {
        // Returns the font height, or the height of the tallest smile in the string if that is
        // greater.
        int cc = f.getHeight();

		// Search for the highest smile
		for(int len = 0; len < str.length(); len++) {
			char c = str.charAt(len);
			
			if (c == '\0' && len + 1 < str.length()) {
			    int idx = str.charAt(len + 1);
			    if (idx < 0 || idx > Smiles.count() - 1)
			    	idx = 0;

			    int sh = Smiles.heightAt(idx);
			    
			    if (sh > cc)
			    	cc = sh;
			}
		}
		
		return cc;
	}

	public static int fontHeight(Font f) {
     return f.getHeight();
	}

	public static int currentFontHeight() {
		// Uses the current fontSize entry.
		return fonts[fontSize].getHeight();
	}

	// Draw text top function (draw text cap)
	public static void drawText(Graphics g, int x, int y, String str) {
		// Uses palette colour 77 and the current font. An anchor of 0 is treated as TOP|LEFT by
		// MIDP drawString.
		g.setColor(Palette.color(77)); // default color
		g.setFont(MainCanvas.fonts[fontSize]);
		g.drawString(str, x, y, 0);
	}

    public static void drawTextColor(Graphics g, int x, int y, String str, int color) {
		// Same as drawText with the colour given by the caller.
		g.setColor(color);
		g.setFont(MainCanvas.fonts[fontSize]);
		g.drawString(str, x, y, 0);
	}    
   
    // A '\0' followed by a char is drawn as the smile with that index
    public static void drawRichText(Graphics g, int x, int y, String caption, Font f, int color) {
    	g.setColor(color);
    	g.setFont(f);

    	int line = 0;
    	int l = -1;
        int x1 = 0;
    	
    	if (caption == null)
    		return;
    	
    	while (line < caption.length()) {
    		 int indexOfZero = caption.indexOf(0, line);
    		 int indexOfSmile = -1;

    		if (indexOfZero == -1)
    		  l = caption.length();
    		else {
    			  if (indexOfZero+1 < caption.length()) {
    				  indexOfSmile = caption.charAt(indexOfZero+1);
    				  if (indexOfSmile > Smiles.count() - 1) 
    					  indexOfSmile = 0;
    			  }
    			  l = indexOfZero;
      	}
            
         g.drawSubstring(caption, line, l-line, x+x1, y, 0);
         
	 	 x1 += textWidthRange(caption, f, line, l);

         if (indexOfSmile >= 0) {
         	 Smiles.draw(g, indexOfSmile, x + x1, y);
         	 x1 += Smiles.widthAt(indexOfSmile);
         }           
             
          line = l+2; // Advance block            
    	}
    }

    // Draws the first length characters, with smiles, on one line
    public static void drawWrappedText(Graphics g, int x, int y, String caption, int pad, int length, Font f, int color) {
       // Uses the same block scheme as drawRichText but stops at length chars. A '\0' whose index
       // char would be at or past that limit draws no smile.
       g.setColor(color);
       g.setFont(f);
       
       int line = 0;
       int start = 0;
       int end = length + start;
       int x1 = 0;
       
       if (caption == null)
       	return;
       
       while (line < end) {
           int l = -1;
           int indexOfZero = caption.indexOf(0, line);
           
           int indexOfSmile = -1;
           
           if (indexOfZero == -1)
             l = end;
           else {
           	if (indexOfZero+1 < end) {
           		indexOfSmile = caption.charAt(indexOfZero+1);
           		if (indexOfSmile < 0 || indexOfSmile > Smiles.count() - 1) 
           			indexOfSmile = 0;
           	}
           	l = indexOfZero;
           }
           
   	 	 g.drawSubstring(caption, line, l-line, x+x1, y, 0);
   	 	 x1 += textWidthRange(caption, f, line, l);
   	 	 
        if (indexOfSmile >= 0) {
        	Smiles.draw(g, indexOfSmile, x + x1, y);
        	x1 += Smiles.widthAt(indexOfSmile);
        } 
   	 	 
         line = l+2; // advance block

      }
   }
	
	private static void drawTextWithFont(Graphics g, int x, int y, String caption, boolean bold, int color) {
	    // A null caption draws nothing. The bold flag selects entry fontSize+1.
	    if (caption == null)
	    	return;		
		
		g.setColor(color);
		g.setFont(MainCanvas.getFont(bold));
		g.drawString(caption, x, y, 0);
	}

    public static Font getCurrentFont() {
	// Returns the font the plain text helpers use.
	return MainCanvas.fonts[MainCanvas.fontSize];
    }
    
    public static Font fontForStyle(byte style) {
        // Bit 0x40, the value of FACE_PROPORTIONAL, forces the proportional face; otherwise bit 32
        // picks FACE_MONOSPACE and a clear bit picks FACE_SYSTEM. The low three bits give the
        // bold, italic and underlined style, and the size follows the current font. Example: 0x21
        // gives a monospace bold font.
        return Font.getFont( ((style & 0x40) != 0)? Font.FACE_PROPORTIONAL : (style & 32), style & 7, MainCanvas.fonts[MainCanvas.fontSize].getSize() );
    }    
    
    public static Font getFont(boolean bold) {
    	// Bold is the next entry in fonts, the same size only when fontSize is 0, 3 or 6.
    	if (bold)
    		return MainCanvas.fonts[MainCanvas.fontSize+1];
    	
		return MainCanvas.fonts[MainCanvas.fontSize];
    }
    
    public static void drawClippedText(Graphics g, int x, int y, int width, String caption, boolean bold, int color) {
 	   // Saves the caller's clip so it can be restored after the text is clipped.
 	   int clip1 = g.getClipX();
 	   int clip2 = g.getClipY();
 	   int clip3 = g.getClipWidth();
 	   int clip4 = g.getClipHeight();
 	   
 	   // A width of 0 or less, or text that fits, is drawn unclipped. Longer text is clipped to
 	   // the width minus the width of "..." and the dots are drawn after it. Example: width 100
 	   // with 9 px dots clips the text at 91 px and draws the dots at x+91.
 	   if (width > 0) {
    	  int textWidth = textWidthRange(caption, getFont(bold), 0, -1);
          
          if (textWidth > width) {
       	     String ellipsis = "...";
       	     int scrollWidth = textWidthRange(ellipsis, getFont(bold), 0, -1);
       	     g.setClip(x, y, width-scrollWidth, getFont(bold).getHeight());
             drawTextWithFont(g, x, y, caption, bold, color);
             g.setClip(clip1, clip2, clip3, clip4);
    		 drawTextWithFont(g, x+width-scrollWidth, y, ellipsis, bold, color);
          } else
    		  drawTextWithFont(g, x, y, caption, bold, color);
 	   } else
  		  drawTextWithFont(g, x, y, caption, bold, color);
       }
    
    /**
     * The caller keeps the offset and passes it back on each call. The value returned is either
     * the same offset or 0 when a cycle ends.
     */
    public static int drawScrollingText(Graphics g, int x, int y, int width, String caption, boolean bold, int color, int offset, int delay) {
       int x2 = 0;

       int clip1 = g.getClipX();
       int clip2 = g.getClipY();
       int clip3 = g.getClipWidth();
       int clip4 = g.getClipHeight();

	   int textWidth = textWidthRange(caption, getFont(bold), 0, -1);
	   // overflow = text width - box width. Once offset passes 2, the shift is |(offset - 2 +
	   // overflow) mod 2*overflow - overflow|, a back-and-forth movement. Example with overflow
	   // 30: offset 3 shifts 1 px, offset 32 shifts 30 px to the end of the text, offset 62 shifts
	   // 0 again; once offset exceeds 60 it resets to 0 and the pause at the start repeats.
	   if (textWidth > width) {
		g.setClip(x, y, width, getFont(bold).getHeight());

		textWidth -= width;
		x2 = 0;
		// scrolls back and forth once the offset passes 2
		if (offset > 2) {
			// Keeps the canvas repainting while the text moves.
			Menu.dirty = true;
			x2 = Math.abs((offset - 2 + textWidth) % (textWidth << 1) - textWidth);
			
			if (offset > textWidth << 1)
				offset = 0;
		}
      drawTextWithFont(g, x-x2, y, caption, bold, color);
         g.setClip(clip1, clip2, clip3, clip4);
	   } else {
		    drawTextWithFont(g, x, y, caption, bold, color);
	   }
       	
       return offset;
    }
    
    /**
     * Steps must be positive, because each step value is divided by it and 0 throws
     * ArithmeticException. Direction 0 draws one vertical line per step at x+i, direction 1 one
     * horizontal line per step at y+i, and any other direction draws nothing.
     */
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int direction, int steps, int fromColor, int toColor) {
                /** Color decomposer for start color. */
                int fromC0 = fromColor >>> 24;
                // Each channel, alpha included, is split out and then carried with 8 fractional
                // bits so that small per-step changes are not lost.
                int fromC1 = fromColor >>> 16 & 0x000000FF;
                int fromC2 = fromColor >>> 8 & 0x000000FF;
                int fromC3 = fromColor & 0x000000FF;
                /** Color decomposer for end color. */
                int toC0 = toColor >>> 24;
                int toC1 = toColor >>> 16 & 0x000000FF;
                int toC2 = toColor >>> 8 & 0x000000FF;
                int toC3 = toColor & 0x000000FF;
                /** Color gradient step. */
                int stepC0 =((toC0 - fromC0) << 8) / steps;
                // Example: from 0x000000 to 0x0000FF in 4 steps, step = 255*256/4 = 16320, so blue
                // runs 0, 63, 127, 191; the last line stops one step short of toColor.
                int stepC1 =((toC1 - fromC1) << 8) / steps;
                int stepC2 =((toC2 - fromC2) << 8) / steps;
                int stepC3 =((toC3 - fromC3) << 8) / steps;
                /** Color component. */
                int C0 = fromC0 << 8;
                // The fractional part is kept between steps and dropped only when the colour is
                // built.
                int C1 = fromC1 << 8;
                int C2 = fromC2 << 8;
                int C3 = fromC3 << 8;
                /** Color buffer used by drawing. */
                int color = 0;
                /** Color step counter. */
                for(int ic = 0; ic < steps; ic++) {
                        // Each channel's integer part is moved back into its byte: alpha via <<16,
                        // red via <<8, green in place, blue via >>>8.
                        color = ((C0 << 16) &   0xFF000000) | 
                                ((C1 << 8)  &   0x00FF0000) | 
                                 (C2        &   0x0000FF00) |
                                 (C3 >>> 8) ;
                        g.setColor(color);
                        switch(direction) {
                                case 0:
                                 g.drawLine(x+ic, y, x+ic, y + height);
                                        break;
                                case 1:
                                 g.drawLine(x, y+ic, x + width, y + ic);
                                        break;

                        }
                        C0 += stepC0;
                        C1 += stepC1;
                        C2 += stepC2;
                        C3 += stepC3;
                }
        }
    
	// Make static images
	public static void loadImages() {
		
		// Header height is the font height plus a quarter, at least 10. Example: a 16 px font
		// gives 20.
		int i = currentFontHeight() + (currentFontHeight() / 4);
		if (i < 10)
		     i = 10;

		// Depends on MainCanvas.width, which paint has to have recorded before this runs.
		contentWidth = MainCanvas.width - 8;
		
        urlIcon = Belrivex.interfaceSkin.getImage("url.png");
		
        MainCanvas.buttonImage = Belrivex.interfaceSkin.getImage("txt_button.png");
        MainCanvas.smallButtonImage = Belrivex.interfaceSkin.getImage("txt_button_sm.png");
        guestOnImage = Belrivex.interfaceSkin.getImage("guest_on.png");
        
        guestOn2Image = Belrivex.interfaceSkin.getImage("guest_on2.png");
		
        arrowUpImage = Belrivex.interfaceSkin.getImage("arr_up.png");
        arrowDownImage = Belrivex.interfaceSkin.getImage("arr_down.png");
		
        tabAngleImage = Belrivex.interfaceSkin.getImage("tabangle.png");
		rightTabArrowImage = Belrivex.interfaceSkin.getImage("rtabarr.png");
		leftTabArrowImage = Belrivex.interfaceSkin.getImage("ltabarr.png");		
		
  	    MainCanvas.headerImage = Image.createImage(MainCanvas.width, i);
		Graphics cx = MainCanvas.headerImage.getGraphics();
		MainCanvas.drawGradient(cx, 0, 0, MainCanvas.width, i, 1, i, Palette.color(63), Palette.color(64));
		// Splits the header into thirds and publishes the third's width through
		// Messenger.lastIndex. The middle third gets a filled box, the right arrow starts 2 px
		// after it, and the left arrow ends at lastIndex - 1. Example: width 240 gives a box from
		// 80 to 160, the right arrow at 162 and the left arrow ending at 79.
		Messenger.lastIndex = MainCanvas.width/3;
		
	    cx.setColor(Palette.color(67));
		cx.fillRect(Messenger.lastIndex, 0, Messenger.lastIndex, i);
		cx.setColor(Palette.color(68));
		// The rectangle runs from y = -1 to y = i while the image covers rows 0 to i-1, so only
		// its two vertical sides appear.
		cx.drawRect(Messenger.lastIndex, -1, Messenger.lastIndex, i+1);
		
		Image img = Belrivex.interfaceSkin.getImage("ar_r.png"); // Rightarrow
		cx.drawImage(img, (Messenger.lastIndex<<1)+2, (i>>1)-1, Graphics.VCENTER|Graphics.LEFT);
		
		img = Belrivex.interfaceSkin.getImage("ar_l.png"); // Leftarrow
		cx.drawImage(img, (Messenger.lastIndex<<1)+2-(Messenger.lastIndex+3), (i>>1)-1, Graphics.VCENTER|Graphics.RIGHT);
		
		aboutIcon = Belrivex.interfaceSkin.getImage("ab0.png");
        Belrivex.interfaceSkin.getImage("ab1.png");
        Belrivex.interfaceSkin.getImage("ab2.png");
		
		MainCanvas.topBarImage = Belrivex.interfaceSkin.getImage("up_bar.png");
		
	     // Displays with more than two alpha levels get gray.png as the tiled background; others
	     // get black.png.
	     if (Display.getDisplay(Belrivex.instance).numAlphaLevels() > 2) { 
		   MainCanvas.backgroundImage = Belrivex.interfaceSkin.getImage("gray.png");
	     } else {
		   MainCanvas.backgroundImage = Belrivex.interfaceSkin.getImage("black.png");
		 }
	     
	     if (Display.getDisplay(Belrivex.instance).numAlphaLevels() > 2) { 
	       Belrivex.interfaceSkin.getImage("white.png");
	     } else {
	       Belrivex.interfaceSkin.getImage("white.png");
		 }		
	    
		// Load msg-corners
		MainCanvas.cornerUpRightImage = Belrivex.interfaceSkin.getImage("ru.png");
		MainCanvas.cornerDownRightImage = Belrivex.interfaceSkin.getImage("rd.png");
		MainCanvas.cornerUpLeftImage = Belrivex.interfaceSkin.getImage("lu.png");
		MainCanvas.cornerDownLeftImage = Belrivex.interfaceSkin.getImage("ld.png");
		

	  // Bottom bar height is the font height plus a sixth, at least 15. Example: an 18 px font
	  // gives 21.
	  i = currentFontHeight() + (currentFontHeight() / 6);
	  if (i < 15)
		 i = 15;
		
	    MainCanvas.bottomBarImage = Image.createImage(MainCanvas.width, i);
		cx = MainCanvas.bottomBarImage.getGraphics();
	    MainCanvas.drawGradient(cx, 0, 0, MainCanvas.width, i, 1, i, Palette.color(5), 
                                          Palette.color(6) );
		
	    currentFontHeight();
	    currentFontHeight();
			
			// Both markers are squares half the font height on a side, each holding a triangle
			// that points right from the left edge to the centre; only their background colours
			// differ. Example: a 16 px font gives 8x8 and the points (0,0), (0,8), (4,4).
			int triangleWidth = currentFontHeight() / 2;
			int triangleHeight = triangleWidth;
	    MainCanvas.triangleUpImage = Image.createImage(triangleWidth, triangleHeight);
	    Graphics g2 = MainCanvas.triangleUpImage.getGraphics();
	    
	    g2.setColor(Palette.color(42));
	    g2.fillRect(0, 0, triangleWidth, triangleHeight);
	    g2.setColor(Palette.color(48));
		  g2.fillTriangle(0, 0, 0, triangleHeight, triangleWidth/2, triangleHeight/2);
			
			triangleWidth = currentFontHeight() / 2;
			triangleHeight = triangleWidth;
	    MainCanvas.triangleDownImage = Image.createImage(triangleWidth, triangleHeight);
	    g2 = MainCanvas.triangleDownImage.getGraphics();
	    
  	    g2.setColor(Palette.color(45));
	    g2.fillRect(0, 0, triangleWidth, triangleHeight);
	    g2.setColor(Palette.color(48));
		g2.fillTriangle(0, 0, 0, triangleHeight, triangleWidth/2, triangleHeight/2);
	    
	    MainCanvas.comboImage1 = Belrivex.interfaceSkin.getImage("combo1.png");
		comboImage2 = Belrivex.interfaceSkin.getImage("combo2.png");
			
	    // The track is 4 px wide and as tall as the screen, with one line drawn down its centre
	    // column at x = 2.
	    MainCanvas.scrollTrackImage = Image.createImage(4, MainCanvas.height);
	    Graphics c = MainCanvas.scrollTrackImage.getGraphics();
	    c.setColor(Palette.color(54));
	    c.drawLine(MainCanvas.scrollTrackImage.getWidth()/2, 0, MainCanvas.scrollTrackImage.getWidth()/2, MainCanvas.height);
	    
	    MainCanvas.scrollUpImage = Belrivex.interfaceSkin.getImage("scr_up.png");
	    MainCanvas.scrollDownImage = Belrivex.interfaceSkin.getImage("scr_down.png");
	    
	    MainCanvas.logoOnImage = Belrivex.interfaceSkin.getImage("logo_on.png");
	    MainCanvas.logoOffImage = Belrivex.interfaceSkin.getImage("logo_off.png");	    
	}
	
	public static void loadSettings() {
		
		// If the "Options" record exists, each setting is read from its fixed entry index.
		// Otherwise this is treated as a first run: a new installId is stored and the account
		// comes from the application properties.
		if (RecordStorage.loadStoreInfo("Options")) {
			Keys.leftSoftKey = RecordStorage.readShort("Options", 0);
			Keys.rightSoftKey = RecordStorage.readShort("Options", 1);
			
		    short fontSize = RecordStorage.readShort("Options", 4);
		    // A negative stored size keeps the current fontSize.
		    if (fontSize >= 0)
		    	MainCanvas.fontSize = fontSize;
		    
	        // Backlight control stays off on platforms whose microedition.platform contains
	        // "SAGEM", whatever the stored setting says.
	        BacklightController.enabled = RecordStorage.readBoolean("Options", 5)
	        		&& System.getProperty("microedition.platform").indexOf("SAGEM") < 0;
			
      	    MainCanvas.layoutMode = RecordStorage.readInt("Options", 7);
        	
        	Keys.installId = RecordStorage.readInt("Options", 8);
        	
            Keys.soundEnabled = RecordStorage.readBoolean("Options", 9);
            Keys.vibroEnabled = RecordStorage.readBoolean("Options", 10);
            
            int speedIndex = RecordStorage.readInt("Options", 23);
            
            new StringBuffer().append("Scroll speed: ").append(speedIndex);
            
            // A negative index keeps the current Keys.scrollSpeed.
            if (speedIndex >= 0)
             Keys.scrollSpeed = Keys.scrollSpeeds[speedIndex];
            
            Keys.plainInput = RecordStorage.readBoolean("Options", 26);
        } else {
          long ts = System.currentTimeMillis();
          String s = "" + ts;
          // installId is the hash of the current time in decimal digits, and it is stored at once
          // so later runs read the same value.
          Keys.installId = s.hashCode();
          
          RecordStorage.writeInt("Options", 8, Keys.installId);
          
          // Read account from application properties
          String uin = Belrivex.instance.getAppProperty("UIN");
          if (uin != null) {
        	  // A non-numeric UIN property makes parseInt throw NumberFormatException out of this
        	  // method.
        	  Keys.uin = Integer.parseInt(uin);
        	  Keys.password = Belrivex.instance.getAppProperty("PWD");
          }
        }
	}
	
	public static void clearRecordStore()
	{
		 recordStore = null;
	}
	
	public static void loadSound() {

		// Sound is never loaded for phoneBrand 1 or 2, or when total memory is below 800*1024
		// bytes; soundData then stays null and playSound does nothing.
		if (Keys.phoneBrand == 1 || Keys.phoneBrand == 2) return;
		
        if (Runtime.getRuntime().totalMemory() < 800 * 1024) return;
			
		soundExtension = ".amr";		
        
		// Create Sound Player
			soundData = new byte[1][];
			
			// Only one resource, /s0.amr, is read, byte by byte, into memory. A missing resource
			// gives a null stream; the resulting exception is caught and leaves its slot null.
			for(int id = 0; id <= 0; id++) {
			try {
				String res = "";
				InputStream is = MainCanvas.class.getResourceAsStream("/s"+id+soundExtension);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();        
			         
				int tick;
				
		        while ((tick = is.read()) != -1)  
		      	  bos.write(tick);           
		               
		        bos.flush();
		        is.close();

				soundData[id] = bos.toByteArray();
			} catch (Exception e) { }
			}
			
			// Set even when the read failed. playSound then also checks the slot for null.
			soundLoaded = true;
	}
	
	public static void playSound(int n) {
	     // Nothing plays unless sound was loaded and is enabled in Keys.
	     if (soundData != null && Keys.soundEnabled) {
	    	 n = 0; // s0 is the one sound loaded; it serves every notice

	    	  if (soundLoaded && n < soundData.length) {
	    	try {

            // The previous player is stopped, deallocated and closed first, so only one player
            // exists at a time.
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
            }
            
            if (soundData[n] != null) {

			// Builds a new player from the stored bytes. The canvas listens for its events, and
			// the volume is set to 75 where a VolumeControl exists.
			player = Manager.createPlayer(new ByteArrayInputStream(soundData[n]), "audio/amr");
			  player.addPlayerListener(MainCanvas.instance);
			
			player.setLoopCount(1); // LOOP ONCE

			player.realize();
			player.prefetch();
			
		    VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
		    if (vc != null)
		      vc.setLevel(75);

			  player.start();
            }

		   } catch (Exception e) {
			   String error = "playSound:\n"+e.toString()+"\n"+e.getMessage();
	    } catch (OutOfMemoryError e) {
		}
	     }
       }
	}
	
	public static void vibrate() {
		// Vibrates for 250 ms, only when vibration is enabled.
		if (Keys.vibroEnabled) {
	  Belrivex.display.vibrate(250);
		}
	}
	
	public static Menu getCurrentScreen() {
		// Never returns null: with no screen set, the shared animator is returned.
		if (currentScreen == null)
			return animator;
	 return currentScreen;
	}
	
	public static void setScreen(Menu displayable) {
	   // Null is ignored, so an id that createScreen cannot build leaves the current screen in
	   // place.
	   if (displayable != null) {
	      currentScreen = displayable;
	   }
	}
	
	/**
	 * Set current screen
	 * @param screen
	 */
	public static void openScreen(int screen) {
		// Unsupported ids give null, and setScreen then keeps the current screen.
		Menu nextScreen = createScreen(screen);
		setScreen(nextScreen);
	}

	public static void showAnimator() {
		// The animator is the shared screen used when no other screen is set.
		setScreen(animator);
	}
	
	static Menu createScreen(int screen) {
		try {
		// Ids 0, 2 and 5 build new screens and id 1 returns the shared animator. Ids 4, 6, 7 and 8
		// throw, and the exception is caught here, so they return null like any other id.
		switch (screen) {
			case 0:
				return new SplashScreen(null);
			case 1:
				return animator;
			case 2:
				return new MessengerScreen();
            case 4:
            	throw new Exception("ПАЖОЩ!!! Смотри код!!!");
            case 5:
            	return new WaitScreen();
			case 6:
				throw new Exception("ПАЖОЩ!!! Смотри код!!!");
			case 7:
				throw new Exception("ПАЖОЩ!!! Смотри код!!!");
			case 8:
				throw new Exception("ПАЖОЩ!!! Смотри код!!!");
			default:
				return null;
		}
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void setFontSize(short size) {
		// No range check. Bold lookups read fontSize+1 in the 9-entry table, so bold text needs a
		// size of 7 or less.
		fontSize = size;
	}	
	
	public static short getFontSize() {
		return fontSize;
	}

	// Audio signaller and Player Listener event
    public final void playerUpdate(Player player, String event, Object data) {
    	new StringBuffer().append("player event: ").append(event);
      // CLOSED only drops the static reference. STOPPED or END_OF_MEDIA also close the reporting
      // player, so playSound builds a fresh one next time.
      if (event == PlayerListener.CLOSED)
    	  MainCanvas.player = null;
      else
		if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
            player.close();
            MainCanvas.player = null;
		}
	}
    
    // Height
	public static int bottomBarHeight() {
		// The bar image height, or the font height plus 4 without an image.
		if (bottomBarImage != null)
		  return bottomBarImage.getHeight();
		else
			return currentFontHeight() + 4;
	}
	
	/**
	 * The top bar image height, or the plain font height without an image.
	 */
	public static int topBarHeight() {
		if (topBarImage != null)
		 return topBarImage.getHeight();
		else {
			int i = currentFontHeight();
			return i;
		}
	}
	
	 public static int rightAlignedX(String s) {
         // Example: width 240 and a 30 px label give x = 205, leaving 5 px to the right edge.
         return width - MainCanvas.textWidthRange(s, MainCanvas.getFont(false), 0, -1) - 1 - 4;
     }
	 
	 private static int bottomTextY()
	   {
	       // Centres the bold font in the bar minus one row. Example: height 320, bar 21 and a 16
	       // px font give 300 + 2 = 302.
	       int i = bottomBarHeight() - 1;
	       Font font = getFont(true);
	       return (height - i) + (i - font.getHeight()) / 2;
	   }
	 
	   protected final void pointerPressed(int x, int y) {
		   // A pointer press counts as activity for the idle timer even when nothing is queued.
		   MainCanvas.lastKeyTime = System.currentTimeMillis();
			
	       // Presses are queued as type 7 only when no message is showing and a screen exists.
	       if (currentMessage == null) {
	    	   if (currentScreen != null)
	    	     // 7: pointer pressed
	    	     eventQueue.addElement(new InputEvent(7, x, y, System.currentTimeMillis()));	       
		   }
	   }
	   
	   protected final void pointerReleased(int x, int y) {
	       // With a message showing, the release goes at once to the message's pointerPressed on
	       // the callback thread; otherwise a type 9 event is queued.
	       if (currentMessage != null)
	       currentMessage.pointerPressed(x, y);
	       else if (currentScreen != null)
	       // 9: pointer released
	       eventQueue.addElement(new InputEvent(9, x, y, System.currentTimeMillis()));
	   }
	   
	   protected final void pointerDragged(int x, int y) {
	       // Drags are not queued: they go straight to the current screen on the callback thread,
	       // and only when no message is showing.
	       if (currentMessage == null) {
	    	   if (currentScreen != null) {
	    		 // 8: pointer dragged
	    		 currentScreen.handleEvent(new InputEvent(8, x, y, System.currentTimeMillis()));
	    	   }
	       }
	   }
}
