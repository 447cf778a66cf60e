/*
 * Helpers for the game screen: they press a key or touch on the emulator's display and hold it
 * until a condition, read from GameScreen2's private fields, holds. Fields and methods are reached
 * by reflection. Helpers that need a consistent world, or that paint a frame, take the game loop's
 * lock from GameCanvas2 so no update runs meanwhile. fireFull and fireFullByTouch charge a shot to
 * full power, let it go and return the shot's body. waitShotsOver waits until the next charge can
 * start.
 */
package sk.minotra.angrysoldiers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import physics.fixed.dynamics.Body;

/**
 * Plays the game screen as a player does: holds keys until the screen shows what the player
 * waits for (the aim at its limit, the power bar full), and reads what the screen shows.
 */
final class Player {

	private Player() {
	}

	/* Holds a key down until the condition holds, then lets it go */
	static void hold(int keyCode, String what, BooleanSupplier until) {
		Device.display().keyPressed(keyCode);
		Device.waitFor(what, until);
		Device.display().keyReleased(keyCode);
		// The 120 ms after the release lets the game take it before the next input.
		Device.sleep(120);
	}

	/* Holds a touch on the screen until the condition holds, then lifts it */
	static void touch(int x, int y, String what, BooleanSupplier until) {
		Device.display().pointerPressed(x, y);
		Device.waitFor(what, until);
		Device.display().pointerReleased(x, y);
		Device.sleep(150);
	}

	/* The HUD's touch buttons: aim up, fire, aim down, left to right below the shot icons */
	static int hudButtonY(GameScreen2 game) {
		// Ten pixels below hudY lies the row of buttons. Within it, x values of 5, 50 and 90 hit
		// aim up, fire and aim down.
		return intField(game, "hudY") + 10;
	}

	static void aimToLimitByTouch(GameScreen2 game, boolean up) {
		final int limit = up ? -60 : -13;
		touch(up ? 5 : 90, hudButtonY(game), "the aim to reach " + limit, () -> intField(game, "aimAngle") == limit);
	}

	static Body fireFullByTouch(GameScreen2 game) {
		// A shotPower of 15000 is the full bar. The shot appears only after the touch is lifted,
		// so it is awaited afterwards.
		touch(50, hudButtonY(game), "the power bar to fill", () -> intField(game, "shotPower") == 15000);
		Device.waitFor("the shot", () -> Device.field(game, "activeShot") != null);
		return (Body) Device.field(game, "activeShot");
	}

	static int intField(Object owner, String name) {
		// The field is read as a boxed Integer, so a field of any other type fails with a
		// ClassCastException.
		return ((Integer) Device.field(owner, name)).intValue();
	}

	static boolean boolField(Object owner, String name) {
		return ((Boolean) Device.field(owner, name)).booleanValue();
	}

	/* Calls a private method of the game screen, as its own update loop does */
	static Object call(GameScreen2 game, String name) {
		try {
			final Method method = GameScreen2.class.getDeclaredMethod(name);
			method.setAccessible(true);
			// The call runs under the game loop's lock, so it sees no half-finished update.
			synchronized (lock()) {
				return method.invoke(game);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/* The game loop's lock: held, no update or paint runs */
	static Object lock() {
		try {
			final Field field = simple.core.GameCanvas2.class.getDeclaredField("lock");
			field.setAccessible(true);
			// lock is an instance field of GameCanvas2 read from the MyApplication instance, so
			// that instance must be a GameCanvas2.
			return field.get(MyApplication.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static BodyInfo info(GameScreen2 game, Body body) {
		// bodyInfo maps bodies to their BodyInfo; the result is null for a body that has no entry.
		return (BodyInfo) ((java.util.Hashtable) Device.field(game, "bodyInfo")).get(body);
	}

	/* The game screen as the device would show it now (paints one frame into an image) */
	static app.screen.Image render(GameScreen2 game) {
		final app.screen.Image shot = new app.screen.Image(Resources.screenW, Resources.screenH);
		synchronized (lock()) {
			// Paints into an off-screen image under the lock, so the picture shows a single state.
			game.paint(shot.getGraphics());
		}
		return shot;
	}

	static int rgb(app.screen.Image image, int x, int y) {
		// The alpha byte is dropped so pixels compare as 0xRRGGBB.
		return image.getPixel(x, y) & 0xFFFFFF;
	}

	/* The bodies in the world whose type is given, read between two frames */
	static java.util.List<Body> bodiesOfType(GameScreen2 game, int type) {
		final java.util.List<Body> found = new java.util.ArrayList<Body>();
		// Java locks are reentrant, so callers already holding the lock, such as
		// SpecialShotsTest.trigger, can call this.
		synchronized (lock()) {
			final Body[] all = ((physics.fixed.dynamics.World) Device.field(game, "world")).getBodies();
			for (int i = 0; i < all.length; i++) {
				final BodyInfo info = info(game, all[i]);
				if (info != null && info.type == type) {
					found.add(all[i]);
				}
			}
		}
		return found;
	}

	/* Turns the cannon to one of its limits: up (UP or 2) to -60 degrees, down (DOWN or 8) to -13 */
	static void aimToLimit(GameScreen2 game, int keyCode) {
		// 50 is the character code of '2'. Every other key is taken as aiming down.
		final int limit = keyCode == Device.UP || keyCode == 50 ? -60 : -13;
		hold(keyCode, "the aim to reach " + limit, () -> intField(game, "aimAngle") == limit);
	}

	/* Charges a full shot and lets it go; returns the shot in flight */
	static Body fireFull(GameScreen2 game) {
		return fireFull(game, Device.FIRE);
	}

	/* The same with the given fire key (FIRE or 5) */
	static Body fireFull(GameScreen2 game, int keyCode) {
		// Holding the key charges the shot, and releasing it at 15000 fires; the shot body is read
		// once activeShot is set.
		hold(keyCode, "the power bar to fill", () -> intField(game, "shotPower") == 15000);
		Device.waitFor("the shot", () -> Device.field(game, "activeShot") != null);
		return (Body) Device.field(game, "activeShot");
	}

	/* Waits until no shot or fragment is left, so the next one can be charged */
	static void waitShotsOver(GameScreen2 game) {
		// Done once the mode has left play (3), or once there is no active shot and isShotActive,
		// called under the lock, reports none.
		Device.waitFor("the shots to end", () -> Device.mode(game) != 3
				|| Device.field(game, "activeShot") == null && !((Boolean) call(game, "isShotActive")).booleanValue());
	}
}
