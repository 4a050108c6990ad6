/*
 * Checks the rules the game's jobs rest on, inside the hosted midlet so fonts, sheets and dialogs
 * are loaded. It covers ranking order, tie-breaks on the cut line, release timing, menu
 * navigation, text paging and wrapping, sheet composites, and save/load round trips. The player
 * helpers build SaveData with chosen rounds, score, seconds and bonus hits for the ranking checks.
 */
package raltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, run in the hosted game. */
public class RulesTest extends HostedGame {

	/**
	 * Each initDefaults call adds one round's entries, so rounds sets how many rounds the player
	 * has.
	 */
	static SaveData player(String name, boolean human, int rounds) {
		SaveData player = new SaveData();
		player.header.text = name;
		player.human = human;
		for (int i = 0; i < rounds; i++) {
			player.initDefaults();
		}
		return player;
	}

	static SaveData player(String name, int score, long seconds, int bonusHits) {
		SaveData player = player(name, false, 1);
		setRound(player, 0, score, bonusHits);
		player.times.setElementAt(new Long(seconds), 0);
		return player;
	}

	static String order(Vector ranking) {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < ranking.size(); i++) {
			names.append(((SaveData) ranking.elementAt(i)).header.text);
		}
		return names.toString();
	}

	/**
	 * Score 11 puts a first. Among the 10s, b's 30 seconds beat 40, and c's 3 bonus hits beat 2. e
	 * ties d on everything, so e, inserted later, goes behind d.
	 */
	@Test
	public void rankingGoesByScoreThenTimeThenBonusThenEarlierRounds() {
		Vector ranking = new Vector();
		MatchScreen.insertSorted(ranking, player("d", 10, 40, 2));
		MatchScreen.insertSorted(ranking, player("b", 10, 30, 1));
		MatchScreen.insertSorted(ranking, player("a", 11, 59, 0));
		MatchScreen.insertSorted(ranking, player("c", 10, 40, 3));
		MatchScreen.insertSorted(ranking, player("e", 10, 40, 2));
		assertEquals("score, fewer seconds, more bonus hits, then the newcomer behind", "abcde", order(ranking));

		// x and y tie at 0 in their latest round, so x's 5 in round 0 decides. z has only one
		// round and ranks after both.
		SaveData earlierBetter = player("x", false, 2);
		SaveData earlierWorse = player("y", false, 2);
		setRound(earlierBetter, 0, 5, 0);
		ranking.removeAllElements();
		MatchScreen.insertSorted(ranking, earlierWorse);
		MatchScreen.insertSorted(ranking, earlierBetter);
		MatchScreen.insertSorted(ranking, player("z", false, 1));
		assertEquals("a tied latest round goes back to the earlier one; more rounds rank first", "xyz", order(ranking));

		ranking.removeAllElements();
		// o and h tie fully, and h goes first for being human even though it is inserted later.
		MatchScreen.insertSorted(ranking, player("o", false, 1));
		MatchScreen.insertSorted(ranking, player("h", true, 1));
		assertEquals("a human goes before a full tie", "ho", order(ranking));
	}

	@Test
	public void aTieBreakOnTheCutLineIsPlayedUntilItIsSettled() {
		tieOnTheCutLine();
		waitFor("tie-break message", () -> match.stage == 1 && "打破僵局者".equals(match.titleText));
		SaveData first = rosterPlayer(1);
		SaveData second = rosterPlayer(2);
		// The tie on places 4 and 5 gives one tie-break, inserting at index 3, the last place kept
		// by the cut.
		assertEquals(1, matchInt("tieBreakCount"));
		assertEquals(3, matchInt("tieBreakInsert"));
		// On pass 0 both tied players miss their first shot and stay tied. On pass 1 the first
		// makes one before missing and the second makes none, which settles it: the first takes
		// index 3 and is the only one who stays for round 2.
		for (int pass = 0; pass < 2; pass++) {
			dismiss();
			beginTurn();
			assertSame(first, match.currentPlayer);
			int makes = pass;
			locked(() -> {
				for (int i = 0; i < makes; i++) {
					match.onShot(true, false);
				}
				match.onShot(false, false);
			});
			beginTurn();
			assertSame(second, match.currentPlayer);
			locked(() -> match.onShot(false, false));
			waitFor("tie-break result", () -> state() == 4 && match.stage == 1);
			assertEquals(pass == 0, match.barA.text.startsWith("下列球员仍然"));
		}
		assertTrue(match.barA.text.contains("恭喜"));
		assertEquals(3, match.ranking.indexOf(first));
		assertEquals(4, match.ranking.indexOf(second));
		dismiss();
		waitForTable();
		press(FIRE);
		waitFor("round 2", () -> matchInt("round") == 1);
		assertTrue(match.roster.contains(first));
		assertFalse(match.roster.contains(second));
	}

	@Test
	public void aPerfectReleaseIsTheLast50msOfTheRiseOrTheFirst50msOfTheFall() {
		startMatch(1);
		beginTurn();
		// Even releases restart the shot clock at 500. Odd ones start it at 500 and shift it by
		// -460 on the rise or by -100 on the fall, then pause it so the release reads a fixed
		// time. The expected results are a miss, a make, a make and a miss.
		for (int release = 0; release < 4; release++) {
			// Waits until no ball is in flight (state 2) and the shooter is at most at phase 1,
			// then tracks whichever ball is in hand.
			waitFor("a free ball", () -> matchInt("phase") <= 1 && match.balls[0].state != 2 && match.balls[1].state != 2);
			if (matchInt("phase") == 0) {
				press(FIRE);
			}
			ShotAnimation ball = match.balls[match.balls[0].state == 1 ? 0 : 1];
			boolean falling = release >= 2;
			int shot = release;
			jump(() -> {
				// For the fall cases the clock is first run out and one tick is played, so the
				// release happens after the top.
				if (falling) {
					match.shotClock.restart(0L);
					match.onTick();
				}
				if (shot % 2 == 0) {
					match.shotClock.restart(500L);
				} else {
					match.shotClock.start(500L);
					match.shotClock.addDelay(falling ? -100L : -460L);
					match.shotClock.pause();
				}
				midlet.canvas.keyReleased(FIRE);
				match.shotClock.resume();
			});
			assertEquals(new boolean[]{false, true, true, false}[release], ball.made);
		}
	}

	@Test
	public void menusSkipUncheckedEntriesAndWrap() {
		MenuList menu = new MenuList();
		match.initDialog(menu);
		menu.setCapacity(4);
		menu.setTitle("t");
		for (int id = 0; id < 4; id++) {
			menu.add(id, "item " + id);
		}
		// With 1 unchecked, DOWN from 0 lands on 2, two more DOWNs go to 3 and wrap to 0, and UP
		// wraps to 3. Unchecking 0 then leaves 2 selected.
		menu.uncheck(1);
		menu.moveDown();
		assertEquals(2, menu.getSelectedId());
		menu.moveDown();
		menu.moveDown();
		assertEquals(0, menu.getSelectedId());
		menu.moveUp();
		assertEquals(3, menu.getSelectedId());
		menu.uncheck(0);
		assertEquals(2, menu.getSelectedId());
	}

	@Test
	public void textBoxesScrollByPagesWithinTheText() {
		TextBox box = new TextBox();
		// A 100-pixel-high box with ten lines scrolls 3 lines a page: 0, 3, 6 and then 7, the last
		// offset. Scrolling up goes 4, 1, 0.
		box.setBounds(midlet.textFont, 0, 0, 176, 100, (short) 1);
		box.appendText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
		assertTrue(box.hasScrollDown());
		box.scrollDown();
		assertEquals(3, box.scrollOffset);
		box.scrollDown();
		box.scrollDown();
		assertEquals(7, box.scrollOffset);
		assertFalse(box.hasScrollDown());
		box.scrollUp();
		box.scrollUp();
		box.scrollUp();
		assertEquals(0, box.scrollOffset);
		assertFalse(box.hasScrollUp());
	}

	/** Keeps each string drawn and its x; draws nothing else. */
	static class DrawnStrings extends Graphics {
		final Vector strings = new Vector();
		final Vector xs = new Vector();

		public void drawString(String text, int x, int y, int anchor) {
			strings.addElement(text);
			xs.addElement(new Integer(x));
		}

		int right(int i) {
			return ((Integer) xs.elementAt(i)).intValue() + Font.getFont(64, 0, 8).stringWidth((String) strings.elementAt(i));
		}

		/**
		 * The clip is reported as zero and every other drawing call is ignored, so only strings
		 * leave a trace.
		 */
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 0; }
		public int getClipHeight() { return 0; }
		public void setClip(int x, int y, int width, int height) {}
		public void setFont(Font font) {}
		public void setColor(int rgb) {}
		public void setColor(int red, int green, int blue) {}
		public void fillRect(int x, int y, int width, int height) {}
		public void drawRect(int x, int y, int width, int height) {}
		public void drawLine(int x1, int y1, int x2, int y2) {}
		public void drawImage(Image image, int x, int y, int anchor) {}
	}

	@Test
	public void textIsWrappedAtSpacesInsideMenuPanelsAndTextBoxes() {
		MenuList menu = new MenuList();
		match.initDialog(menu);
		menu.setCapacity(1);
		menu.add(0, "item");
		String title = "请选择你的球员然后开始比赛";
		menu.setTitle(title);
		DrawnStrings drawn = new DrawnStrings();
		menu.paint(drawn);
		// The whole title is drawn as one string, and it ends inside the panel's right edge.
		assertEquals(title, drawn.strings.elementAt(0));
		assertTrue("the title ends inside the panel", drawn.right(0) <= menu.x + menu.width);

		TextBox box = new TextBox();
		// The box starts at x 20 and is 100 wide. Every line must end within x + width + 2, and
		// joining the lines with single spaces must give the text back, so lines break only at
		// spaces.
		box.setBounds(midlet.textFont, 20, 0, 100, 200, (short) 1);
		String text = "仅 1 能晋级.每名运动员 将轮流做尽可能多的 连续的篮.连续得分 的多少将确定谁晋级。";
		box.appendText(text);
		drawn = new DrawnStrings();
		box.paint(drawn);
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < drawn.strings.size(); i++) {
			assertTrue("each line ends inside the box", drawn.right(i) <= box.x + box.width + 2);
			lines.append(i == 0 ? "" : " ").append(drawn.strings.elementAt(i));
		}
		assertTrue(drawn.strings.size() > 1);
		assertEquals(text, lines.toString());
	}

	@Test
	public void compositesAreReadFromTheShippedSheets() {
		// Negative ids name composites in the shipped sheets, and their frame sizes are read from
		// those sheets.
		SpriteSheet game = new SpriteSheet("threepoint_game");
		assertEquals(20, game.getFrameWidth((short) -51));
		assertEquals(36, game.getFrameHeight((short) -79));
		SpriteSheet deck = new SpriteSheet("threepoint_upperdeck");
		assertEquals(176, deck.getFrameWidth(GameConfig.negativeIds[2]));
		Image image = Image.createImage(40, 50);
		game.draw(image.getGraphics(), (short) -51, 10, 5, true);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 10, 5, 1, 1);
		// A new mutable image starts white, so the left neighbour stays white while the
		// composite's first pixel lands exactly at (10, 5).
		assertEquals("its part, frame 0, at the offset", 0xe07020, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, 9, 5, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void savedPlayersTimersAndBallsLoadAsTheyWere() throws Exception {
		// A player, a timer and a ball are written to one stream and read back in the same order.
		// The final -1 from read shows each load consumes exactly what its save wrote.
		SaveData player = player("p", 12, 37, 3);
		player.initDefaults();
		player.header.copyFrom(midlet.players[5]);
		player.human = true;
		player.points = 4;
		player.streak = 2;
		player.matchStreak = 2;
		player.longestStreak = 6;
		PausableTimer timer = new PausableTimer();
		// Started for 60 s, shifted by 1.5 s and paused; the loaded timer must match in elapsed
		// and remaining time and still be paused.
		timer.start(60000L);
		timer.addDelay(-1500L);
		timer.pause();
		ShotAnimation ball = new ShotAnimation();
		ball.setPosition((short) 10, (short) 20);
		// A ball launched as a make loads back in state 2 with made set, the same positions, and
		// its own timer paused.
		ball.launch(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		player.save(out);
		timer.save(out);
		ball.save(out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		SaveData loaded = new SaveData();
		loaded.load(in);
		PausableTimer loadedTimer = new PausableTimer();
		loadedTimer.load(in);
		ShotAnimation loadedBall = new ShotAnimation();
		loadedBall.load(in);
		assertEquals(-1, in.read());
		assertEquals(midlet.players[5].text, loaded.header.text);
		assertEquals(midlet.players[5].team, loaded.header.team);
		assertEquals("[12, 0][0, 0][3, 0][0, 0][37, 0][0, 0]", "" + loaded.scores + loaded.hits
				+ loaded.bonusHits + loaded.bestStreaks + loaded.times + loaded.shots);
		// The expected string has points, streak and longestStreak back as set, matchStreak back
		// as 0, and human true.
		assertEquals("4 2 0 6 true", loaded.points + " " + loaded.streak + " " + loaded.matchStreak + " " + loaded.longestStreak + " " + loaded.human);
		assertTrue(loadedTimer.isPaused());
		assertEquals(timer.getElapsed(), loadedTimer.getElapsed());
		assertEquals(timer.getRemaining(), loadedTimer.getRemaining());
		assertEquals(2, loadedBall.state);
		assertTrue(loadedBall.made);
		assertEquals(ball.yPos, loadedBall.yPos);
		assertEquals(ball.endY, loadedBall.endY);
		assertTrue(loadedBall.timer.isPaused());
	}
}
