/*
 * Opens the instructions from the main menu and scrolls them by tapped and held keys and by the
 * touch arrows. Each step is checked against Resources.scrollOffset, which is zero at the top and
 * falls to panelHeight - textEndY at the end, and the arrows are checked by their colour in the
 * drawn frame.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The instructions scroll by held keys, by each key press and by the touch arrows, within
 * the text; an arrow shows only where there is more text; back leads to the main menu.
 */
public class InstructionsTest {

	/**
	 * Colour that MenuPlayer.shows looks for inside each arrow's box.
	 */
	private static final int ARROW = 0xe6c878;

	@Test
	public void theTextScrollsByKeysAndArrowsWithinItsEndsAndBackLeadsToTheMenu() {
		final ScreenMenu screen = Device.toMainMenu(false);
		Device.press(Device.DOWN);
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(5, screen.iMode);
		assertTrue(MenuPlayer.text().startsWith("PORTRAIT MODE"));
		assertEquals(0, Resources.scrollOffset);
		assertArrows(false, true);

		// One press of the down key (a game action) moves four steps of a 120th of the screen, one
		// of a letter key one step; held, the text goes on a 60th a frame
		final int step = Resources.screenH / 120;
		MenuPlayer.tapKey(Device.DOWN);
		assertEquals(-4 * step, Resources.scrollOffset);
		MenuPlayer.tapKey('x');
		assertEquals(-5 * step, Resources.scrollOffset);
		MenuPlayer.holdKey(Device.DOWN, 400);
		final int held = Resources.scrollOffset;
		// The bound allows the first press's four steps plus five frames: with step 2 and a 60th
		// of 5, the offset must be at most -43.
		assertTrue(held <= -5 * step - 4 * step - 5 * (Resources.screenH / 60));
		assertArrows(true, true);
		MenuPlayer.tapKey(Device.UP);
		assertEquals(held + 4 * step, Resources.scrollOffset);

		// At the end of the text the down arrow goes and the down key does nothing
		final int end = Resources.panelHeight - Resources.textEndY;
		// end is the lowest offset; the key is held until the offset lands exactly on it, so the
		// scroll is clamped there rather than overshot.
		hold(Device.DOWN, () -> Resources.scrollOffset == end);
		MenuPlayer.tapKey(Device.DOWN);
		assertEquals(end, Resources.scrollOffset);
		assertArrows(true, false);

		// The first touch lays the text out for touch, from its top
		Device.tap(Resources.screenW / 2, Resources.screenH / 2);
		Device.settle();
		assertTrue(MenuPlayer.text().startsWith("TAP ITEMS TO SELECT."));
		assertEquals(0, Resources.scrollOffset);
		// Holding the lower arrow box for 400 ms must scroll at least three frames of a 60th of
		// the screen.
		MenuPlayer.holdTouch(Resources.arrowX + 1, Resources.arrowBottomY + 1, 400);
		final int touched = Resources.scrollOffset;
		assertTrue(touched <= -3 * (Resources.screenH / 60));
		Device.sleep(300);
		assertEquals("the scroll stops with the touch", touched, Resources.scrollOffset);
		Device.display().pointerPressed(Resources.arrowX + 1, Resources.arrowTopY + 1);
		// The touch scroll runs only while the pointer is down, so the release waits until the top
		// is reached.
		Device.waitFor("the top", () -> Resources.scrollOffset == 0);
		Device.display().pointerReleased(Resources.arrowX + 1, Resources.arrowTopY + 1);
		assertArrows(false, true);

		Device.tap(Resources.screenW - 1, Resources.screenH - 1);
		Device.settle();
		assertEquals(2, screen.iMode);
		// Back lands on the main menu's second item, the one that opened the instructions.
		assertEquals(1, Menu.getInstance().selectedIndex);
	}

	/* Holds a key until the condition holds */
	private static void hold(int keyCode, java.util.function.BooleanSupplier until) {
		// Unlike Device.press, the key stays down for as long as the condition needs, up to
		// waitFor's 15 s.
		Device.display().keyPressed(keyCode);
		Device.waitFor("the scroll", until);
		Device.display().keyReleased(keyCode);
		Device.sleep(150);
	}

	private static void assertArrows(boolean up, boolean down) {
		final int w = Resources.arrowIcons.getFrameWidth(), h = Resources.arrowIcons.getFrameHeight();
		assertEquals("up arrow", up, MenuPlayer.shows(ARROW, Resources.arrowX, Resources.arrowTopY, w, h));
		assertEquals("down arrow", down, MenuPlayer.shows(ARROW, Resources.arrowX, Resources.arrowBottomY, w, h));
	}
}
