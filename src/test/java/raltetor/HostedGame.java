/*
 * Each test gets a freshly started midlet in @Before. In @After, destroyApp is called and every
 * record store is deleted, so no kept match or result leaks into the next test. The helpers move
 * the match through its states by pressing keys and polling with waitFor. Anything that changes
 * the match directly runs inside locked(). Helpers build on each other: beginTurn uses dismiss,
 * and loseRound and tieOnTheCutLine combine startMatch, beginTurn and endTurn.
 */
package raltetor;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;

/**
 * Starts GameMidlet in the host (MicroEmulator, headless, record stores as files in a fresh home)
 * and drives it with key presses. The game loop ticks on its own thread; it ticks under the
 * midlet's lock, so whatever runs inside locked() sees no tick.
 */
public abstract class HostedGame {

	/**
	 * Key codes as the canvas receives them. keyOf maps the arrows to game actions, while -5 and
	 * -7 reach GameMidlet.keyPressed as they are.
	 */
	static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT2 = -7;

	static {
		// Runs once per JVM, before any host starts, so the record store files live in a new
		// temporary directory.
		try {
			System.setProperty("user.home", Files.createTempDirectory("microemu").toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	GameMidlet midlet;
	MatchScreen match;

	@Before
	public void start() {
		// GameMidlet.instance and its match are read as soon as main returns, so the midlet is
		// expected to be started by then.
		org.microemu.app.Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "raltetor.GameMidlet"});
		midlet = GameMidlet.instance;
		match = midlet.match;
	}

	@After
	public void stop() throws Exception {
		// destroyApp may write a "match" record; deleting every store afterwards clears it along
		// with "results".
		midlet.destroyApp(true);
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
	}

	/** Closes the game as the host does and starts it again. */
	void restart() {
		// destroyApp keeps a match in play, and the new start reads it back as the host would.
		midlet.destroyApp(true);
		start();
	}

	/**
	 * A press followed at once by a release, as one tap.
	 */
	void press(int keyCode) {
		midlet.canvas.keyPressed(keyCode);
		midlet.canvas.keyReleased(keyCode);
	}

	void locked(Runnable action) {
		synchronized (midlet) {
			action.run();
		}
	}

	Image paint() {
		Image image = Image.createImage(GameMidlet.screenWidth(), GameMidlet.screenHeight());
		Graphics g = image.getGraphics();
		locked(() -> midlet.paint(g));
		return image;
	}

	/**
	 * Polls every 10 ms for up to 30 s and fails with the given description on timeout.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A private field of the match, read for assertions. */
	Object field(String name) {
		// Reflection failures, such as an unknown name, are rethrown unchecked so the test fails.
		try {
			Field field = MatchScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(match);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int matchInt(String name) {
		return ((Number) field(name)).intValue();
	}

	int state() {
		return matchInt("state");
	}

	/** Picks the number of humans in the main menu, then the top players of the list for them. */
	void startMatch(int humans) {
		// Pressing DOWN humans - 1 times reaches the entry for that count. Then humans + 1 FIREs
		// follow: one takes the count and one per human takes a player. For example, startMatch(2)
		// is one DOWN and three FIREs, giving NameTable's players 0 and 1 to the humans.
		for (int i = 1; i < humans; i++) {
			press(DOWN);
		}
		for (int i = 0; i <= humans; i++) {
			press(FIRE);
		}
	}

	/** Dismisses the message panel once it has slid in. */
	void dismiss() {
		// Stage 1 means the panel has finished sliding in; a FIRE before that would not dismiss
		// it.
		waitFor("message panel", () -> match.stage == 1);
		press(FIRE);
	}

	/** Dismisses the round's message, then fire starts the turn (and takes a ball). */
	void beginTurn() {
		dismiss();
		waitFor("ready", () -> state() == 1);
		press(FIRE);
		waitFor("turn", () -> state() == 2);
	}

	/**
	 * Overwrites the round's entries in place, so the player's Vectors must already hold that
	 * round.
	 */
	static void setRound(SaveData player, int round, int score, int bonusHits) {
		player.scores.setElementAt(new Short((short) score), round);
		player.bonusHits.setElementAt(new Byte((byte) bonusHits), round);
	}

	static int score(SaveData player, int round) {
		return ((Short) player.scores.elementAt(round)).shortValue();
	}

	SaveData rosterPlayer(int index) {
		return (SaveData) match.roster.elementAt(index);
	}

	/**
	 * With a ball in hand: the pose is drawn and the loop readies the shot; fire again jumps, and
	 * release() runs at once, at the start of the rise.
	 */
	void jump(Runnable release) {
		// The paint comes first because drawing the pose is what lets the loop ready the shot. The
		// press, one jump tick and release() then run under one lock, so no loop tick falls
		// between them.
		paint();
		waitFor("ready to jump", () -> matchInt("phase") == 2);
		locked(() -> {
			midlet.canvas.keyPressed(FIRE);
			match.onTickJump();
			release.run();
		});
	}

	/**
	 * Ends the running turn: the first roster players get these scores for the round, the clock
	 * expires, and the loop moves on.
	 */
	void endTurn(int... scores) {
		// Writes the scores into the current round for roster players 0 to scores.length - 1, and
		// restarts the match clock at 0 so the loop's next tick ends the turn.
		locked(() -> {
			for (int i = 0; i < scores.length; i++) {
				setRound(rosterPlayer(i), matchInt("round"), scores[i], 0);
			}
			match.matchClock.restart(0L);
		});
	}

	void waitForTable() {
		waitFor("round table", () -> match.mode == 1 && match.stage == 1);
	}

	/**
	 * Three humans take turns; round 0 ends with the second and third human tied on the cut line
	 * (places 4 and 5), so a tie-break starts.
	 */
	void tieOnTheCutLine() {
		// The first two humans end their turns unscored. The last endTurn gives 20, 10, 10, 19,
		// 18, 5, 4, 3, which rank 20, 19, 18, 10, 10, 5, 4, 3. That leaves the two humans with 10
		// tied at places 4 and 5.
		startMatch(3);
		for (int human = 0; human < 3; human++) {
			beginTurn();
			if (human < 2) {
				endTurn();
			}
		}
		endTurn(20, 10, 10, 19, 18, 5, 4, 3);
	}

	int records(String store) throws Exception {
		// The count is taken under the midlet's lock, so no tick runs meanwhile.
		synchronized (midlet) {
			RecordStore records = RecordStore.openRecordStore(store, true);
			int count = records.getNumRecords();
			records.closeRecordStore();
			return count;
		}
	}

	/** One human plays round 1 and ends it last, so the cut ends the match as a loss. */
	void loseRound() {
		beginTurn();
		// The human scores 0 and the others 11 to 17, so the human ranks last.
		endTurn(0, 11, 12, 13, 14, 15, 16, 17);
		waitForTable();
		press(FIRE);
		waitFor("lost", () -> "你输了！".equals(match.titleText));
	}
}
