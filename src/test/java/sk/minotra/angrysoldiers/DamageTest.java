/*
 * Plays the first level with a listener placed between the physics world and the game screen,
 * checking damage, breaking, score, HUD and vibration against its own model of the rules. Hits
 * becomes the world's contact listener under Player.lock, so each contact reaches the game through
 * it, and it compares health, score and debris from before and after. A proxy around the emulated
 * device records every vibrate call, so the device's vibrations can be matched with those Hits
 * predicts. The HUD is checked by sampling pixels of rendered frames. Finally vibration is turned
 * off in the options, and a replay must not vibrate.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.screen.Image;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import physics.fixed.dynamics.Body;
import physics.fixed.dynamics.Contact;
import physics.fixed.dynamics.ContactListener;
import physics.fixed.dynamics.ContactTrigger;
import physics.fixed.dynamics.World;
import physics.fixed.dynamics.math.FixedMath;

/*
 * Hits damage bodies by the impulse and the material, destroyed bodies break and shed
 * debris, the score and the HUD follow, and hits vibrate while vibration is on.
 */
public class DamageTest {

	private static final int STAR = 0xFFDC00, AMMO = 0x3C3C3C, BAR = 0xFF4900, ARROW = 0xFF0000, WOOD_BREAK = 0x966432;
	// Rows of the power bar and the shot icons, below the 18 px HUD strip (a frame of gam_prgrs.png).
	private static final int BAR_Y = 19, AMMO_Y = 37;

	/* Display.vibrate calls, as the emulated device gets them */
	private final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());

	@Test
	public void hitsDamageBreakScoreShowAndVibrate() {
		Device.toMainMenu(false);
		// The proxy goes in before the level starts, so no hit's vibration is missed.
		listenToTheVibrator();
		final GameScreen2 game = Device.toLevel(1);
		final Hits hits = new Hits(game);
		// Swapped under the same lock the test uses to read game state, so the change lands
		// between the game's updates.
		synchronized (Player.lock()) {
			((World) Device.field(game, "world")).setContactListener(hits);
		}
		final Body[] bodies = (Body[]) Device.field(game, "bodies");
		final Body post = bodies[1];

		// Bodies at rest take no damage.
		Device.sleep(1500);
		for (int i = 1; i < bodies.length; i++) {
			// 10000 is full health, so any drop here would be damage from bodies settling.
			assertEquals("body " + i + " at rest", 10000, Player.info(game, bodies[i]).health);
		}
		assertEquals(0, Player.intField(game, "iLevelScore"));

		// The HUD at the start: no star, four shots, an empty bar, arrows to the enemies off to the right.
		Image screen = Player.render(game);
		assertNotEquals("no star", STAR, Player.rgb(screen, 11, 5));
		for (int i = 0; i < 4; i++) {
			// Shot icons are 21 px apart, starting at x 11, on the row below the bar.
			assertEquals("shot icon " + i, AMMO, Player.rgb(screen, 11 + 21 * i, AMMO_Y));
		}
		assertNotEquals("no fifth shot", AMMO, Player.rgb(screen, 11 + 21 * 4, AMMO_Y));
		assertNotEquals("an empty bar", BAR, Player.rgb(screen, 2, BAR_Y));
		// Arrows at x 237 point to enemies off the right edge, one for each enemy's height.
		assertEquals("arrow to the enemy on the plank", ARROW, Player.rgb(screen, 237, 220));
		assertEquals("arrow to the enemy on the ground", ARROW, Player.rgb(screen, 237, 270));
		// Panned right, the enemy on the plank comes in sight, then goes off to the left.
		Player.hold(Device.RIGHT, "the fort in sight", () -> Player.intField(game, "iSceneOffsetX") >= 320 << 4);
		Device.waitFor("the camera to stop", () -> Player.intField(game, "iSceneMoveVelocityX") == 0);
		screen = Player.render(game);
		assertNotEquals("no arrow to an enemy in sight", ARROW, Player.rgb(screen, 237, 220));
		assertNotEquals("no arrow to an enemy in sight", ARROW, Player.rgb(screen, 2, 220));
		assertEquals("arrow to the enemy still off to the right", ARROW, Player.rgb(screen, 237, 270));
		Player.hold(Device.RIGHT, "the right end", () -> Player.intField(game, "iSceneOffsetX") == game.scaleValue(450 << 4));
		screen = Player.render(game);
		assertEquals("arrow to the left", ARROW, Player.rgb(screen, 2, 220));
		Player.hold(Device.LEFT, "the left end", () -> Player.intField(game, "iSceneOffsetX") == -352);

		// The bar grows with the power held.
		Player.aimToLimit(game, Device.DOWN);
		Device.display().keyPressed(Device.FIRE);
		Device.waitFor("half power", () -> Player.intField(game, "shotPower") >= 7500);
		final int width;
		synchronized (Player.lock()) {
			// Bar width in pixels is the power's share of 15000, in 8-bit fixed point, times 240.
			// At 7500: 7500 << 8 / 15000 = 128, 128 * 240 = 30720, >> 8 = 120. It is computed
			// under the lock so the width and the frame match.
			width = (Player.intField(game, "shotPower") << 8) / 15000 * 240 >> 8;
			screen = Player.render(game);
		}
		assertEquals("the bar's end", BAR, Player.rgb(screen, width - 1, BAR_Y));
		assertNotEquals("past the bar", BAR, Player.rgb(screen, width + 1, BAR_Y));
		Device.waitFor("full power", () -> Player.intField(game, "shotPower") == 15000);
		Device.display().keyReleased(Device.FIRE);

		// The shot brings the first post down: it breaks, then leaves the world.
		Device.waitFor("the post to break", () -> Player.info(game, post) == null || Player.info(game, post).health < 0);
		Image breaking = null;
		// Polls every millisecond for a frame rendered while the post's health is between -12 and
		// -2, until the post leaves the world. The frame caught must hold the wood break colour.
		while (breaking == null && Player.info(game, post) != null) {
			synchronized (Player.lock()) {
				final BodyInfo info = Player.info(game, post);
				if (info != null && info.health < -1 && info.health > -13) {
					breaking = Player.render(game);
				}
			}
			Device.sleep(1);
		}
		assertTrue("the break shows", breaking != null && contains(breaking, WOOD_BREAK));
		Device.waitFor("the post to go", () -> Player.info(game, post) == null);
		Player.waitShotsOver(game);

		// Every hit followed the rules, and the hits vibrated.
		assertEquals(hits.faults.toString(), 0, hits.faults.size());
		assertTrue("hits that count", hits.counted > 0);
		assertTrue("debris", hits.debris > 0);
		assertEquals("the score is the hits' score", hits.score, Player.intField(game, "iLevelScore"));
		assertEquals("a vibration per damaged body", hits.vibrations, new ArrayList<Integer>(vibrations));
		assertFalse(vibrations.isEmpty());

		// The HUD follows: the score's stars (its thirds of the level's 12000, rounded) and one shot less.
		final int stars = Math.min(3, (Player.intField(game, "iLevelScore") * 6 + 12000) / 24000);
		screen = Player.render(game);
		for (int i = 0; i < 3; i++) {
			// Star slots are 12 px apart from x 11, and a slot is lit only below the star count.
			assertEquals("star " + i + " of " + stars, i < stars, Player.rgb(screen, 11 + 12 * i, 5) == STAR);
		}
		assertEquals(AMMO, Player.rgb(screen, 11 + 21 * 2, AMMO_Y));
		assertNotEquals("three shots left", AMMO, Player.rgb(screen, 11 + 21 * 3, AMMO_Y));

		// Vibration off in the options: hits no longer vibrate.
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		// This key path through the menu opened by SOFT_RIGHT turns vibration off, as the next
		// assert checks.
		pressSettled(Device.DOWN, Device.DOWN, Device.DOWN, Device.FIRE, Device.DOWN, Device.FIRE);
		assertFalse(Profile.bVibrations);
		// SOFT_LEFT backs out, and three UPs then FIRE restart play, which brings the game back to
		// mode 3.
		pressSettled(Device.SOFT_LEFT, Device.UP, Device.UP, Device.UP, Device.FIRE);
		Device.waitFor("play again", () -> Device.mode(game) == 3);
		final int counted = hits.counted;
		// Both lists are emptied so the replay is judged by its own hits alone.
		vibrations.clear();
		hits.vibrations.clear();
		Player.fireFull(game);
		Player.waitShotsOver(game);
		assertTrue("more hits that count", hits.counted > counted);
		assertEquals(hits.faults.toString(), 0, hits.faults.size());
		assertTrue("no vibration", vibrations.isEmpty());
	}

	private static void pressSettled(int... keys) {
		for (int key : keys) {
			Device.press(key);
			Device.settle();
		}
	}

	private static boolean contains(Image image, int rgb) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (Player.rgb(image, x, y) == rgb) {
					return true;
				}
			}
		}
		return false;
	}

	private void listenToTheVibrator() {
		final org.microemu.device.Device device = DeviceFactory.getDevice();
		// Every call goes on to the original device; the InvocationTargetException is unwrapped so
		// the device's own exception reaches the caller.
		DeviceFactory.setDevice((org.microemu.device.Device) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { org.microemu.device.Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations.add((Integer) args[0]);
					}
					try {
						return method.invoke(device, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	/*
	 * Stands between the world and the game screen: hands each contact on and checks what the
	 * game made of it. A contact counts unless the cannon is in it, its impulse is under 500, or
	 * neither body moves at 12 or more; then each body still standing takes the impulse, a third
	 * of it on stone and a fifth on steel when it is over 600; a body at 0 or less is destroyed;
	 * the score gains a tenth of the damage and 5000 per enemy destroyed; hits over 600 throw 8
	 * bits of debris per body; each damage vibrates for an eighth of it while vibration is on.
	 */
	private final class Hits implements ContactListener {

		final GameScreen2 game;
		/**
		 * Its next counter is read before and after each contact to count the debris bits thrown.
		 */
		final Effects effects = Effects.create();
		final List<String> faults = new ArrayList<String>();
		final List<Integer> vibrations = new ArrayList<Integer>();
		/**
		 * Number of contacts that passed the rules for counting.
		 */
		int counted;
		int debris;
		/**
		 * Sum of the score gains seen, compared with the game's level score at the end.
		 */
		int score;

		Hits(GameScreen2 game) {
			this.game = game;
		}

		public void onContact(ContactTrigger trigger, Object data) {
			final Contact contact = (Contact) data;
			final Body[] pair = { contact.getBodyA(), contact.getBodyB() };
			final BodyInfo[] info = { Player.info(game, pair[0]), Player.info(game, pair[1]) };
			// Health is taken before the game handles the contact; a body without info reads as 0.
			final int[] health = { info[0] == null ? 0 : info[0].health, info[1] == null ? 0 : info[1].health };
			final int impulse = FixedMath.toInt(contact.getImpulse());
			final Object cannon = Device.field(game, "cannon");
			final boolean counts = pair[0] != cannon && pair[1] != cannon && impulse >= 500
					&& (FixedMath.toInt(pair[0].getVelocity().length()) >= 12 || FixedMath.toInt(pair[1].getVelocity().length()) >= 12);
			final int scoreBefore = Player.intField(game, "iLevelScore");
			final int next = Player.intField(effects, "next");
			// The vibration flag is read before the game runs, matching what the game sees for
			// this contact.
			final boolean vibrate = Profile.bVibrations;

			// The game's own handler runs between the snapshots; everything after it compares the
			// result with the model.
			game.onContact(trigger, data);

			int gain = 0;
			int bits = 0;
			for (int i = 0; i < 2; i++) {
				// Bodies without info, or already destroyed (health below 0), take no damage.
				if (info[i] == null || health[i] < 0) {
					continue;
				}
				int damage = 0;
				if (counts) {
					damage = impulse;
					if (impulse > 600 && info[i].material >= 1 && info[i].material <= 3) {
						// Material 2 takes a third and 3 a fifth, while 1 takes the whole impulse
						// but still throws debris. For example, impulse 900 on material 3 deals
						// 180.
						damage = impulse / (info[i].material == 2 ? 3 : info[i].material == 3 ? 5 : 1);
						bits += 8;
					}
					gain += damage / 10;
					if (vibrate) {
						vibrations.add(damage / 8);
					}
				}
				// A destroyed body is set to -1, whatever the overshoot. For example, health 300
				// hit by 500 expects -1, and health 10000 hit by 900 expects 9100.
				final int expected = health[i] - damage > 0 ? health[i] - damage : -1;
				if (expected == -1 && info[i].type == 4) {
					gain += 5000;
					// A destroyed type 4 body earns 5000 and must already be gone from the game's
					// enemies.
					if (((Vector) Device.field(game, "enemies")).contains(pair[i])) {
						faults.add("a destroyed enemy still counts");
					}
				}
				if (info[i].health != expected) {
					faults.add("type " + info[i].type + " material " + info[i].material + ": health " + health[i] + " hit by " + impulse + " became " + info[i].health + ", not " + expected);
				}
			}
			if (counts) {
				counted++;
			}
			final int score = Player.intField(game, "iLevelScore") - scoreBefore;
			if (score != gain) {
				faults.add("the score gained " + score + ", not " + gain);
			}
			this.score += score;
			// next wraps at 64, so the difference is taken modulo 64: going from 60 to 4 counts 8
			// bits.
			final int thrown = (Player.intField(effects, "next") - next + 64) % 64;
			if (thrown != bits) {
				faults.add(thrown + " bits of debris, not " + bits);
			}
			debris += thrown;
		}
	}
}
