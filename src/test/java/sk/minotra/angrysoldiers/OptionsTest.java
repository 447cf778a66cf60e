/*
 * Runs the main menu's Options screen by keys and then by touch, reading Profile's static flags
 * and whether music plays. Each toggle changes its flag at once, and the music starts or stops
 * with it. The left soft key keeps the current state, and the right one brings back the last kept
 * state. Finally the MIDlet quits, the in-memory flags are set to the opposite values, and a
 * restart must load the kept ones.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * Options turns the music (at once) and vibration on and off; the left soft key keeps the
 * settings and the right one brings the kept ones back; they are still kept after a restart.
 */
public class OptionsTest {

	/**
	 * Index of Options in the main menu, which is also where the selection is expected to be on
	 * return.
	 */
	private static final int OPTIONS = 2;

	@Test
	public void togglesAreKeptByTheLeftKeyUndoneByTheRightAndSurviveARestart() {
		final ScreenMenu screen = Device.toMainMenu(false);
		openOptions(screen);
		// The test starts with sound off, so there is no music at first, and vibration is on.
		assertFalse(Sounds.isMusicPlaying());
		assertTrue(Profile.bVibrations);
		Device.press(Device.FIRE);
		Device.waitFor("the music", Sounds::isMusicPlaying);
		assertTrue(Profile.bMusic);
		// The second item is vibration; FIRE turns it off.
		Device.press(Device.DOWN);
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		assertFalse(Profile.bVibrations);
		// Options' items go round music, vibration, music, vibration
		Device.press(Device.DOWN);
		Device.settle();
		// The DOWN wrapped back to music, and '5' toggles it just as FIRE does, turning it off.
		Device.press('5');
		Device.settle();
		assertFalse(Sounds.isMusicPlaying());
		Device.press(Device.FIRE);
		Device.waitFor("the music", Sounds::isMusicPlaying);
		// The kept state is music on and vibration off, and later steps compare against it.
		Device.press(Device.SOFT_LEFT);
		Device.settle();
		assertEquals(2, screen.iMode);
		assertEquals(OPTIONS, Menu.getInstance().selectedIndex);

		// By touch: the table toggles the selected item, the right button drops the changes
		openOptions(screen);
		// The middle of the screen is the selected item, music, so this tap turns it off.
		Device.tap(Resources.screenW / 2, Resources.screenH / 2);
		Device.settle();
		assertFalse(Profile.bMusic);
		assertFalse(Sounds.isMusicPlaying());
		// The bottom arrow moves to vibration, and the middle tap turns it back on.
		Device.tap(Resources.arrowX, Resources.arrowBottomY);
		Device.settle();
		Device.tap(Resources.screenW / 2, Resources.screenH / 2);
		Device.settle();
		assertTrue(Profile.bVibrations);
		// The bottom-right button drops both touch changes and restores music on and vibration
		// off.
		Device.tap(Resources.screenW - 1, Resources.screenH - 1);
		Device.settle();
		assertEquals(2, screen.iMode);
		assertTrue(Profile.bMusic);
		assertFalse(Profile.bVibrations);
		Device.waitFor("the music again", Sounds::isMusicPlaying);

		// The right key after a toggle brings the kept setting back, and its music with it
		openOptions(screen);
		Device.press(Device.FIRE);
		Device.settle();
		assertFalse(Sounds.isMusicPlaying());
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		assertTrue(Profile.bMusic);
		Device.waitFor("the music again", Sounds::isMusicPlaying);

		MenuPlayer.quit();
		// What memory holds must not stand in for what was kept
		Profile.bMusic = false;
		Profile.bVibrations = true;
		// The restart loads Profile from what was kept, overwriting the values just set.
		Device.restart();
		assertTrue(Profile.bMusic);
		assertFalse(Profile.bVibrations);
	}

	private static void openOptions(ScreenMenu screen) {
		// Steps down, wrapping if needed, until Options is selected. FIRE must then open mode 3.
		while (Menu.getInstance().selectedIndex != OPTIONS) {
			Device.press(Device.DOWN);
			Device.settle();
		}
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(3, screen.iMode);
	}
}
