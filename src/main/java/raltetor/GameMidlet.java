/*
 * Runs the game as a MIDlet. The first startApp loads the sprite sheets, fonts and sounds, and
 * builds one ItemRecord per NameTable name. It then restores a match kept in the "match" record
 * store, or shows the main menu, and starts a thread that ticks the match every 50 ms. Canvas key
 * events, paint calls and ticks all take the midlet's monitor, so a tick never runs in the middle
 * of a key press or a paint. While a menu is active, keys drive the menu and ticks are skipped.
 * Once the last player is picked, the menu is cleared and the match receives the eight players.
 * destroyApp writes out a match still in play, and any later startApp on the same instance only
 * resumes it.
 */
package raltetor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start: loads the art, fonts and sounds, shows the main menu (or the match kept over the
 * last exit), and runs the game loop that ticks and paints the match on a full-screen canvas.
 */
public final class GameMidlet extends MIDlet implements Runnable {

	/**
	 * Set by the constructor so that static helpers such as screenWidth can reach the canvas; the
	 * last midlet constructed is the one they use.
	 */
	static GameMidlet instance;

	static boolean keyAltMode;
	static boolean keyMode1;
	static boolean keyMode2;
	static boolean keyMode3;
	static boolean keyMode4;
	static boolean keyModeSet;

	/** Team of each NameTable name (same index), an index into the list of GameConfig.buildTeamOrder. */
	static final byte[] teams = new byte[]{19, 2, 2, 17, 17, 13, 13, 5, 5, 1, 1, 25, 25, 23, 23, 22, 22, 4, 4, 6, 6, 9, 9, 18, 18, 28, 28, 26, 26, 27, 27, 15, 15, 14, 14, 3, 3, 11, 11, 24, 24, 20, 20, 21, 21, 0, 0, 16, 16, 7, 7, 10, 12, 12, 8, 8, 29, 19};

	/** The sheet-0 frame of each of the 7 shooter poses, for picture sets 0 ('B') and 1 ('C'). */
	static final short[][] playerFrames = new short[][]{{0, 1, 2, 3, 4, 5, 6}, {7, 8, 9, 10, 11, 12, 13}};

	/**
	 * One generator shared by every random() call.
	 */
	private static final Random randomizer = new Random();

	/**
	 * One sheet per GameConfig.moduleNames entry and one font per GameConfig.fontNames entry, at
	 * the same indexes; the four named fonts below are fixed slots 0 to 3 of fonts.
	 */
	SpriteSheet[] sheets;
	BitmapFont[] fonts;
	BitmapFont largeFont;
	BitmapFont textFont;
	BitmapFont scoreFont;
	BitmapFont smallFont;
	ItemRecord[] players;
	MatchScreen match;
	MenuList activeMenu;
	MenuList mainMenu;
	MenuList playerMenu;
	GameCanvas canvas;
	/**
	 * Set by pauseApp and cleared by startApp, always under the midlet's monitor; isSuspended
	 * reads it.
	 */
	private boolean suspended;
	/**
	 * Volatile because the loop thread reads it without the lock; clearing it lets the loop end
	 * after its current sleep.
	 */
	private volatile boolean running;
	/**
	 * The id chosen in the main menu, 1 to 8; the first this many picks are humans.
	 */
	private int humans;
	/**
	 * Count of filled slots in picks, which always has room for exactly 8 players.
	 */
	private int picked;
	private ItemRecord[] picks;

	public GameMidlet() {
		instance = this;
	}

	protected void startApp() {
		// A later startApp, after pauseApp, only lifts the suspension and resumes the match;
		// everything below runs once per midlet.
		if (canvas != null) {
			synchronized (this) {
				suspended = false;
				match.resume();
			}
			return;
		}
		canvas = new GameCanvas();
		canvas.setFullScreenMode(true);
		sheets = new SpriteSheet[GameConfig.moduleNames.length];
		for (int i = 0; i < sheets.length; i++) {
			sheets[i] = new SpriteSheet(GameConfig.moduleNames[i]);
		}
		fonts = new BitmapFont[GameConfig.fontNames.length];
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = BitmapFont.load(GameConfig.fontNames[i]);
		}
		largeFont = fonts[0];
		textFont = fonts[1];
		scoreFont = fonts[2];
		smallFont = fonts[3];
		SoundManager.start(true, GameConfig.dataFiles);
		// Each name gets the team at the same index of teams and a picture key that alternates by
		// index, for example index 3 gets team 17 and key 'C'. teams must be at least as long as
		// NameTable.names.
		players = new ItemRecord[NameTable.names.length];
		for (int i = 0; i < players.length; i++) {
			players[i] = new ItemRecord();
			players[i].text = NameTable.names[i];
			players[i].team = teams[i];
			players[i].key = i % 2 == 0 ? 'B' : 'C';
		}
		// The match is built and laid out before loadMatch, because loading writes into it and the
		// menus take their dialog look from it.
		match = new MatchScreen();
		match.init(this);
		match.layoutHud();
		if (!loadMatch()) {
			setScreen(2);
		}
		// running is set before the loop thread starts, so its first check sees true.
		Display.getDisplay(this).setCurrent(canvas);
		running = true;
		new Thread(this).start();
	}

	/**
	 * Taken under the lock, so a tick never runs between setting the flag and pausing the match.
	 */
	protected void pauseApp() {
		synchronized (this) {
			suspended = true;
			match.pause();
		}
	}

	/**
	 * A match still in play is kept as the one record of "match"; otherwise that store goes, so a
	 * finished match is never brought back.
	 */
	protected void destroyApp(boolean unconditional) {
		// Cleared first so the loop stops ticking; the save below waits for any tick in progress
		// to release the lock.
		running = false;
		synchronized (this) {
			try {
				// The old store is always deleted, so at most the one record written below
				// survives. That record is the first in a fresh store, so it gets id 1, the id
				// loadMatch reads.
				RecordStore.deleteRecordStore("match");
			} catch (Exception e) {
			}
			// Nothing is written while a menu is open or once the match is no longer in play, so
			// only a running match comes back.
			if (activeMenu == null && match.isInGame()) {
				// The match is paused before it is written, and loadMatch resumes it after reading
				// it.
				match.pause();
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					match.save(new DataOutputStream(bytes));
					addRecord("match", bytes);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Any failure returns false and the caller shows the main menu instead: no store, no record 1,
	 * or data that match.load rejects.
	 */
	private boolean loadMatch() {
		try {
			RecordStore store = RecordStore.openRecordStore("match", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			match.load(new DataInputStream(new ByteArrayInputStream(data)));
			match.resume();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	final boolean isSuspended() {
		return suspended;
	}

	/**
	 * Each call appends one more record to "results", creating the store if needed; write errors
	 * are dropped.
	 */
	final void saveResult(SaveData player) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			player.save(new DataOutputStream(bytes));
			addRecord("results", bytes);
		} catch (Exception e) {
		}
	}

	private static void addRecord(String storeName, ByteArrayOutputStream bytes) throws Exception {
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	/**
	 * Matches by identity and gives -1 for a font not in fonts; for any loaded font f,
	 * fontAt(fontIndex(f)) returns f.
	 */
	final int fontIndex(BitmapFont font) {
		for (int i = 0; i < fonts.length; i++) {
			if (fonts[i] == font) {
				return i;
			}
		}
		return -1;
	}

	final BitmapFont fontAt(int index) {
		return fonts[index];
	}

	/** Screen 2 is the main menu: how many humans play. */
	final void setScreen(int screen) {
		// Any screen number other than 2 is ignored.
		if (screen != 2) {
			return;
		}
		// Built once and reused. The ids 1 to 8 are the human counts that getSelectedId returns on
		// selection.
		if (mainMenu == null) {
			mainMenu = new MenuList();
			match.initDialog(mainMenu);
			mainMenu.setCapacity(8);
			mainMenu.setTitle("主菜单");
			for (int n = 1; n <= 8; n++) {
				mainMenu.add(n, n + " 名玩家");
			}
		}
		activeMenu = mainMenu;
	}

	/** The player list, every player checked, titled for the next human to pick. */
	private void openPlayerMenu() {
		if (playerMenu == null) {
			playerMenu = new MenuList();
			match.initDialog(playerMenu);
			playerMenu.hasIcon = true;
			playerMenu.setCapacity(players.length);
			for (int i = 0; i < players.length; i++) {
				playerMenu.add(i, players[i].text);
			}
		}
		// Every open checks all players again, so a match started after an earlier one can pick
		// from the whole list.
		for (int i = 0; i < players.length; i++) {
			playerMenu.check(i);
		}
		picked = 0;
		picks = new ItemRecord[8];
		playerMenu.setTitle("玩家 1");
		activeMenu = playerMenu;
	}

	/**
	 * The picks come first in order; the other places go to players drawn at random from the
	 * rest.
	 */
	private void pickPlayer(int id) {
		// The picked player is unchecked so the menu skips them and they cannot be picked twice.
		picks[picked++] = players[id];
		playerMenu.uncheck(id);
		if (picked < humans) {
			playerMenu.setTitle("玩家 " + (picked + 1));
			return;
		}
		// Fills the remaining slots by drawing random indexes and keeping only players still
		// checked. This needs at least 8 names. For example, with 1 human, picks[0] is the chosen
		// player and slots 1 to 7 get seven distinct others.
		while (picked < 8) {
			int other = abs(random()) % players.length;
			if (playerMenu.checked[other]) {
				playerMenu.uncheck(other);
				picks[picked++] = players[other];
			}
		}
		// Clearing the menu hands keys and ticks to the match.
		activeMenu = null;
		match.setupPlayers(picks, humans);
	}

	final synchronized void keyPressed(int key) {
		if (activeMenu == null) {
			// The key is offered to onKeyPressed, then to onKeyDown. Only when both decline it and
			// the key is -7 does the pause toggle.
			if (!match.onKeyPressed(key) && !match.onKeyDown(key) && key == -7) {
				if (match.paused) {
					match.resume();
				} else {
					match.pause();
				}
			}
			return;
		}
		// UP and DOWN arrive as game actions through GameCanvas.keyOf; -5, -6 and the 5 key all
		// select.
		switch (key) {
		case Canvas.UP:
			activeMenu.moveUp();
			break;
		case Canvas.DOWN:
			activeMenu.moveDown();
			break;
		case -5:
		case -6:
		case Canvas.KEY_NUM5:
			if (activeMenu == mainMenu) {
				humans = mainMenu.getSelectedId();
				openPlayerMenu();
			} else {
				pickPlayer(playerMenu.getSelectedId());
			}
			break;
		}
	}

	final synchronized void keyReleased(int key) {
		if (activeMenu == null) {
			match.onKeyUp(key);
		}
	}

	/**
	 * The match is drawn while it is not over, otherwise the screen is filled black. An open menu
	 * is marked dirty so it redraws fully on top of that every paint.
	 */
	final synchronized void paint(Graphics g) {
		if (match.isNotOver()) {
			match.paint(g);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth(), screenHeight());
		}
		if (activeMenu != null) {
			activeMenu.dirty = true;
			activeMenu.paint(g);
		}
	}

	/** The game loop: about 20 ticks a second while the match shows. */
	public void run() {
		// Ticks run only while no menu is open. The repaint request and the sleep happen outside
		// the lock, so key events can get in between ticks. With 50 ms sleeps the rate is at most
		// 20 ticks a second.
		while (running) {
			synchronized (this) {
				if (activeMenu == null) {
					match.onTick();
					match.onTickJump();
				}
			}
			canvas.repaint();
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Both screen size helpers need instance and its canvas, which exist only once startApp has
	 * run.
	 */
	static int screenWidth() {
		return instance.canvas.getWidth();
	}

	static int screenHeight() {
		return instance.canvas.getHeight();
	}

	static int abs(int value) {
		return value < 0 ? -value : value;
	}

	static int random() {
		return randomizer.nextInt();
	}

	static int multiply(int a, int b) {
		return a * b;
	}

	static int divide(int a, int b) {
		return a / b;
	}

	/** A filled triangle in a size x size box at (x, y): up (0), down (1), left (2) or right (3). */
	static void drawArrow(Graphics g, int x, int y, int size, int direction) {
		// For size 9: end is 8 and middle is 4, so direction 0 has its tip at (x+4, y) and its
		// base from (x, y+8) to (x+8, y+8).
		int end = size - 1;
		int middle = end / 2;
		switch (direction) {
		case 0:
			g.fillTriangle(x + middle, y, x, y + end, x + end, y + end);
			break;
		case 1:
			g.fillTriangle(x, y, x + end, y, x + middle, y + end);
			break;
		case 2:
			g.fillTriangle(x, y + middle, x + end, y, x + end, y + end);
			break;
		default:
			g.fillTriangle(x, y, x + end, y + middle, x, y + end);
			break;
		}
	}

	/** Hands the arrows on as their game actions (1, 6, 2, 5) and every other key as its code. */
	final class GameCanvas extends Canvas {

		/**
		 * The four arrows become Canvas game actions, and every other key keeps its raw code, so
		 * the select keys still arrive as -5, -6 or 5.
		 */
		private int keyOf(int keyCode) {
			int action = getGameAction(keyCode);
			return action == UP || action == DOWN || action == LEFT || action == RIGHT ? action : keyCode;
		}

		protected void keyPressed(int keyCode) {
			GameMidlet.this.keyPressed(keyOf(keyCode));
		}

		protected void keyReleased(int keyCode) {
			GameMidlet.this.keyReleased(keyOf(keyCode));
		}

		protected void paint(Graphics g) {
			GameMidlet.this.paint(g);
		}
	}
}
