/*
 * Opens the quit confirmation from the main menu, first by keys and then by touch. Backing out
 * must return to mode 2, and confirming must end MyApplication. The emulator is restarted between
 * the two halves because the first confirmation ends the MIDlet.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/* Quit asks first; the right soft key goes back to the main menu, confirming ends the MIDlet. */
public class QuitTest {

	@Test
	public void quitByKeysAndByTouchEndsTheMidletOnlyWhenConfirmed() {
		ScreenMenu menu = Device.toMainMenu(false);
		// UP from Play wraps to Quit, and FIRE opens mode 9, the confirmation.
		Device.press(Device.UP);
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(9, menu.iMode);
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		assertEquals(2, menu.iMode);
		Device.press(Device.UP);
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		// The left soft key confirms.
		assertEndsOn(Device.SOFT_LEFT, 0, 0);

		Device.restart();
		menu = Device.toMainMenu(false);
		final int right = Resources.screenW - 1, bottom = Resources.screenH - 1;
		// The top arrow moves from Play to Quit, and the tap in the middle opens it.
		Device.tap(Resources.arrowX, Resources.arrowTopY);
		Device.settle();
		Device.tap(right / 2, bottom / 2);
		Device.settle();
		assertEquals(9, menu.iMode);
		// The bottom-right corner backs out to the menu.
		Device.tap(right, bottom);
		Device.settle();
		assertEquals(2, menu.iMode);
		Device.tap(Resources.arrowX, Resources.arrowTopY);
		Device.settle();
		Device.tap(right / 2, bottom / 2);
		Device.settle();
		assertEquals(9, menu.iMode);
		// The bottom-left corner confirms by touch.
		assertEndsOn(0, 0, bottom);
	}

	/* A key press (keyCode not 0) or a tap ends the MIDlet: it has notified its end, so the
	 * emulator has dropped its context and shows its launcher */
	private static void assertEndsOn(int keyCode, int x, int y) {
		final MyApplication app = MyApplication.getInstance();
		// Before confirming, this MyApplication must still be the emulator's running MIDlet.
		assertTrue(MIDletBridge.getMIDletAccess().midlet == app);
		if (keyCode != 0) {
			Device.press(keyCode);
		} else {
			Device.tap(x, y);
		}
		Device.waitFor("the launcher", () -> MIDletBridge.getMIDletAccess().midlet instanceof Launcher);
		assertNull(MIDletBridge.getMIDletContext(app));
	}
}
