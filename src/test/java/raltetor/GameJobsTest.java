/*
 * End-to-end tests of the game's jobs: the menus, picking players, simulated shots, turn order,
 * release timing, round tables and the cut, game over, and pausing. Each test starts at the main
 * menu of a freshly hosted midlet, drives it with HostedGame's key presses and waits, and reads
 * match state directly or by reflection.
 */
package raltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game's jobs, played through GameMidlet started by its host. */
public class GameJobsTest extends HostedGame {

	/**
	 * The player's shot count in round 0.
	 */
	static int shots(SaveData player) {
		return ((Byte) player.shots.elementAt(0)).byteValue();
	}

	@Test
	public void startShowsTheMainMenu() {
		assertSame(midlet.mainMenu, midlet.activeMenu);
		assertEquals("主菜单", midlet.mainMenu.title);
		assertEquals(8, midlet.mainMenu.count);
		assertEquals("8 名玩家", midlet.mainMenu.labels[7]);
	}

	@Test
	public void oneHumanShootsWhileTheOthersAreSimulated() {
		// The first FIRE takes the highlighted main menu entry, which is 1 human, and opens the
		// player list.
		press(FIRE);
		assertSame(midlet.playerMenu, midlet.activeMenu);
		assertEquals("玩家 1", midlet.playerMenu.title);
		// Counts pixels of exactly the icon colour on the painted screen; 24 * 24 of them means
		// one full 24 by 24 icon is drawn.
		Image shown = paint();
		int[] pixels = new int[GameMidlet.screenWidth() * GameMidlet.screenHeight()];
		shown.getRGB(pixels, 0, GameMidlet.screenWidth(), 0, 0, GameMidlet.screenWidth(), GameMidlet.screenHeight());
		int iconPixels = 0;
		for (int pixel : pixels) {
			iconPixels += (pixel & 0xffffff) == 0x2850c8 ? 1 : 0;
		}
		assertEquals("the team icon", 24 * 24, iconPixels);
		// The second FIRE picks NameTable's first player for the human. Seven others are drawn at
		// random, and the set of eight names shows that none repeats.
		press(FIRE);
		assertNull(midlet.activeMenu);
		assertTrue(match.humanPlaying);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 8; i++) {
			names.add(rosterPlayer(i).header.text);
			assertEquals(i == 0, rosterPlayer(i).human);
		}
		assertEquals(NameTable.names[0], rosterPlayer(0).header.text);
		assertEquals(8, names.size());
		beginTurn();
		// The auto-shot timer is restarted at 0 under the lock. The wait below then expects each
		// simulated player to have exactly one shot while the human still has none.
		locked(() -> match.autoShotTimer.restart(0L));
		waitFor("a simulated shot each", () -> {
			for (int i = 1; i < 8; i++) {
				if (shots(rosterPlayer(i)) != 1) {
					return false;
				}
			}
			return true;
		});
		assertEquals(0, shots(rosterPlayer(0)));
	}

	@Test
	public void humansTakeTurnsAfterTheOthersShotAtRoundStart() {
		// With two humans, the six simulated players have already taken all 25 shots of the round
		// before the first human starts.
		startMatch(2);
		assertFalse(match.humanPlaying);
		for (int i = 0; i < 8; i++) {
			assertEquals(i < 2 ? 0 : 25, shots(rosterPlayer(i)));
		}
		assertEquals("玩家 1", match.titleText);
		beginTurn();
		assertSame(rosterPlayer(0), match.currentPlayer);
		paint();
		waitFor("ready to jump", () -> matchInt("phase") == 2);
		// endTurn expires the match clock, and state 3 is where the next human is announced.
		endTurn();
		waitFor("next human", () -> state() == 3);
		assertEquals("玩家 2", match.titleText);
		beginTurn();
		assertSame(rosterPlayer(1), match.currentPlayer);
		// The second human is NameTable's second name, an odd index, so key 'C' selects picture
		// set 1.
		assertEquals("a new ball in hand", 1, matchInt("phase"));
		assertEquals('C', rosterPlayer(1).header.key);
		assertEquals("the second human's pictures", 1, matchInt("pictureSet"));
	}

	@Test
	public void aReleaseAtTheTopScoresAndAnEarlyOneMisses() {
		startMatch(1);
		beginTurn();
		// beginTurn's FIRE has already taken one ball, leaving 24.
		assertEquals(24, matchInt("ballsLeft"));
		jump(() -> {
			// A shot clock restarted at 0 means the release comes at the top of the jump, so the
			// ball drops in and round 0 scores 1.
			match.shotClock.restart(0L);
			midlet.canvas.keyReleased(FIRE);
			assertTrue("the ball is shown in flight", match.balls[0].visible);
		});
		SaveData human = rosterPlayer(0);
		waitFor("ball dropped in", () -> score(human, 0) == 1 && match.balls[0].state == 0);
		waitFor("back on the floor", () -> matchInt("phase") == 0);
		press(FIRE);
		jump(() -> {
			// Restarted at 500, the release comes early. The shot counts as the second, but the
			// score stays 1.
			match.shotClock.restart(500L);
			midlet.canvas.keyReleased(FIRE);
			match.shotClock.resume();
		});
		waitFor("ball bounced out", () -> shots(human) == 2);
		assertEquals(1, score(human, 0));
		// Row 0 of shotGrid holds the marks of the shots in order: 1 for the make, then 2 for the
		// miss.
		int[][] marks = (int[][]) field("shotGrid");
		assertEquals(1, marks[0][0]);
		assertEquals(2, marks[0][1]);
		assertEquals(23, matchInt("ballsLeft"));
		long used = ((Long) human.times.elementAt(0)).longValue();
		assertTrue(used >= 0 && used < 60);
		assertFalse(match.matchClock.isPaused());
	}

	@Test
	public void roundsEndWithATableAndCutTheFieldToAFinalAndOvertime() throws Exception {
		startMatch(1);
		SaveData human = rosterPlayer(0);
		// Scores for the first roster players in each round. 30 puts the human on top of 8, then
		// of 4. Round 2's 10 against 10 is a tie, and round 3's 12 against 5 wins the overtime.
		// The roster shrinks to 4, then 2, and stays at 2.
		int[][] rounds = {{30, 1, 2, 3, 4, 5, 6, 7}, {30, 1, 2, 3}, {10, 10}, {12, 5}};
		for (int round = 0; round < 4; round++) {
			beginTurn();
			endTurn(rounds[round]);
			waitForTable();
			assertEquals("the first human's row", match.ranking.indexOf(human), match.cursorRow);
			if (round == 1) {
				// On round 1's table, RIGHT shows the human's own rounds (mode 0). LEFT steps back
				// to round 1, then back to the table (mode 1), and DOWN moves the cursor to row 1.
				press(RIGHT);
				assertEquals(0, match.mode);
				assertEquals(human.header.text, match.titleText);
				assertTrue(match.barA.text.startsWith("回合2"));
				press(LEFT);
				assertTrue(match.barA.text.startsWith("回合1"));
				press(LEFT);
				assertEquals(1, match.mode);
				press(DOWN);
				assertEquals(1, match.cursorRow);
			}
			assertEquals(round == 2, match.tieRound);
			press(FIRE);
			if (round < 3) {
				int next = round + 1;
				waitFor("next round", () -> matchInt("round") == next && match.stage == 1);
				assertEquals(new int[]{4, 2, 2}[round], match.roster.size());
				assertEquals(new String[]{"回合2 / 3", "回合3 / 3", "加时1"}[round], match.titleText);
				assertSame(human, rosterPlayer(0));
			}
		}
		waitFor("won", () -> "你赢了！".equals(match.titleText));
		// A finished match leaves exactly one record in "results".
		assertEquals(1, records("results"));
		dismiss();
		waitFor("game over dialog", () -> match.dialog == match.gameOverDialog);
	}

	@Test
	public void gameOverRestartsWithTheSamePlayersOrReturnsToTheMenu() throws Exception {
		// On the game over dialog, FIRE starts a new match with the same eight players in the same
		// order; DOWN and then FIRE returns to the main menu.
		startMatch(1);
		String[] names = new String[8];
		for (int i = 0; i < 8; i++) {
			names[i] = rosterPlayer(i).header.text;
		}
		loseRound();
		assertTrue(match.barA.text.contains("淘汰"));
		assertEquals(1, records("results"));
		dismiss();
		waitFor("game over dialog", () -> match.dialog == match.gameOverDialog);
		press(FIRE);
		waitFor("new match", () -> state() == 0);
		assertEquals(0, matchInt("round"));
		for (int i = 0; i < 8; i++) {
			assertEquals(names[i], rosterPlayer(i).header.text);
			assertEquals(i == 0, rosterPlayer(i).human);
		}
		loseRound();
		dismiss();
		waitFor("game over dialog", () -> match.dialog == match.gameOverDialog);
		press(DOWN);
		press(FIRE);
		assertSame(midlet.mainMenu, midlet.activeMenu);
	}

	@Test
	public void softKeyTwoAndTheHostPauseARunningTurn() {
		startMatch(1);
		beginTurn();
		// SOFT2 toggles the pause. While the host has suspended the midlet, a SOFT2 leaves it
		// paused, and only startApp resumes the match and its clock.
		press(SOFT2);
		assertTrue(match.paused);
		assertTrue(match.matchClock.isPaused());
		press(SOFT2);
		assertFalse(match.paused);
		assertFalse(match.matchClock.isPaused());
		midlet.pauseApp();
		assertTrue(midlet.isSuspended());
		assertTrue(match.matchClock.isPaused());
		press(SOFT2);
		assertTrue("stays paused while suspended", match.paused);
		midlet.startApp();
		assertFalse(midlet.isSuspended());
		assertFalse(match.paused);
		assertFalse(match.matchClock.isPaused());
	}
}
