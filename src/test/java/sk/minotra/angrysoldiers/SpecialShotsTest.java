/*
 * Fires the level's queue of four shots, a plain one and then types 6, 7 and 8, pressing fire
 * during each special shot's flight. The bodies a shot makes are read under the game loop's lock
 * at the moment activeShot changes. Their velocities are compared with the old shot's velocity,
 * rotated and scaled by scaled(). Gravity's extra y speed is taken from one new body and added to
 * every expected y. The queue is played once by the fire key and, after Restart from the pause
 * menu, once by the touch fire button.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import physics.fixed.dynamics.Body;
import physics.fixed.dynamics.World;
import physics.fixed.dynamics.math.Vector2;

/*
 * While a special shot flies, fire triggers its ability: the split shot (6) splits into
 * three, the angled shot (7) turns down and speeds up, the exploding shot (8) bursts into twenty
 * fragments. By the fire key, then again by the touch fire button.
 */
public class SpecialShotsTest {

	@Test
	public void fireInFlightSplitsTurnsAndExplodesByKeysAndByTouch() {
		Device.toMainMenu(false);
		final GameScreen2 game = Device.toLevel(1);
		playTheQueue(game, false);

		// Again from a restart (pause menu, Restart), by touch.
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		Device.press(Device.DOWN);
		Device.settle();
		Device.press(Device.FIRE);
		Device.waitFor("the restart", () -> Device.mode(game) == 3);
		playTheQueue(game, true);
	}

	/*
	 * Fires the plain shot, then each special one, using its ability in flight. Gravity has worked
	 * on the new bodies for a frame or two when they are read, so only their x speeds are exact.
	 */
	private static void playTheQueue(GameScreen2 game, boolean touch) {
		final World world = (World) Device.field(game, "world");
		// The plain shot comes first and has nothing to trigger.
		fire(game, touch);
		Player.waitShotsOver(game);

		// Split: the shot leaves the world and three fragments fly on at 1.6, 1.3 and 1.1 times its
		// speed, turned 0, 15 and 30 degrees down.
		Body shot = fire(game, touch);
		assertEquals(6, Player.info(game, shot).type);
		// 16 is the type of the bodies the split makes.
		List<Body> parts = trigger(game, shot, touch, 16);
		assertEquals("three fragments", 3, parts.size());
		assertFalse("the split shot is gone", contains(world, shot));
		// The split shot's velocity as it stood when it left the world.
		final Vector2 v = shot.getVelocity();
		// The first fragment is not turned, so its y speed minus the expected one gives the fall
		// gravity has added.
		final int fall = parts.get(0).getVelocity().y - scaled(v, 0, 1.6).y;
		assertSpeed(scaled(v, 0, 1.6), parts.get(0).getVelocity(), fall);
		assertSpeed(scaled(v, 15, 1.3), parts.get(1).getVelocity(), fall);
		assertSpeed(scaled(v, 30, 1.1), parts.get(2).getVelocity(), fall);
		Player.waitShotsOver(game);

		// Angled: the shot is replaced by a plain one, three times as fast and turned 45 degrees down.
		shot = fire(game, touch);
		assertEquals(7, Player.info(game, shot).type);
		parts = trigger(game, shot, touch, 5);
		assertEquals("one plain shot", 1, parts.size());
		assertFalse("the angled shot is gone", contains(world, shot));
		final Vector2 turned = scaled(shot.getVelocity(), 45, 3.0);
		final Vector2 angled = parts.get(0).getVelocity();
		assertSpeed(turned, angled, angled.y - turned.y);
		// 400 << 16 is 400 units in 16.16 fixed point, a bound on the fall gravity may add.
		assertTrue("a frame or two of gravity", angled.y - turned.y >= 0 && angled.y - turned.y < (400 << 16));
		Player.waitShotsOver(game);

		// Exploding: the shot leaves the world and twenty fragments fly out from its place, evenly
		// around the circle.
		shot = fire(game, touch);
		assertEquals(8, Player.info(game, shot).type);
		parts = trigger(game, shot, touch, 18);
		assertEquals("the fragments", 20, parts.size());
		assertFalse("the exploding shot is gone", contains(world, shot));
		final int blastFall = parts.get(0).getVelocity().y;
		for (int i = 0; i < parts.size(); i++) {
			// Fragment i is expected at 400 units of speed turned 18 * i degrees. Twenty fragments
			// of 18 degrees cover the full 360 once.
			assertSpeed(scaled(new Vector2(400 << 16, 0), 18 * i, 1), parts.get(i).getVelocity(), blastFall);
		}
		Player.waitShotsOver(game);
		// A 0 in the first slot means no shot is left in the queue.
		assertEquals("the queue is empty", 0, ((byte[]) Device.field(game, "abLevelShots"))[0]);
	}

	/* A full-power shot at the starting angle, well above the forts */
	private static Body fire(GameScreen2 game, boolean touch) {
		return touch ? Player.fireFullByTouch(game) : Player.fireFull(game);
	}

	/* Fire again while the shot flies; returns the bodies of the given type that it made */
	private static List<Body> trigger(GameScreen2 game, Body shot, boolean touch, int type) {
		// Waits until x passes 150, so the shot is well into its flight.
		Device.waitFor("the shot to fly a while", () -> shot.getPosition().getIntX() > 150);
		if (touch) {
			Device.display().pointerPressed(50, Player.hudButtonY(game));
		} else {
			Device.display().keyPressed(Device.FIRE);
		}
		List<Body> made;
		while (true) {
			// Polls every millisecond under the lock, so the new bodies are read between the same
			// two frames in which activeShot changed.
			synchronized (Player.lock()) {
				if (Device.field(game, "activeShot") != shot) {
					made = Player.bodiesOfType(game, type);
					break;
				}
			}
			Device.sleep(1);
		}
		if (touch) {
			Device.display().pointerReleased(50, Player.hudButtonY(game));
		} else {
			Device.display().keyReleased(Device.FIRE);
		}
		Device.sleep(120);
		return made;
	}

	private static boolean contains(World world, Body body) {
		synchronized (Player.lock()) {
			// Reads the bodies under the lock, so no world step runs meanwhile.
			return java.util.Arrays.asList(world.getBodies()).contains(body);
		}
	}

	/* v turned clockwise on screen by degrees and scaled by factor */
	private static Vector2 scaled(Vector2 v, int degrees, double factor) {
		final double a = Math.toRadians(degrees);
		// Rotation by angle a. Since y grows downward on screen, a positive angle turns clockwise:
		// (100, 0) at 45 degrees and factor 1 gives (70, 70), right and down.
		return new Vector2((int) (factor * (v.x * Math.cos(a) - v.y * Math.sin(a))), (int) (factor * (v.x * Math.sin(a) + v.y * Math.cos(a))));
	}

	/* The speed is the expected one plus the fall that gravity has added since */
	private static void assertSpeed(Vector2 expected, Vector2 actual, int fall) {
		// Values are compared in whole units: >> 16 drops the fraction of the 16.16 values, and
		// each may differ by up to 3.
		assertEquals("x speed", expected.x >> 16, actual.x >> 16, 3);
		assertEquals("y speed", (expected.y + fall) >> 16, actual.y >> 16, 3);
	}
}
