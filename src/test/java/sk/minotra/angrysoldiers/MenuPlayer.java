/*
 * Helpers that act on the emulator's display directly and read back what the game has drawn or
 * laid out. Keys and the pointer are pressed and released with their own timing. Pixel checks rest
 * on the emulator's repaint listener. The first call to count registers framePainted, which copies
 * each painted frame into shared static fields under the class lock, and count waits for a frame
 * newer than its own call. Text is read by reflection from a private static list in Resources.
 * quit walks the main menu to its last entry and confirms it.
 */
package sk.minotra.angrysoldiers;

import java.lang.reflect.Field;
import java.util.Vector;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Uses the menus as a player does, beyond Device's presses and taps: holds keys and touches,
 * looks at the emulator's screen, and reads the lines of text a screen has laid out.
 */
final class MenuPlayer {

	private MenuPlayer() {
	}

	/* A key pressed and let go at once: one press, never seen held by a frame */
	static void tapKey(int keyCode) {
		// Press and release come with no sleep between them, so no frame sees the key held. The
		// 150 ms afterwards lets the game take the press before the next input.
		Device.display().keyPressed(keyCode);
		Device.display().keyReleased(keyCode);
		Device.sleep(150);
	}

	static void holdKey(int keyCode, long millis) {
		Device.display().keyPressed(keyCode);
		Device.sleep(millis);
		Device.display().keyReleased(keyCode);
		Device.sleep(150);
	}

	static void holdTouch(int x, int y, long millis) {
		Device.display().pointerPressed(x, y);
		Device.sleep(millis);
		Device.display().pointerReleased(x, y);
		Device.sleep(150);
	}

	/* From the main menu: Quit, confirmed, until the MIDlet has ended */
	static void quit() {
		Device.settle();
		// Index 4 is Quit. UP is used because from Play a single UP wraps straight to it.
		while (Menu.getInstance().selectedIndex != 4) {
			Device.press(Device.UP);
			Device.settle();
		}
		// FIRE opens the confirmation and the left soft key confirms it. The wait ends once the
		// emulator's running MIDlet is no longer a MyApplication.
		Device.press(Device.FIRE);
		Device.settle();
		Device.press(Device.SOFT_LEFT);
		Device.waitFor("the MIDlet to end", () -> !(MIDletBridge.getMIDletAccess().midlet instanceof MyApplication));
	}

	/* Whether any pixel of the screen's rectangle has this colour (0xRRGGBB) */
	static boolean shows(int rgb, int x, int y, int width, int height) {
		// The short sleep gives the game time to draw the latest input before count takes a frame.
		Device.sleep(100);
		return count(rgb, x, y, width, height) > 0;
	}

	/* How many pixels of the screen's rectangle have this colour, in the next frame shown whole */
	static int count(int rgb, int x, int y, int width, int height) {
		final int[] pixels;
		final int stride;
		synchronized (MenuPlayer.class) {
			// The listener is added only while frames is still 0, that is, on the first call. The
			// display component is reached through a private field of the device display.
			if (frames == 0) {
				final EmulatorContext context = (EmulatorContext) Device.field(DeviceFactory.getDevice().getDeviceDisplay(), "context");
				context.getDisplayComponent().addDisplayRepaintListener(MenuPlayer::framePainted);
			}
			// Waits in 50 ms steps, for at most one second, for a frame painted after this call.
			// If none comes, the last kept frame is used. If no frame was ever kept, pixels is
			// null and the loop below throws a NullPointerException.
			final int next = frames + 1;
			for (long end = System.currentTimeMillis() + 1000; frames < next && System.currentTimeMillis() < end;) {
				try {
					MenuPlayer.class.wait(50);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// Both values are read under the lock, so the stride always matches the pixel array.
			pixels = frame;
			stride = frameWidth;
		}
		int count = 0;
		for (int row = y; row < y + height; row++) {
			for (int column = x; column < x + width; column++) {
				// The alpha byte is masked off so the colour is compared as 0xRRGGBB. Nothing
				// clips the rectangle, so it must lie inside the frame.
				if ((pixels[row * stride + column] & 0xFFFFFF) == rgb) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Number of frames painted so far, the latest frame's pixels, and its width. All three are
	 * written and read only under MenuPlayer.class.
	 */
	private static int frames = 0;
	private static int[] frame;
	private static int frameWidth;

	/* Keeps each frame once the emulator has painted it whole */
	private static void framePainted(MutableImage image) {
		// The copy is made outside the lock, so the painting thread holds the lock only to swap
		// the frame in. notifyAll then wakes any count that is waiting.
		final int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		synchronized (MenuPlayer.class) {
			frame = pixels;
			frameWidth = image.getWidth();
			frames++;
			MenuPlayer.class.notifyAll();
		}
	}

	/* The text the open screen has laid out, its lines joined, each run of blanks as one space */
	static String text() {
		final StringBuffer text = new StringBuffer();
		final Vector lines = (Vector) staticField(Resources.class, "textLines");
		for (int i = 0; i < lines.size(); i++) {
			text.append(i > 0 ? " " : "").append(lines.elementAt(i));
		}
		// Lines "A  B" and " C" join to "A  B  C", which becomes "A B C".
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	/**
	 * Reads a static field even if it is private. A missing field fails the test with an
	 * AssertionError instead of a checked exception.
	 */
	static Object staticField(Class owner, String name) {
		try {
			final Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
