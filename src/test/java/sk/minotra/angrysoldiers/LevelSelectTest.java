/*
 * Writes stars into Profile before the menus read them, so act 2 is open. It then walks to act 2's
 * level list and checks each item by counting pixels of the star and lock colours in its box. The
 * selection is moved by arrows and digit keys, and level 3 is started by a tap. It needs the
 * MIDlet still on its splash, so it must be the first test in the JVM to reach the main menu.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import simple.screen.MenuItem;

/*
 * An act's twenty levels, each locked until the one before has a star, show the stars
 * earned; an open level chosen starts the game on that act and level.
 */
public class LevelSelectTest {

	private static final int LOCK = 0x5a5a5a, STAR = 0xffdc00;

	@Test
	public void levelsOpenOneAfterAnotherShowTheirStarsAndStartTheGame() {
		// Act 2 open (40 stars in act 1); in act 2, level 1 has two stars and level 2 one
		Device.start();
		// Thirteen levels at three stars plus one at one make 13*3+1 = 40 stars in act 1.
		for (int level = 0; level < 13; level++) {
			Profile.aisLevelStars[0][level] = 3;
		}
		Profile.aisLevelStars[0][13] = 1;
		Profile.aisLevelStars[1][0] = 2;
		Profile.aisLevelStars[1][1] = 1;
		Profile.update();
		final ScreenMenu screen = Device.toMainMenu(false);
		Device.press(Device.FIRE);
		Device.settle();
		Device.press(Device.DOWN);
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(8, screen.iMode);
		assertEquals(2, Resources.skinIndex);
		final Menu menu = Menu.getInstance();
		assertEquals(20, menu.itemCount);
		assertEquals(0, menu.selectedIndex);

		// Pixels in one star image; a level with two stars must show twice that many star-coloured
		// pixels.
		final int star = Resources.strImg.getWidth() * Resources.strImg.getHeight();
		final int[] stars = { 2, 1, 0 };
		for (int level = 0; level < 3; level++) {
			assertEquals(stars[level] * star, count(STAR, menu.getItem(level)));
			assertEquals(0, count(LOCK, menu.getItem(level)));
		}
		for (int level = 3; level < 20; level++) {
			assertTrue(count(LOCK, menu.getItem(level)) > 0);
		}

		// Five levels a row: left and right step by one, up and down by a row, all round
		final int[][] moves = { { Device.RIGHT, 1 }, { Device.DOWN, 6 }, { Device.LEFT, 5 }, { Device.UP, 0 },
				{ Device.LEFT, 19 }, { '6', 0 }, { Device.UP, 15 }, { '8', 0 }, { '6', 1 }, { '6', 2 }, { '6', 3 } };
		// Each pair is a key and the index expected after it, starting from 0: down from 1 gives
		// 6, left from 0 wraps to 19, up from 0 wraps to 15, '8' acts as down (15 wraps to 0) and
		// '6' acts as right.
		for (int[] move : moves) {
			Device.press(move[0]);
			Device.settle();
			assertEquals(move[1], menu.selectedIndex);
		}
		// Fire on level 4, still locked, leaves the list up, and so does a tap on locked level 5.
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(8, screen.iMode);
		final MenuItem level5 = menu.getItem(4);
		Device.tap(level5.getDrawX() + 1, level5.getDrawY() + 1);
		Device.settle();
		assertEquals(8, screen.iMode);

		// Back to the acts and in again; a tap on level 3 starts it
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		assertEquals(7, screen.iMode);
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(8, screen.iMode);
		final MenuItem level3 = menu.getItem(2);
		Device.tap(level3.getDrawX() + 1, level3.getDrawY() + 1);
		Device.waitFor("the game", () -> MyApplication.currentScreen instanceof GameScreen2);
		assertEquals(2, Resources.skinIndex);
		assertEquals(3, Resources.sceneIndex);
		assertNull(MyApplication.menuScreen);
		assertFalse(MyApplication.currentScreen == screen);
	}

	/**
	 * The short sleep gives the frame time to be drawn before its pixels are counted.
	 */
	private static int count(int rgb, MenuItem item) {
		Device.sleep(50);
		return MenuPlayer.count(rgb, item.getDrawX(), item.getDrawY(), item.getWidth(), item.getHeight());
	}
}
