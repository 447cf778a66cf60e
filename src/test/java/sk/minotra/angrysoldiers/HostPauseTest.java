/*
 * Calls pauseApp and startApp on the running MIDlet directly, first on the main menu with music
 * on, then inside level 1, and checks the music, the screen and the mode after each. The level
 * part relies on Device.toLevel starting from the main menu that the first half leaves.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*
 * The host pauses the MIDlet and starts it again, as MicroEmulator's window does when it is
 * minimised and restored: the menu music stops and plays again; a level shows the sound prompt,
 * then the pause menu. After a tap on the canvas only the keys the game screen registers stay live.
 */
public class HostPauseTest {

	/**
	 * Values of the game screen's private mode field, as Device.mode reads it.
	 */
	private static final int GAME = 3, PAUSE = 4, SOUND_PROMPT = 10;

	@Test
	public void minimiseAndRestoreInTheMenuAndInALevelThenKeysAfterATap() throws Exception {
		Device.toMainMenu(true);
		Device.waitFor("the menu music", Sounds::isMusicPlaying);
		MIDletBridge.getMIDletAccess().pauseApp();
		Device.waitFor("the music to stop", () -> !Sounds.isMusicPlaying());
		MIDletBridge.getMIDletAccess().startApp();
		Device.waitFor("the music again", Sounds::isMusicPlaying);
		// Half a second later the music must still be playing, not merely have started once.
		Device.sleep(500);
		assertTrue("still playing once restored", Sounds.isMusicPlaying());

		final GameScreen2 game = Device.toLevel(1);
		MIDletBridge.getMIDletAccess().pauseApp();
		Device.waitFor("the sound prompt", () -> Device.mode(game) == SOUND_PROMPT);
		MIDletBridge.getMIDletAccess().startApp();
		Device.sleep(500);
		// After startApp the display must show the current screen's canvas again.
		assertSame(MyApplication.getInstance().getScreen().getCanvas(), Device.display().getCurrent());
		assertEquals(SOUND_PROMPT, Device.mode(game));
		Device.settle();
		Device.press(Device.FIRE);
		Device.settle();
		assertEquals(PAUSE, Device.mode(game));
		Device.press(Device.FIRE);
		Device.waitFor("play", () -> Device.mode(game) == GAME);

		// A tap on the scene: the arrows no longer aim, the digits that the screen registers do.
		Device.tap(Resources.halfScreenW, Resources.screenH / 3);
		final int aim = Player.intField(game, "aimAngle");
		MenuPlayer.holdKey(Device.UP, 500);
		// An up arrow held 500 ms must leave aimAngle unchanged; aimToLimit then aims with 50, the
		// character '2', a digit the screen registers.
		assertEquals("the up arrow is dropped", aim, Player.intField(game, "aimAngle"));
		Player.aimToLimit(game, 50);
	}
}
