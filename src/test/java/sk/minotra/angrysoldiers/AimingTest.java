/*
 * Plays the first level through the emulated device, reading the game screen's private fields by
 * reflection to check aiming, panning, charging and firing. Keys come first: the aim angle is
 * driven to each limit and held half a second longer to show it stays there. Next the camera pans
 * to each end, and FIRE is held until shotPower reaches 15000, when the release launches the head
 * of the shot queue. Once that shot has hit and the shots are over, the same steps run again by
 * touch on the HUD buttons and the bottom arrows. Every launch must shift the queue up and empty
 * the bar.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import physics.fixed.dynamics.Body;
import physics.fixed.dynamics.math.FixedMath;
import physics.fixed.dynamics.math.Vector2;

/*
 * The cannon turns within its limits, the camera pans, holding fire charges the power bar
 * and letting go fires the next shot of the queue, which flies and hits; by keys and by touch.
 */
public class AimingTest {

	@Test
	public void aimPanChargeAndFireByKeysAndByTouch() {
		Device.toMainMenu(false);
		final GameScreen2 game = Device.toLevel(1);
		final Body cannon = (Body) Device.field(game, "cannon");
		// 450 << 4 puts 450 into the sixteenths iSceneOffsetX is kept in (it is shifted right by 4
		// to get pixels). It is then scaled for the screen, while the left limit -352 is compared
		// as it is.
		final int panMax = game.scaleValue(450 << 4);
		final int panMin = -352;

		// Keys: the barrel stops at its limits, and the cannon body turns with it.
		Player.aimToLimit(game, Device.UP);
		holdLonger(Device.UP);
		// The more negative the angle, the higher the barrel: -60 is the top limit and -13 the
		// bottom.
		assertEquals("the upper limit", -60, Player.intField(game, "aimAngle"));
		assertEquals(-60, FixedMath.angleToDegrees(cannon.getAngle()));
		Player.aimToLimit(game, Device.DOWN);
		holdLonger(Device.DOWN);
		assertEquals("the lower limit", -13, Player.intField(game, "aimAngle"));
		assertEquals(-13, FixedMath.angleToDegrees(cannon.getAngle()));

		// The camera pans right to its limit and back.
		Player.hold(Device.RIGHT, "the camera at its right limit", () -> Player.intField(game, "iSceneOffsetX") == panMax);
		Player.hold(Device.LEFT, "the camera at its left limit", () -> Player.intField(game, "iSceneOffsetX") == panMin);

		// Fire held charges the bar step by step up to full; letting go fires the head of the queue.
		Device.display().keyPressed(Device.FIRE);
		Device.waitFor("the bar to start", () -> Player.intField(game, "shotPower") > 0);
		final int part = Player.intField(game, "shotPower");
		Device.waitFor("the bar to grow", () -> Player.intField(game, "shotPower") > part);
		Device.waitFor("the bar to fill", () -> Player.intField(game, "shotPower") == 15000);
		holdLonger(0);
		assertEquals("a full bar stays full", 15000, Player.intField(game, "shotPower"));
		Device.display().keyReleased(Device.FIRE);
		// The queue started 5, 6, 7, 8: type 5 flies, and 6, 7, 8 move up, followed by zeros.
		final Body shot = firedShot(game, 5, new byte[] { 6, 7, 8, 0, 0, 0, 0, 0, 0, 0 });
		final Vector2 v = shot.getVelocity();
		// The velocity length is fixed point with 16 fraction bits, so >> 16 gives whole units,
		// allowed to be off by up to 30.
		assertEquals("a full shot's speed", 9450, v.length() >> 16, 30);
		assertEquals("along the barrel (gravity has had a frame or two)", -13, Math.toDegrees(Math.atan2(v.y, v.x)), 2);

		// It flies right, the camera following it, and brings down the first wooden post.
		final Body post = ((Body[]) Device.field(game, "bodies"))[1];
		// The camera takes the shot up at the middle of the screen, where the shot stays: it never
		// passes the middle, as it would before a jump of the camera.
		Device.waitFor("the shot to cross the screen", () -> {
			synchronized (Player.lock()) {
				// The shot's x on screen is its scaled world x less the camera offset, converted
				// from sixteenths to pixels.
				final int x = game.scaleValue(shot.getPosition().getIntX()) - (Player.intField(game, "iSceneOffsetX") >> 4);
				assertTrue("the shot on screen at " + x + ", not past the middle", x <= Resources.screenW / 2);
				return shot.getPosition().getIntX() > 200;
			}
		});
		assertTrue("the camera follows the shot", Player.intField(game, "iSceneOffsetX") > 0);
		// The post counts as hit once its info is gone or its health has dropped below zero.
		Device.waitFor("the hit", () -> Player.info(game, post) == null || Player.info(game, post).health < 0);
		assertTrue("the hit scores", Player.intField(game, "iLevelScore") > 0);
		Player.waitShotsOver(game);

		// Touch: the HUD's aim buttons, the arrows at the bottom and the fire button.
		final int hud = Player.hudButtonY(game);
		final int bottom = Resources.screenH - 5;
		final int w = Resources.functionIcons.getFrameWidth();
		Player.aimToLimitByTouch(game, true);
		holdLonger(0);
		assertEquals("the upper limit by touch", -60, Player.intField(game, "aimAngle"));
		Player.aimToLimitByTouch(game, false);
		Player.touch(Resources.halfScreenW + w + 5, bottom, "the camera at its right limit", () -> Player.intField(game, "iSceneOffsetX") == panMax);
		Player.touch(Resources.halfScreenW - 2 * w + 5, bottom, "the camera at its left limit", () -> Player.intField(game, "iSceneOffsetX") == panMin);
		// A touch at x 50 on the HUD button row charges the bar; the next launch must be type 6,
		// leaving 7 and 8 in the queue.
		Player.touch(50, hud, "the power bar to fill", () -> Player.intField(game, "shotPower") == 15000);
		firedShot(game, 6, new byte[] { 7, 8, 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	/* Keeps holding for a while: half a second more of a held key (0: nothing pressed) */
	private static void holdLonger(int keyCode) {
		if (keyCode != 0) {
			Device.display().keyPressed(keyCode);
		}
		Device.sleep(500);
		if (keyCode != 0) {
			Device.display().keyReleased(keyCode);
			// The pause after a release lets the game take it in before the next field is read.
			Device.sleep(120);
		}
	}

	private static Body firedShot(GameScreen2 game, int type, byte[] queueLeft) {
		Device.waitFor("the shot", () -> Device.field(game, "activeShot") != null);
		final Body shot = (Body) Device.field(game, "activeShot");
		assertEquals("the head of the queue flies", type, Player.info(game, shot).type);
		assertArrayEquals("the queue moves up", queueLeft, (byte[]) Device.field(game, "abLevelShots"));
		assertEquals("the bar empties", 0, Player.intField(game, "shotPower"));
		return shot;
	}
}
