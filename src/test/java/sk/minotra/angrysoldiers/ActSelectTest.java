/*
 * Checks the act selection screen, mode 7, using star totals written into Profile before the menu
 * loads. setStars fills the per-level star table, and a restart between phases makes the menu see
 * each new total as it loads, which is when an unlock first blinks. A lock counts as shown when
 * lock-coloured pixels appear inside the item's bounds. blinks polls for such pixels over a second
 * and a half. Entering an open act switches to mode 8 and sets Resources.skinIndex to that act's
 * number.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import simple.screen.MenuItem;

/*
 * Three acts; one not yet earned shows the lock and the stars it needs, an open one its
 * name and star count, and only open acts are entered; an unlock blinks once, when it first
 * happens.
 */
public class ActSelectTest {

	private static final int LOCK = 0x5a5a5a, TEXT = 0xffffff;

	@Test
	public void lockedActsShowWhatTheyNeedCannotBeEnteredAndAnUnlockBlinksOnce() {
		// 44 stars, first seen as the menu loads: 42 in act 1, 2 in act 2, which opens at 40 and
		// blinks its lock a while; act 3 needs 100
		Device.start();
		setStars(14, 2);
		final ScreenMenu screen = Device.toMainMenu(false);
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(7, screen.iMode);
		final Menu menu = Menu.getInstance();
		assertEquals(3, menu.itemCount);
		final MenuItem act2 = menu.getItem(1), act3 = menu.getItem(2);
		assertTrue(blinks(act2));
		// The lock is checked as gone only after the blink counter runs out, because during the
		// blink the lock shows at some moments.
		Device.waitFor("the blink to end", () -> ((Integer) Device.field(screen, "iUnlockBlinkingDelay")) <= 0);
		assertFalse(locked(act2));
		assertTrue(locked(act3));
		// The open act's name and star count above it, the locked act's stars needed by its lock
		assertEquals(ScreenMenu2.stringWidth("ACT 2") + ScreenMenu2.stringWidth(" 2 | 60"),
				MenuPlayer.count(TEXT, act2.getDrawX(), act2.getDrawY() - ScreenMenu2.fontHeight() / 2, act2.getWidth(), 1));
		// The white pixels counted on the row half a lock height above the item's bottom, less 2,
		// must add up to exactly the width of the star-need label.
		assertEquals(ScreenMenu2.stringWidth(" 100 "), MenuPlayer.count(TEXT, act3.getDrawX(),
				act3.getBottom() - 2 - Resources.lockImg.getHeight() / 2, act3.getWidth(), 1));

		for (int i = 0; i < 2; i++) {
			Device.press(Device.DOWN);
			Device.settle();
		}
		// DOWN twice selects act 3, and FIRE on it stays in mode 7 because that act is locked.
		assertEquals(2, menu.selectedIndex);
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(7, screen.iMode);
		Device.tap(act3.getDrawX() + 1, act3.getDrawY() + 1);
		Device.settle();
		assertEquals(7, screen.iMode);
		Device.tap(act2.getDrawX() + 1, act2.getDrawY() + 1);
		Device.settle();
		assertEquals(8, screen.iMode);
		assertEquals(2, Resources.skinIndex);
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		Device.press(Device.SOFT_RIGHT);
		Device.settle();

		// 100 stars, first seen as the menu loads: act 3 opens and blinks its lock a while
		MenuPlayer.quit();
		Device.restart();
		// 20 full act-1 levels give 60 stars, and 40 in act 2 make 100, enough to open act 3.
		setStars(20, 40);
		final ScreenMenu blinking = toActs();
		assertTrue(blinks(act3));
		Device.waitFor("the blink to end", () -> ((Integer) Device.field(blinking, "iUnlockBlinkingDelay")) <= 0);
		assertFalse("the blink is over", blinks(act3));
		Device.tap(act3.getDrawX() + 1, act3.getDrawY() + 1);
		Device.settle();
		assertEquals(3, Resources.skinIndex);
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		Device.press(Device.SOFT_RIGHT);
		Device.settle();

		// Not again at the next start
		MenuPlayer.quit();
		Device.restart();
		toActs();
		assertEquals(100, Profile.sTotalStars);
		assertFalse(blinks(act3));
	}

	/* Three stars in each of act 1's first levels, and act 2's stars in its first level and on */
	private static void setStars(int act1Levels, int act2Stars) {
		for (int level = 0; level < act1Levels; level++) {
			Profile.aisLevelStars[0][level] = 3;
		}
		// Each level takes up to 3 of the stars still to place. So 2 gives one level of 2, and 40
		// gives thirteen levels of 3 and then one of 1.
		for (int level = 0; act2Stars > 0; level++, act2Stars -= 3) {
			Profile.aisLevelStars[1][level] = (short) Math.min(3, act2Stars);
		}
		// Called after the table is filled, so the total read later, as in Profile.sTotalStars
		// equal to 100, follows it.
		Profile.update();
	}

	private static ScreenMenu toActs() {
		final ScreenMenu screen = Device.toMainMenu(false);
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(7, screen.iMode);
		return screen;
	}

	private static boolean locked(MenuItem act) {
		return MenuPlayer.shows(LOCK, act.getDrawX(), act.getDrawY(), act.getWidth(), act.getHeight());
	}

	/* Whether the act's lock shows at some moment of the next second and a half */
	private static boolean blinks(MenuItem act) {
		// Samples the screen every 20 ms. It returns at the first lock pixel, so a blink is caught
		// even when the lock is shown only briefly.
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Device.sleep(20)) {
			if (MenuPlayer.count(LOCK, act.getDrawX(), act.getDrawY(), act.getWidth(), act.getHeight()) > 0) {
				return true;
			}
		}
		return false;
	}
}
