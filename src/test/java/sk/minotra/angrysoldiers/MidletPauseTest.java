/*
 * Checks through the emulator how MyApplication reacts to losing and regaining the display and to
 * a changed screen size. The language menu and then the main menu are each resized both ways, and
 * their first item is expected to be centred vertically. Music starts when the main menu is
 * reached with sound on. Hiding the canvas behind a Form must stop it, and showing the canvas
 * again must bring it back. Sound is then switched off in Options, and after that hiding and
 * showing must leave the music silent.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/*
 * While the MIDlet is hidden (another screen, as a call shows) the menu music stops and
 * it plays again when the MIDlet shows again, if sound is on; a new screen size lays out the open
 * menu anew.
 */
public class MidletPauseTest {

	@Test
	public void hidingStopsTheMusicShowingPlaysItIfOnAndANewSizeRelaysTheMenu() {
		Device.start();
		Device.waitFor("the language menu", () -> MyApplication.currentScreen instanceof SplashScreen
				&& Device.mode(MyApplication.currentScreen) == 2);
		Device.settle();
		resize(320, 240);
		// The item's top is half the height left over beside it: 240 rows and a 40-pixel frame
		// would give 100.
		assertEquals((240 - Resources.langIcons.getFrameHeight()) / 2, Menu.getInstance().getItem(0).y);
		resize(240, 320);
		assertEquals((320 - Resources.langIcons.getFrameHeight()) / 2, Menu.getInstance().getItem(0).y);

		final ScreenMenu screen = Device.toMainMenu(true);
		Device.waitFor("the menu music", Sounds::isMusicPlaying);
		hideAndShow(true);

		resize(320, 240);
		assertEquals(2, screen.iMode);
		assertEquals(320, Resources.screenW);
		assertEquals((240 - Resources.menuIcons.getFrameHeight()) / 2, Menu.getInstance().getItem(0).y);
		// Two DOWNs from Play reach Options. The first FIRE opens it and the second toggles its
		// selected item, the music, off.
		for (int i = 0; i < 2; i++) {
			Device.press(Device.DOWN);
			Device.settle();
		}
		Device.press(Device.FIRE);
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		assertFalse(Profile.bMusic);
		resize(240, 320);
		// Options (mode 3) stays open across the resize, and its items are laid out again for the
		// new height.
		assertEquals(3, screen.iMode);
		assertEquals((320 - Resources.menuIcons.getFrameHeight()) / 2, Menu.getInstance().getItem(0).y);
		hideAndShow(false);
	}

	/* Another screen takes the display, then the MIDlet's comes back */
	private static void hideAndShow(boolean music) {
		// Kept so the same canvas can be put back afterwards.
		final Displayable canvas = Device.display().getCurrent();
		Device.display().setCurrent(new Form("call"));
		Device.waitFor("the music to stop", () -> !Sounds.isMusicPlaying());
		Device.display().setCurrent(canvas);
		if (music) {
			Device.waitFor("the music again", Sounds::isMusicPlaying);
		} else {
			// Nothing changes that could be waited for, so the test waits a fixed time before
			// checking the music stayed off.
			Device.sleep(500);
			assertFalse(Sounds.isMusicPlaying());
		}
	}

	/* The phone's screen turns to the given size */
	private static void resize(int width, int height) {
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
		// The wait ends once Resources has taken both the new width and the new height.
		Device.display().sizeChanged();
		Device.waitFor("the new size", () -> Resources.screenW == width && Resources.screenH == height);
		Device.settle();
	}
}
