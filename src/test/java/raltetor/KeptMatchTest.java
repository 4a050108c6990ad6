/*
 * Restarts the hosted midlet to check what destroyApp keeps in the "match" store and what the next
 * start brings back. seen() turns the visible match into one string, so the state before and after
 * a restart compares as a single value.
 */
package raltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** A match closed while in play comes back at the next start; a finished one does not. */
public class KeptMatchTest extends HostedGame {

	/** What a player sees of the match: round, players and their stats, marks, panel. */
	String seen() {
		// Concatenates round, state, title and panel text, then each roster player's name with
		// their scores, shots and times, then the first five rows of shotGrid.
		StringBuffer seen = new StringBuffer();
		seen.append(matchInt("round")).append(matchInt("state")).append(match.titleText).append(match.barA.text);
		for (int i = 0; i < match.roster.size(); i++) {
			SaveData player = rosterPlayer(i);
			seen.append(player.header.text).append(player.scores).append(player.shots).append(player.times);
		}
		int[][] marks = (int[][]) field("shotGrid");
		for (int i = 0; i < 5; i++) {
			seen.append(java.util.Arrays.toString(marks[i]));
		}
		return seen.toString();
	}

	@Test
	public void aMatchClosedMidRoundGoesOnAtTheNextStart() {
		startMatch(1);
		beginTurn();
		locked(() -> {
			// The human makes one shot and misses one, and the auto-shot timer is restarted at 0
			// so the simulated players shoot too.
			match.onShot(true, false);
			match.onShot(false, false);
			match.autoShotTimer.restart(0L);
		});
		waitFor("simulated shots", () -> ((Byte) rosterPlayer(7).shots.elementAt(0)).byteValue() == 1);
		// The snapshot is taken after destroyApp, which pauses the match before writing it;
		// start() then loads it into a new midlet.
		midlet.destroyApp(true);
		String before = seen();
		long elapsed = match.matchClock.getElapsed();
		start();
		assertNull(midlet.activeMenu);
		assertEquals(before, seen());
		long resumed = match.matchClock.getElapsed();
		// Elapsed time survives the restart, within 10 s.
		assertTrue(resumed >= elapsed && resumed < elapsed + 10000L);
		assertFalse(match.paused);
		assertFalse(match.matchClock.isPaused());
		paint();
		waitFor("the jump goes on", () -> matchInt("phase") == 2);
	}

	@Test
	public void aMatchClosedOnTheGameOverDialogIsNotKept() {
		startMatch(1);
		loseRound();
		dismiss();
		waitFor("game over dialog", () -> match.dialog == match.gameOverDialog);
		restart();
		assertSame(midlet.mainMenu, midlet.activeMenu);
	}

	@Test
	public void aMatchClosedInATieBreakComesBackWithTheTiedPlayerToShoot() {
		tieOnTheCutLine();
		waitFor("tie-break message", () -> match.stage == 1 && "打破僵局者".equals(match.titleText));
		dismiss();
		beginTurn();
		locked(() -> match.onShot(false, false));
		waitFor("second tied player", () -> state() == 3);
		// Closed while the second tied player is up. After loading, that player is the second of
		// two tie-break players and the current shooter.
		restart();
		Vector tied = (Vector) field("tieBreakPlayers");
		assertEquals(2, tied.size());
		assertSame(tied.elementAt(1), match.currentPlayer);
		assertEquals("the third human, not roster[1]", NameTable.names[2], match.currentPlayer.header.text);
	}
}
