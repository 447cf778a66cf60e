/*
 * Opens level 1 through Device and follows the game screen's private fields through Player:
 * iSceneScale in per mille, groundY, iSceneOffsetX and aimAngle, along with Resources.screenW and
 * the canvas orientation. The steps depend on one another, because each leaves the state the next
 * one assumes. The scale is back at 1000 and the camera at panMin before the screen turns, and the
 * screen is upright again before the touch part. The tap positions are computed from Resources at
 * the moment of the call, so they use the size of the current orientation.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.screen.Image;
import org.junit.Test;

/*
 * Zoom in and out, the camera's return to the cannon and the orientation toggle, by keys
 * (#, *, left soft key) and by the touch buttons.
 */
public class ZoomTest {

	/**
	 * The key codes of '#' and '*'.
	 */
	private static final int HASH = 35, STAR = 42;

	@Test
	public void zoomReturnAndTurnByKeysAndByTouch() {
		Device.toMainMenu(false);
		final GameScreen2 game = Device.toLevel(1);
		// The camera offset at rest on the cannon, which every return below is waited for.
		final int panMin = -352;

		// # zooms out to half size and back; the ground line follows the scale.
		Device.press(HASH);
		scale(game, 500);
		// groundY scales with the zoom: 200 at 1000 per mille, 100 at 500.
		assertEquals(100, Player.intField(game, "groundY"));
		Device.press(HASH);
		scale(game, 1000);
		assertEquals(200, Player.intField(game, "groundY"));

		// * brings the camera from the far right back to the cannon, and stops there.
		panRight(game);
		Device.press(STAR);
		Device.waitFor("the camera back at the cannon", () -> Player.intField(game, "iSceneOffsetX") == panMin);
		assertFalse(Player.boolField(game, "cameraBacktrace"));
		// Zooming out while looking away from the cannon brings the camera back too.
		panRight(game);
		Device.press(HASH);
		Device.waitFor("the zoomed-out camera back at the cannon", () -> Player.intField(game, "iSceneOffsetX") == panMin);
		// Back to full scale before the screen turns.
		Device.press(HASH);

		// The left soft key turns the screen to landscape and back; the HUD follows the width.
		Device.press(Device.SOFT_LEFT);
		turned(1);
		assertEquals(320, Resources.screenW);
		assertEquals(320, ((Image) Device.field(game, "progressImage")).getWidth());
		// Turned, the keys turn with the screen: right aims up and down pans right.
		Player.hold(Device.RIGHT, "right to aim up", () -> Player.intField(game, "aimAngle") == -60);
		// Once turned, right has already brought aimAngle to -60; down must now take the offset
		// past 0, and up must bring it back to exactly panMin.
		Player.hold(Device.DOWN, "down to pan right", () -> Player.intField(game, "iSceneOffsetX") > 0);
		Player.hold(Device.UP, "up to pan left", () -> Player.intField(game, "iSceneOffsetX") == panMin);
		Device.press(Device.SOFT_LEFT);
		turned(0);
		assertEquals(240, Resources.screenW);
		assertEquals(240, ((Image) Device.field(game, "progressImage")).getWidth());

		// Touch: the zoom button, the return button and the left soft button.
		final int w = Resources.functionIcons.getFrameWidth();
		// w is one function icon's width, and the touch buttons are placed by it: zoom just right
		// of the centre, return one icon to the left of it, pan right one icon beyond zoom, and
		// the left soft button at the left edge.
		final int bottom = Resources.screenH - 5;
		// Two taps on the zoom button switch between 500 and 1000, as # did.
		Device.tap(Resources.halfScreenW + 5, bottom);
		scale(game, 500);
		Device.tap(Resources.halfScreenW + 5, bottom);
		scale(game, 1000);
		panRightByTouch(game);
		Device.tap(Resources.halfScreenW - w + 5, bottom);
		Device.waitFor("the camera back by touch", () -> Player.intField(game, "iSceneOffsetX") == panMin);
		Device.tap(5, bottom);
		// Once turned, canvas point (240 - y, x) is game point (x, y), which maps the game's
		// bottom-left corner (0, 240) to canvas (0, 0). The aim-down touch therefore lands on game
		// x 90 at hudButtonY and is held until aimAngle is -13, and the tap at canvas (5, 5) is
		// the left soft button at game (5, 235).
		turned(1);
		// The HUD's aim-down button, at the same place on the turned screen.
		Player.touch(240 - Player.hudButtonY(game), 90, "aim down in landscape", () -> Player.intField(game, "aimAngle") == -13);
		// In landscape the game's bottom left corner is the canvas' top left corner.
		Device.tap(5, 5);
		turned(0);
		// Mode 3 is play, so none of the taps left the level.
		assertEquals("still playing", 3, Device.mode(game));
	}

	private static void scale(GameScreen2 game, int perMille) {
		Device.waitFor("the scale " + perMille, () -> Player.intField(game, "iSceneScale") == perMille);
	}

	private static void turned(int orientation) {
		Device.waitFor("orientation " + orientation, () -> MyApplication.getInstance().getScreen().getOrientation() == orientation);
	}

	private static void panRight(GameScreen2 game) {
		Player.hold(Device.RIGHT, "the camera to pan right", () -> Player.intField(game, "iSceneOffsetX") > 1600);
	}

	private static void panRightByTouch(GameScreen2 game) {
		Player.touch(Resources.halfScreenW + Resources.functionIcons.getFrameWidth() + 5, Resources.screenH - 5, "the camera to pan right by touch",
				() -> Player.intField(game, "iSceneOffsetX") > 1600);
	}
}
