/*
 * Plays the game end to end through Device (key presses, taps, waiting on a condition) and Player
 * (aiming, firing, reading the game screen's private fields), and asserts on Profile's static
 * tables and on the menus' iMode. The order matters: the profile is seeded and saved before the
 * menu opens, the first win comes before the replays its score is compared with, and the tables
 * are cleared and loaded again before the menu is checked for the opened level and act. As the
 * messages show, iMode 7 is the act list and 8 the level list, and Device.mode 2 is the intro, 3
 * play and 5 the success screen.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/*
 * Once no enemy is left the success screen shows; a better score and its stars are saved
 * and open the next level and act in the menu, after a restart too; the left soft key goes on to
 * the next level and the right one replays.
 */
public class WinTest {

	@Test
	public void aWinSavesTheBetterScoreAndOpensTheNextLevelAndAct() {
		final ScreenMenu menu = Device.toMainMenu(false);
		// Earlier play: act 1's levels 8 to 20 with three stars each, one star short of act 2.
		for (int level = 7; level < 20; level++) {
			Profile.aiLevelScores[0][level] = 12000;
			Profile.aisLevelStars[0][level] = 3;
		}
		Profile.update();
		// Saved now so that the load after the restart brings back these seeded levels too: its 42
		// counts them.
		Profile.save();
		// 13 levels × 3 stars = 39.
		assertEquals(39, Profile.sTotalStars);

		// Act 2 and level 2 are locked: choosing them does nothing.
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals("the act list", 7, menu.iMode);
		pressSettled(Device.DOWN, Device.FIRE);
		assertEquals("act 2 is locked", 7, menu.iMode);
		pressSettled(Device.UP, Device.FIRE);
		assertEquals("the level list", 8, menu.iMode);
		pressSettled(Device.RIGHT, Device.FIRE);
		assertTrue("level 2 is locked", MyApplication.currentScreen == menu);
		pressSettled(Device.LEFT, Device.FIRE);
		// Held in a final local so the wait lambdas can read it; the same screen object is used
		// through both replays.
		final GameScreen2 game = MyApplication.gameScreen;
		Device.waitFor("the intro", () -> !MyApplication.loading && Device.mode(game) == 2);
		Device.settle();
		Device.press(Device.FIRE);
		Device.waitFor("play", () -> Device.mode(game) == 3);

		// The fort, then the enemy out on the ground: won, and the score and its stars are saved.
		final int first = win(game, Device.DOWN, Device.UP);
		assertEquals(first, Profile.aiLevelScores[0][0]);
		assertEquals(stars(first), Profile.aisLevelStars[0][0]);
		// 39 seeded stars plus this win's give 42, so stars(first) has to be 3.
		assertEquals(42, Profile.sTotalStars);

		// Replayed with one more shot into the fort: a better score, saved.
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor("the replay", () -> Device.mode(game) == 3);
		// The replay must reset the score and bring back both enemies of level 1.
		assertEquals("the replay starts over", 0, Player.intField(game, "iLevelScore"));
		assertEquals(2, ((Vector) Device.field(game, "enemies")).size());
		final int better = win(game, Device.DOWN, Device.DOWN, Device.UP);
		assertTrue(better > first);
		assertEquals(better, Profile.aiLevelScores[0][0]);
		assertEquals(stars(better), Profile.aisLevelStars[0][0]);

		// Replayed as the first time: a lower score, not saved.
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor("the replay", () -> Device.mode(game) == 3);
		// The same two shots must give exactly the first score, so a replay has to play out the
		// same way each time.
		assertEquals(first, win(game, Device.DOWN, Device.UP));
		assertEquals("the better score stays", better, Profile.aiLevelScores[0][0]);

		// The left soft button (touched) goes on to level 2, which opens on its intro.
		Device.tap(1, Resources.screenH - 1);
		Device.waitFor("level 2", () -> Resources.sceneIndex == 2 && Device.mode(game) == 2);
		Device.settle();
		assertEquals(ScreenMenu2.getMessage(1, 2), Device.field(game, "levelIntroText"));
		// 53 is the '5' key; after the tap it starts play, as FIRE did on level 1.
		Device.press(53);
		Device.waitFor("play", () -> Device.mode(game) == 3);

		// A restart: the profile is read back from the record store, as the MIDlet's start does.
		for (int act = 0; act < 3; act++) {
			for (int level = 0; level < 20; level++) {
				Profile.aiLevelScores[act][level] = 0;
				Profile.aisLevelStars[act][level] = 0;
			}
		}
		// With the tables cleared and the totals recomputed, level 2 reads as locked again, so the
		// asserts after load() can only pass on what the record store gives back.
		Profile.update();
		assertTrue(menu.levelLocked(1));
		Profile.load();
		assertEquals(better, Profile.aiLevelScores[0][0]);
		assertEquals(42, Profile.sTotalStars);

		// In the menu (keys 2, 4, 5, 6, 8 after a touch), level 2 and act 2 are now open.
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		pressSettled(56, 56, 56, 56, 53);
		Device.waitFor("the level list", () -> MyApplication.currentScreen instanceof ScreenMenu);
		final ScreenMenu back = (ScreenMenu) MyApplication.currentScreen;
		Device.settle();
		assertEquals(8, back.iMode);
		// The keys 4, 6 and 5 move along the level list and choose, ending on level 2, which the
		// sceneIndex check confirms.
		pressSettled(52, 54, 53);
		Device.waitFor("level 2 from the menu", () -> MyApplication.currentScreen instanceof GameScreen2);
		final GameScreen2 second = MyApplication.gameScreen;
		Device.waitFor("its intro", () -> !MyApplication.loading && Device.mode(second) == 2);
		assertEquals(2, Resources.sceneIndex);
		Device.settle();
		pressSettled(53);
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		pressSettled(56, 56, 56, 56, 53);
		Device.waitFor("the level list", () -> MyApplication.currentScreen instanceof ScreenMenu);
		final ScreenMenu list = (ScreenMenu) MyApplication.currentScreen;
		Device.settle();
		// From the level list the right soft key goes back to the act list; then 8 and 5 choose
		// act 2, and skinIndex follows it to 2.
		pressSettled(Device.SOFT_RIGHT);
		assertEquals("the act list", 7, list.iMode);
		pressSettled(56, 53);
		assertEquals("act 2 is open", 8, list.iMode);
		assertEquals(2, Resources.skinIndex);
		assertFalse(list.levelsActLocked(1));

		// Past the act's last level, the left soft key leads back to the act list.
		pressSettled(Device.SOFT_RIGHT, 50, 53);
		// Nineteen presses of 6 move from the first level to the twentieth, which the check on
		// sceneIndex 20 confirms.
		for (int level = 1; level < 20; level++) {
			pressSettled(54);
		}
		pressSettled(53);
		Device.waitFor("level 20", () -> MyApplication.currentScreen instanceof GameScreen2);
		final GameScreen2 last = MyApplication.gameScreen;
		Device.waitFor("its intro", () -> !MyApplication.loading && Device.mode(last) == 2);
		assertEquals(20, Resources.sceneIndex);
		Device.settle();
		pressSettled(53);
		// In this mode the keys 8 and 2 aim where DOWN and UP did, and win() fires each of them
		// with 53.
		win(last, 56, 50);
		pressSettled(Device.SOFT_LEFT);
		Device.waitFor("the act list", () -> MyApplication.currentScreen instanceof ScreenMenu);
		Device.settle();
		assertEquals(7, ((ScreenMenu) MyApplication.currentScreen).iMode);
	}

	/* Fires full shots at the aim limits the keys give (arrows, or 2 and 8 with 5 after a touch), until the success screen shows; returns the score */
	private static int win(GameScreen2 game, int... aims) {
		for (int aim : aims) {
			Player.aimToLimit(game, aim);
			// A negative aim code is fired with FIRE and any other with 53, the '5' key that is
			// used after a touch.
			Player.fireFull(game, aim < 0 ? Device.FIRE : 53);
			Player.waitShotsOver(game);
		}
		assertEquals("no enemy left", 0, ((Vector) Device.field(game, "enemies")).size());
		Device.waitFor("the success screen", () -> Device.mode(game) == 5);
		Device.settle();
		return Player.intField(game, "iLevelScore");
	}

	/* A third of the level's score for three stars rounds to a star; a win keeps one to three */
	private static int stars(int score) {
		// (score·6 + 12000) / 24000 rounds score/4000 to the nearest whole number: 10000 gives
		// 72000/24000 = 3, 5999 gives 47994/24000 = 1 and 6000 gives exactly 2; the clamp makes 0
		// one star and any score above 14000 three.
		return Math.max(1, Math.min(3, (score * 6 + 12000) / 24000));
	}

	private static void pressSettled(int... keys) {
		for (int key : keys) {
			Device.press(key);
			Device.settle();
		}
	}
}
