/*
 * Plays level 1 through Player's aim and fire helpers: first by keys to the failure screen, then
 * after a retry by touch to a win. The start positions are saved so the retry can be checked body
 * by body against the level as loaded. Four full shots at the lowest aim leave one enemy standing,
 * as the first assertion requires.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;
import physics.fixed.dynamics.Body;

/*
 * With no shots left and enemies standing, the failure screen shows, and retry restarts
 * the level. A last shot that takes the last enemy wins instead.
 */
public class LoseTest {

	@Test
	public void enemiesLeftWithNoShotsFailAndRetryStartsOver() {
		Device.toMainMenu(false);
		final GameScreen2 game = Device.toLevel(1);
		final Object world = Device.field(game, "world");
		final Body[] start = (Body[]) Device.field(game, "bodies");
		final int[][] places = new int[start.length][];
		for (int i = 0; i < start.length; i++) {
			places[i] = new int[] { start[i].getPosition().getIntX(), start[i].getPosition().getIntY() };
		}

		// Four full shots at the lowest aim bring the fort and its enemy down; the enemy out on the
		// ground stands.
		Player.aimToLimit(game, Device.DOWN);
		for (int i = 0; i < 4; i++) {
			Player.fireFull(game);
			Player.waitShotsOver(game);
		}
		assertEquals(1, ((Vector) Device.field(game, "enemies")).size());
		Device.waitFor("the failure screen", () -> Device.mode(game) == 6);
		Device.settle();
		assertEquals("FAILURE", Menu.getInstance().getItem(0).getCaption());
		Device.press(Device.SOFT_LEFT);
		assertEquals("only retry leaves the failure screen", 6, Device.mode(game));

		// Retry, by the touched right soft button: the level as it was loaded.
		Device.tap(Resources.screenW - 1, Resources.screenH - 1);
		Device.waitFor("the retry", () -> Device.mode(game) == 3);
		Device.settle();
		assertTrue("a new world", Device.field(game, "world") != world);
		// The four shots are back at the head of the queue, next first, with the rest zero.
		assertArrayEquals(new byte[] { 5, 6, 7, 8, 0, 0, 0, 0, 0, 0 }, (byte[]) Device.field(game, "abLevelShots"));
		assertEquals(0, Player.intField(game, "iLevelScore"));
		// A fresh level starts with its aim at -45.
		assertEquals(-45, Player.intField(game, "aimAngle"));
		final Body[] again = (Body[]) Device.field(game, "bodies");
		assertEquals(start.length, again.length);
		// Starts at 1, so the cannon at index 0 is not checked.
		for (int i = 1; i < again.length; i++) {
			assertEquals("body " + i + " is whole", 10000, Player.info(game, again[i]).health);
			assertEquals("body " + i + " is back in place", places[i][0], again[i].getPosition().getIntX(), 1);
			assertEquals("body " + i + " is back in place", places[i][1], again[i].getPosition().getIntY(), 1);
		}

		// Three shots into the fort, then the last one takes the enemy out on the ground: the last
		// shot wins. By touch.
		Player.aimToLimitByTouch(game, false);
		for (int i = 0; i < 3; i++) {
			Player.fireFullByTouch(game);
			Player.waitShotsOver(game);
		}
		assertEquals(1, ((Vector) Device.field(game, "enemies")).size());
		Player.aimToLimitByTouch(game, true);
		Player.fireFullByTouch(game);
		Player.waitShotsOver(game);
		// A zero at the head of the queue means no shot is left.
		assertEquals(0, ((byte[]) Device.field(game, "abLevelShots"))[0]);
		// Waits for either end, so a loss fails on the assertion below rather than on a timeout.
		Device.waitFor("the end of the level", () -> Device.mode(game) == 5 || Device.mode(game) == 6);
		assertEquals("won with the last shot", 5, Device.mode(game));
	}
}
