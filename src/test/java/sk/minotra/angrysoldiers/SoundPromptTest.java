/*
 * Starts the MIDlet three times, picks the first language and answers the sound prompt with FIRE,
 * the right soft key and '5' in turn. After each answer it checks Profile.bMusic. Before each
 * restart the in-memory flag is set to the opposite value, so only a saved answer can bring it
 * back. Modes 3, 4 and 5 of the current screen are the prompt, the logo and the splash image. In
 * the second run the logo and splash are left untouched and timed until the menu appears.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The sound prompt at each start turns the music on or off and saves the choice; the logo
 * and the splash image follow, each skipped by a key or ending by itself, then the main menu.
 */
public class SoundPromptTest {

	@Test
	public void yesPlaysAndNoSilencesTheMusicAndTheChoiceIsKeptAcrossStarts() {
		toPrompt();
		Device.press(Device.FIRE);
		// FIRE answers yes, so music is on by the time the logo shows.
		Device.waitFor("the logo", () -> Device.mode(MyApplication.currentScreen) == 4);
		assertTrue(Profile.bMusic);
		// FIRE skips the logo and then the splash image.
		Device.press(Device.FIRE);
		Device.waitFor("the splash image", () -> Device.mode(MyApplication.currentScreen) == 5);
		Device.press(Device.FIRE);
		Device.waitFor("the main menu", () -> MyApplication.currentScreen instanceof ScreenMenu);
		Device.waitFor("the menu music", Sounds::isMusicPlaying);

		MenuPlayer.quit();
		Profile.bMusic = false; // what memory held would hide a setting not saved
		Device.restart();
		assertTrue("yes was saved", Profile.bMusic);
		toPrompt();
		Device.press(Device.SOFT_RIGHT);
		Device.waitFor("the logo", () -> Device.mode(MyApplication.currentScreen) == 4);
		assertFalse(Profile.bMusic);
		// Untouched, the logo and then the splash image give way by themselves
		final long shown = System.currentTimeMillis();
		Device.waitFor("the splash image", () -> Device.mode(MyApplication.currentScreen) == 5);
		Device.waitFor("the main menu", () -> MyApplication.currentScreen instanceof ScreenMenu);
		// Both screens ended by themselves, which together must take at least 5 s from the logo to
		// the menu.
		assertTrue(System.currentTimeMillis() - shown >= 5000);
		Device.settle();
		// The answer was no, so the menu stays silent.
		assertFalse(Sounds.isMusicPlaying());

		MenuPlayer.quit();
		Profile.bMusic = true;
		Device.restart();
		assertFalse("no was saved", Profile.bMusic);
		toPrompt();
		// '5' answers yes, just as FIRE does.
		Device.press('5');
		Device.waitFor("the logo", () -> Device.mode(MyApplication.currentScreen) == 4);
		assertTrue(Profile.bMusic);
	}

	/* From the start, English picked, to the sound prompt */
	private static void toPrompt() {
		Device.start();
		Device.waitFor("the language menu", () -> MyApplication.currentScreen instanceof SplashScreen
				&& Device.mode(MyApplication.currentScreen) == 2);
		Device.settle();
		Device.press(Device.FIRE);
		Device.waitFor("the sound prompt", () -> Device.mode(MyApplication.currentScreen) == 3);
		// The prompt's text is read from the lines the screen has laid out.
		assertEquals("ENABLE SOUNDS?", MenuPlayer.text());
		Device.settle();
	}
}
