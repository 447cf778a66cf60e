/*
 * Builds a bare Menu of three items and feeds KeyEvents straight to handleKey, bypassing the
 * emulator. Setting scrollCounter to maxScroll marks a slide as finished. A DOWN then starts a new
 * slide, and any key sent during that slide is ignored. The second half turns sliding off with
 * instantScroll and selection off with selectable.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import simple.input.KeyEvent;
import simple.screen.MenuItem;

/*
 * What the menus' keys rest on: a menu that slides takes no key until its slide is done, one
 * that doesn't slide moves at once; without a select button the select keys do nothing.
 */
public class MenuRulesTest {

	private static final KeyEvent DOWN = new KeyEvent(-2, 6), FIRE = new KeyEvent(-5, 8);

	private int chosen = -1;

	@Test
	public void keysWaitForTheSlideAndSelectOnlyWithTheSelectButton() {
		Device.start();
		final Menu menu = new Menu();
		// The listener records the selected index; chosen stays -1 until an item is selected.
		menu.setSelectListener(index -> chosen = index);
		for (int i = 0; i < 3; i++) {
			menu.addItem(new MenuItem("", 0, 40 * i, 40, 40));
		}
		// The slide is marked finished so the first DOWN is taken.
		menu.scrollCounter = Menu.maxScroll;
		menu.handleKey(DOWN);
		assertEquals(1, menu.selectedIndex);
		menu.handleKey(DOWN);
		assertEquals("still sliding", 1, menu.selectedIndex);
		// This ends the slide started by the taken DOWN, so FIRE selects item 1.
		menu.scrollCounter = Menu.maxScroll;
		menu.handleKey(FIRE);
		assertEquals(1, chosen);

		menu.reset();
		for (int i = 0; i < 3; i++) {
			menu.addItem(new MenuItem("", 0, 40 * i, 40, 40));
		}
		menu.instantScroll = true;
		menu.selectable = false;
		// Three DOWNs on three items wrap back to 0, and each moves at once with no slide to wait
		// for.
		menu.handleKey(DOWN);
		menu.handleKey(DOWN);
		menu.handleKey(DOWN);
		assertEquals(0, menu.selectedIndex);
		menu.handleKey(FIRE);
		menu.handleKey(new KeyEvent('5', 0));
		// chosen is still 1 from the first menu: neither FIRE nor '5' reached the listener.
		assertEquals(1, chosen);
	}
}
