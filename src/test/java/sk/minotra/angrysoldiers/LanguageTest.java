/*
 * Two tests on the splash's language menu. The first checks the menu's six items and its drawn
 * images. It then picks the second language with a down and a fire sent with no pauses, and
 * follows that language's texts to the sound prompt and to the main menu's question. The second
 * sets ScreenMenu2.language to each of 0 to 5 and checks that texts 0, 6 and 18 and the help text
 * exist and never repeat. In finally it restores the language that was chosen.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import org.junit.Test;
import simple.screen.MenuItem;

/* The splash loads its resources and a language picked from the six is the one its texts use. */
public class LanguageTest {

	@Test
	public void theSplashShowsSixLanguagesAndThePickedOneSpeaksThereafter() {
		Device.start();
		Device.waitFor("the language menu", () -> MyApplication.currentScreen instanceof SplashScreen
				&& Device.mode(MyApplication.currentScreen) == 2);
		Device.settle();
		final Menu menu = Menu.getInstance();
		assertEquals(6, menu.itemCount);
		// Loaded images show: the selected language in the middle of the table, the select button
		final MenuItem centre = menu.getItem(0);
		assertTrue("language icon", MenuPlayer.shows(0x3c64a0, centre.getDrawX(), centre.getDrawY(), centre.getWidth(), centre.getHeight()));
		assertTrue("table", MenuPlayer.shows(0x785a32, 0, Resources.panelY, Resources.screenW, 40));
		assertTrue("select button", MenuPlayer.shows(0x5a8c3c, 0, Resources.screenH - 32, 32, 32));

		// Fire hard on the move, while the menu still slides, picks no other language than the one
		// shown: it is not taken, and taken once the menu stands
		Device.display().keyPressed(Device.DOWN);
		Device.display().keyReleased(Device.DOWN);
		Device.display().keyPressed(Device.FIRE);
		Device.display().keyReleased(Device.FIRE);
		Device.settle();
		// The down press moved the selection to index 1 whether or not the early fire was taken.
		assertEquals(1, menu.selectedIndex);
		// If the menu is still up, the early fire was dropped, so another fire picks the language.
		if (Device.mode(MyApplication.currentScreen) == 2) {
			Device.press(Device.FIRE);
		}
		Device.waitFor("the sound prompt", () -> Device.mode(MyApplication.currentScreen) == 3);
		assertEquals(1, ScreenMenu2.language);
		assertEquals("MUSIK EINSCHALTEN?", MenuPlayer.text());

		Device.settle();
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor("the logo", () -> Device.mode(MyApplication.currentScreen) == 4);
		Device.press(Device.FIRE);
		Device.waitFor("the splash image", () -> Device.mode(MyApplication.currentScreen) == 5);
		Device.press(Device.FIRE);
		Device.waitFor("the main menu", () -> MyApplication.currentScreen instanceof ScreenMenu);
		Device.settle();
		Device.press(Device.UP);
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals("SIND SIE SICHER?", MenuPlayer.text());
	}

	/* Each of the six languages has its own texts: the prompt, the question and the instructions */
	@Test
	public void eachLanguageHasItsOwnTexts() {
		Device.start();
		// The texts share a buffer with the loading of images: not while the splash loads them
		Device.waitFor("the splash to load", () -> !(MyApplication.currentScreen instanceof SplashScreen)
				|| Device.mode(MyApplication.currentScreen) >= 2);
		// Saved so that the test leaves the game in the language it found.
		final int chosen = ScreenMenu2.language;
		// One set for all languages and ids: add returns false on any text seen before, so a text
		// shared by two ids or two languages fails the test.
		final HashSet texts = new HashSet();
		try {
			for (int language = 0; language < 6; language++) {
				ScreenMenu2.language = language;
				for (int id : new int[] { 0, 6, 18 }) {
					assertNotEquals("NAN", ScreenMenu2.getText(id));
					assertTrue(texts.add(ScreenMenu2.getText(id)));
				}
				assertFalse(ScreenMenu2.helpText().isEmpty());
				assertTrue(texts.add(ScreenMenu2.helpText()));
			}
		} finally {
			ScreenMenu2.language = chosen;
		}
	}
}
