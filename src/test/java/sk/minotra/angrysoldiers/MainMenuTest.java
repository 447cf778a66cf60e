/*
 * Drives the main menu through Device with real key presses and taps, checking Menu's shared
 * selectedIndex and the ScreenMenu's iMode after each input. Keys first walk the five entries and
 * wrap at both ends. Each entry is then opened and closed again with the right soft key. Touch
 * repeats the walk with the arrows, opens with the middle of the screen, closes with the
 * bottom-right corner and opens again with the bottom-left corner. Every input is followed by
 * Device.settle(), so the menu has finished moving before the next input or assertion.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/*
 * The main menu's five entries, Play, Instructions, Options, About and Quit, are moved
 * through and opened by keys and by touch; each opened screen leads back to the menu.
 */
public class MainMenuTest {

	/**
	 * These indexes serve both the menu's items and the OPENS and OPEN_KEY arrays, so all three
	 * must keep the same order.
	 */
	private static final int PLAY = 0, INSTRUCTIONS = 1, OPTIONS = 2, ABOUT = 3, QUIT = 4;
	// The screen each entry opens, and the key that opens it here
	private static final int[] OPENS = { 7, 5, 3, 4, 9 };
	private static final int[] OPEN_KEY = { Device.SOFT_LEFT, Device.FIRE, Device.FIRE, '5', Device.FIRE };

	@Test
	public void keysAndTouchMoveThroughTheEntriesRoundAndOpenEach() {
		final ScreenMenu screen = Device.toMainMenu(false);
		final Menu menu = Menu.getInstance();
		assertEquals(5, menu.itemCount);
		assertEquals(PLAY, menu.selectedIndex);
		// Each pair is a key and the entry expected after it. DOWN on QUIT wraps to PLAY, UP on
		// PLAY wraps to QUIT, and '2' and '8' step up and down as the arrows do.
		final int[][] moves = { { Device.DOWN, INSTRUCTIONS }, { Device.DOWN, OPTIONS }, { Device.DOWN, ABOUT },
				{ Device.DOWN, QUIT }, { Device.DOWN, PLAY }, { Device.UP, QUIT }, { '2', ABOUT }, { '8', QUIT } };
		for (int[] move : moves) {
			Device.press(move[0]);
			Device.settle();
			assertEquals(move[1], menu.selectedIndex);
		}
		// Each entry opens its screen, and back from it the menu has that entry selected again
		// (the way back from Quit and from Play starts on Play)
		for (int entry = PLAY; entry <= QUIT; entry++) {
			// The walk ended on QUIT, so one DOWN wraps to PLAY. Each later entry is one step
			// below the entry that was just closed.
			while (menu.selectedIndex != entry) {
				Device.press(Device.DOWN);
				Device.settle();
			}
			Device.press(OPEN_KEY[entry]);
			Device.settle();
			assertEquals(OPENS[entry], screen.iMode);
			Device.press(Device.SOFT_RIGHT);
			Device.settle();
			// Mode 2 is the main menu itself, the screen every entry returns to.
			assertEquals(2, screen.iMode);
			assertEquals(entry == QUIT ? PLAY : entry, menu.selectedIndex);
		}

		final int middleX = Resources.screenW / 2, middleY = Resources.screenH / 2;
		// After the loop the selection is on PLAY, so the bottom arrow moves it to INSTRUCTIONS.
		// The three top-arrow taps then pass PLAY, wrap to QUIT and stop on ABOUT.
		Device.tap(Resources.arrowX, Resources.arrowBottomY);
		Device.settle();
		assertEquals(INSTRUCTIONS, menu.selectedIndex);
		for (int entry : new int[] { PLAY, QUIT, ABOUT }) {
			Device.tap(Resources.arrowX, Resources.arrowTopY);
			Device.settle();
			assertEquals(entry, menu.selectedIndex);
		}
		// The middle of the screen is where the selected entry sits, so this tap opens ABOUT. The
		// bottom-right corner then acts as the back button.
		Device.tap(middleX, middleY);
		Device.settle();
		assertEquals(OPENS[ABOUT], screen.iMode);
		Device.tap(Resources.screenW - 1, Resources.screenH - 1);
		Device.settle();
		assertEquals(2, screen.iMode);
		assertEquals(ABOUT, menu.selectedIndex);
		// A tap off the table, the arrows and the buttons does nothing; the select button opens
		Device.tap(0, middleY);
		Device.settle();
		assertEquals(2, screen.iMode);
		// The bottom-left corner is the select button, so ABOUT, still selected, opens again.
		Device.tap(0, Resources.screenH - 1);
		Device.settle();
		assertEquals(OPENS[ABOUT], screen.iMode);
	}
}
