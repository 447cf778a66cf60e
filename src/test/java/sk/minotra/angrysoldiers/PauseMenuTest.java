/*
 * Plays level 1 through the emulator and drives the game screen's pause menu, first by keys and
 * then by touch. After each step it checks GameScreen2's mode, Menu's selected item and Profile's
 * flags. Restart is checked by reading the level's shot queue and score by reflection after a shot
 * has been spent. Hiding the MIDlet swaps in an empty Canvas; when the game shows again it opens a
 * sound prompt, whose answer sets Profile.bMusic and leads to the pause menu. Leaving for the
 * level list and picking the level again gives a fresh GameScreen2 for the touch half.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/*
 * The pause menu (right soft key, or the MIDlet hidden): Resume, Restart, Instructions,
 * Options (the main menu's settings) and back to the level list; after an interruption the sound
 * prompt sets the sound. By keys, then by touch.
 */
public class PauseMenuTest {

	/**
	 * Values returned by Device.mode for the game screen, as the waits and assertions below use
	 * them.
	 */
	private static final int PAUSE = 4, GAME = 3, INSTRUCTIONS = 8, OPTIONS = 9, SOUND_PROMPT = 10;

	@Test
	public void pauseMenuByKeysAndByTouch() {
		Device.toMainMenu(false);
		final GameScreen2 game = Device.toLevel(1);
		final Menu menu = Menu.getInstance();

		// Resume.
		pause(game);
		// The five items are Resume, Restart, Instructions, Options and the level list, and FIRE
		// on the first resumes.
		assertEquals(5, menu.itemCount);
		keys(Device.FIRE);
		Device.waitFor("play", () -> Device.mode(game) == GAME);

		// Restart: a shot fired, then the level as it was loaded.
		Player.fireFull(game);
		// A shot is spent before pausing, so the restart has something to put back.
		Player.waitShotsOver(game);
		pause(game);
		// One DOWN reaches Restart.
		keys(Device.DOWN, Device.FIRE);
		Device.waitFor("play", () -> Device.mode(game) == GAME);
		assertFullQueue(game);

		// Instructions: the text, longer than its window, scrolls down and back up to its top; the
		// right soft key goes back.
		pause(game);
		keys(Device.DOWN, Device.DOWN, Device.FIRE);
		assertEquals(INSTRUCTIONS, Device.mode(game));
		// The text is taller than its panel, so there is room to scroll.
		assertTrue(Resources.textEndY > Resources.panelHeight);
		// scrollOffset goes negative as the text moves down. Holding UP past the top must leave it
		// at 0.
		Player.hold(Device.DOWN, "the text to scroll", () -> Resources.scrollOffset <= -40);
		Player.hold(Device.UP, "the top of the text", () -> Resources.scrollOffset == 0);
		Device.sleep(200);
		assertEquals("no further than the top", 0, Resources.scrollOffset);
		keys(Device.SOFT_RIGHT);
		assertEquals(PAUSE, Device.mode(game));
		assertEquals("back on Instructions", 2, menu.getSelectedItem());

		// Options: sound and vibration; the right soft key drops the changes, the left one keeps them.
		keys(Device.DOWN, Device.FIRE);
		assertEquals(OPTIONS, Device.mode(game));
		// Sound was off (toMainMenu(false)). FIRE turns it on, DOWN moves to vibration, and FIRE
		// turns vibration off.
		keys(Device.FIRE, Device.DOWN, Device.FIRE);
		assertTrue(Profile.bMusic);
		assertFalse(Profile.bVibrations);
		keys(Device.SOFT_RIGHT);
		assertEquals(PAUSE, Device.mode(game));
		assertEquals("back on Options", 3, menu.getSelectedItem());
		assertFalse("sound dropped", Profile.bMusic);
		assertTrue("vibration dropped", Profile.bVibrations);
		// The same two toggles again, this time kept by the left soft key.
		keys(Device.FIRE, Device.DOWN, Device.FIRE, Device.SOFT_LEFT);
		assertEquals(PAUSE, Device.mode(game));
		// Kept in the profile that the main menu reads, as a fresh start reads it.
		Profile.bVibrations = true;
		Profile.load();
		assertFalse("vibration kept", Profile.bVibrations);

		// Hidden (a call comes in) while paused: the sound prompt; the right soft key: no sound.
		Profile.bMusic = true;
		hideAndShow();
		Device.waitFor("the sound prompt", () -> Device.mode(game) == SOUND_PROMPT);
		Device.settle();
		keys(Device.SOFT_RIGHT);
		assertEquals(PAUSE, Device.mode(game));
		assertFalse(Profile.bMusic);
		// Hidden while playing: the same prompt, then the pause menu; fire: sound on.
		keys(Device.FIRE);
		assertEquals(GAME, Device.mode(game));
		hideAndShow();
		Device.waitFor("the sound prompt", () -> Device.mode(game) == SOUND_PROMPT);
		Device.settle();
		keys(Device.FIRE);
		assertEquals(PAUSE, Device.mode(game));
		assertTrue(Profile.bMusic);

		// Menu: back to the level list.
		keys(Device.UP, Device.FIRE);
		Device.waitFor("the level list", () -> MyApplication.currentScreen instanceof ScreenMenu);
		Device.settle();
		// Mode 8 of the ScreenMenu is the level list. FIRE there opens the selected level in a new
		// GameScreen2, which the intro must show before play.
		assertEquals(8, ((ScreenMenu) MyApplication.currentScreen).iMode);
		keys(Device.FIRE);
		final GameScreen2 again = MyApplication.gameScreen;
		Device.waitFor("the intro", () -> !MyApplication.loading && Device.mode(again) == 2);
		Device.settle();
		keys(Device.FIRE);
		assertEquals(GAME, Device.mode(again));

		// Touch: the right soft button pauses; the arrows pick an item and a tap on it runs it.
		Player.fireFullByTouch(again);
		Player.waitShotsOver(again);
		// The bottom-right corner is the right soft button, which pauses here as the right soft
		// key does.
		tap(Resources.screenW - 1, Resources.screenH - 1);
		assertEquals(PAUSE, Device.mode(again));
		tapArrow(false);
		assertEquals(1, menu.getSelectedItem());
		tapItem();
		Device.waitFor("play", () -> Device.mode(again) == GAME);
		assertFullQueue(again);
		tap(Resources.screenW - 1, Resources.screenH - 1);
		// From Resume, two steps down reach Instructions.
		tapArrow(false);
		tapArrow(false);
		tapItem();
		assertEquals(INSTRUCTIONS, Device.mode(again));
		// Holding a touch on an arrow scrolls the text as holding the key does.
		Player.touch(Resources.arrowX + 5, Resources.arrowBottomY + 5, "the text to scroll by touch", () -> Resources.scrollOffset < -10);
		Player.touch(Resources.arrowX + 5, Resources.arrowTopY + 5, "the text back by touch", () -> Resources.scrollOffset == 0);
		tap(Resources.screenW - 1, Resources.screenH - 1);
		assertEquals(PAUSE, Device.mode(again));
		// Back on Instructions (index 2), one step down reaches Options.
		tapArrow(false);
		tapItem();
		assertEquals(OPTIONS, Device.mode(again));
		// Sound had been turned on by the prompt, so tapping the selected item turns it off.
		tapItem();
		assertFalse("sound off by touch", Profile.bMusic);
		// The bottom-left corner is the left soft button: it keeps the change and returns to the
		// pause menu.
		tap(1, Resources.screenH - 1);
		assertEquals(PAUSE, Device.mode(again));
		hideAndShow();
		Device.waitFor("the sound prompt", () -> Device.mode(again) == SOUND_PROMPT);
		Device.settle();
		// On the prompt, the same corner answers yes and turns sound on.
		tap(1, Resources.screenH - 1);
		assertEquals(PAUSE, Device.mode(again));
		assertTrue("sound on by touch", Profile.bMusic);
		// After the prompt the selection is expected on Resume, so four steps down reach the level
		// list at index 4.
		tapArrow(false);
		tapArrow(false);
		tapArrow(false);
		tapArrow(false);
		assertEquals(4, menu.getSelectedItem());
		tapItem();
		Device.waitFor("the level list", () -> MyApplication.currentScreen instanceof ScreenMenu);
	}

	private static void pause(GameScreen2 game) {
		keys(Device.SOFT_RIGHT);
		assertEquals(PAUSE, Device.mode(game));
		// Each pause is expected to open on Resume.
		assertEquals(0, Menu.getInstance().getSelectedItem());
	}

	private static void assertFullQueue(GameScreen2 game) {
		// The queue restored by Restart: a plain shot (5), then the split (6), angled (7) and
		// exploding (8) shots, then empty slots. The score is back to 0.
		assertArrayEquals(new byte[] { 5, 6, 7, 8, 0, 0, 0, 0, 0, 0 }, (byte[]) Device.field(game, "abLevelShots"));
		assertEquals(0, Player.intField(game, "iLevelScore"));
	}

	private static void keys(int... keys) {
		for (int key : keys) {
			Device.press(key);
			Device.settle();
		}
	}

	private static void tap(int x, int y) {
		Device.tap(x, y);
		Device.settle();
	}

	/* The menu's scroll arrows, above and below the item in the middle */
	private static void tapArrow(boolean up) {
		// The offset of 5 puts the tap inside the arrow rather than on its corner.
		tap(Resources.arrowX + 5, (up ? Resources.arrowTopY : Resources.arrowBottomY) + 5);
	}

	/* The item in the middle, the selected one */
	private static void tapItem() {
		tap(Resources.halfScreenW, Resources.screenH / 2);
	}

	/* Another screen takes the display for a while, as an incoming call does */
	private static void hideAndShow() {
		// Each 300 ms sleep gives the MIDlet time to notice that it was hidden and then shown.
		final Display display = Display.getDisplay(MyApplication.getInstance());
		display.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
			}
		});
		Device.sleep(300);
		display.setCurrent(MyApplication.getInstance().getScreen().getCanvas());
		Device.sleep(300);
	}
}
