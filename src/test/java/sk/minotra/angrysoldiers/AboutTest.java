/*
 * Drives the emulated device from the main menu into the about screen and checks, by mode numbers
 * and pixel colours, what it shows and how it is left. Two UP presses reach the about entry, and
 * FIRE opens it as mode 4. FIRE or a tap in the middle or the bottom left leaves it open.
 * SOFT_RIGHT or a tap in the bottom right corner returns to mode 2, with the about item still
 * selected.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import simple.screen.MenuItem;

/* About shows its icon and text with only a back button, which leads to the main menu. */
public class AboutTest {

	private static final int ABOUT = 3, BUTTON = 0x5a8c3c;

	@Test
	public void aboutShowsItsTextAndGoesBackByKeyOrTouch() {
		final ScreenMenu screen = Device.toMainMenu(false);
		for (int i = 0; i < 2; i++) {
			Device.press(Device.UP);
			Device.settle();
		}
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(4, screen.iMode);
		// Runs of whitespace are collapsed on both sides, so line breaks added by wrapping do not
		// count as differences.
		assertEquals(ScreenMenu2.aboutText().replaceAll("\\s+", " ").trim(), MenuPlayer.text());
		assertTrue(MenuPlayer.text().contains("V 1.0.1"));
		final MenuItem icon = Menu.getInstance().getItem(0);
		assertTrue("icon", MenuPlayer.shows(0x466e46, icon.getDrawX(), icon.getDrawY(), icon.getWidth(), icon.getHeight()));
		assertTrue("text", MenuPlayer.shows(0xffffff, 0, icon.getBottom(), Resources.screenW, 3 * ScreenMenu2.fontHeight()));
		final int bottom = Resources.screenH - 1, right = Resources.screenW - 1;
		// The button colour is sampled one pixel in from the bottom right corner and must be
		// missing at the same spot on the left.
		assertTrue("back button", MenuPlayer.shows(BUTTON, right - 1, bottom - 1, 1, 1));
		assertFalse("select button", MenuPlayer.shows(BUTTON, 0, bottom - 1, 1, 1));

		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(4, screen.iMode);
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		assertEquals(2, screen.iMode);
		assertEquals(ABOUT, Menu.getInstance().selectedIndex);

		Device.tap(right / 2, bottom / 2);
		Device.settle();
		assertEquals(4, screen.iMode);
		Device.tap(0, bottom);
		Device.settle();
		assertEquals(4, screen.iMode);
		Device.tap(right, bottom);
		Device.settle();
		assertEquals(2, screen.iMode);

		// A text whose last part is still too wide after a break keeps every letter.
		final java.util.Vector<String> lines = ScreenMenu2.wrapText("word word word", ScreenMenu2.stringWidth("word word"));
		assertEquals("word word word", String.join(" ", lines).replaceAll("\\s+", " ").trim());
	}
}
