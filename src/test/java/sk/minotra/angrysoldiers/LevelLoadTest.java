/*
 * Enters act 1 level 1 and reads /s1l1.dat from the classpath with a DataInputStream, comparing
 * each record with the loaded world, then checks the intro text and that fire starts play. It then
 * leaves play by the right soft key, four downs and a fire to reach the level list, and marks
 * levels 1 and 2 as won by writing Profile directly. Level 3, which has no intro text, must start
 * only by the touched left soft button. The reads must follow the file's layout byte for byte, or
 * everything after a wrong skip is misread.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import org.junit.Test;
import physics.fixed.dynamics.Body;

/*
 * A level loads from its level file, shows its intro text where it has one, and play
 * starts; by keys and by touch.
 */
public class LevelLoadTest {

	@Test
	public void aLevelLoadsItsFileShowsItsIntroAndStartsByKeysAndByTouch() throws IOException {
		Device.toMainMenu(false);
		final GameScreen2 game = toIntro();

		// The world holds the cannon and the file's bodies, where the file puts them.
		final DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/s1l1.dat"));
		// The first byte counts the file's bodies; the world puts the cannon at index 0, so the
		// file's body i is bodies[i + 1].
		final int count = file.readByte();
		final Body[] bodies = (Body[]) Device.field(game, "bodies");
		assertEquals("the cannon and the file's bodies", count + 1, bodies.length);
		int enemies = 0;
		for (int i = 0; i < count; i++) {
			final byte type = file.readByte();
			final byte material = file.readByte();
			file.readShort();
			final int points = file.readByte();
			// Skips 8 bytes per vertex plus 18 more (3*4+2+4) to reach the position; a body with 4
			// points skips 50 bytes.
			file.skipBytes(points * 8 + 3 * 4 + 2 + 4);
			final int x = file.readInt();
			final int y = file.readInt();
			final Body body = bodies[i + 1];
			final BodyInfo info = Player.info(game, body);
			assertEquals("type of body " + i, type, info.type);
			assertEquals("material of body " + i, material, info.material);
			assertEquals("full health at the start", 10000, info.health);
			assertEquals("points of body " + i, points, body.getShape().getVertices().length);
			// Shifting by 16 turns the file's fixed-point value into the integer getIntX gives; a
			// delta of 1 allows for rounding.
			assertEquals("x of body " + i, x >> 16, body.getPosition().getIntX(), 1);
			assertEquals("y of body " + i, y >> 16, body.getPosition().getIntY(), 1);
			// Every type-4 body must be in enemies, and the size check below then leaves room for
			// no other body.
			if (type == 4) {
				assertTrue("enemy " + i + " is counted", ((Vector) Device.field(game, "enemies")).contains(body));
				enemies++;
			}
		}
		assertEquals(enemies, ((Vector) Device.field(game, "enemies")).size());
		file.skipBytes(2); // no decors in this layout
		assertEquals("the level's score for three stars", file.readInt(), Player.intField(game, "iLevelScoreMax"));
		final byte[] shots = new byte[10];
		// Filling from index 9 down reverses the file's order to match the screen's array, whose
		// next shot is first.
		for (int i = 9; i >= 0; i--) {
			shots[i] = file.readByte();
		}
		assertArrayEquals("the shot queue, next shot first", shots, (byte[]) Device.field(game, "abLevelShots"));

		// The intro text is shown until fire starts play. It fits its window, so it does not scroll.
		assertEquals(ScreenMenu2.getMessage(1, 1), Device.field(game, "levelIntroText"));
		// Down held for 300 ms, longer than a press, would scroll a text too long for its window.
		Device.display().keyPressed(Device.DOWN);
		Device.sleep(300);
		Device.display().keyReleased(Device.DOWN);
		Device.sleep(120);
		assertEquals("a text that fits stays put", 0, Resources.scrollOffset);
		assertEquals("arrows do not start play", 2, Device.mode(game));
		Device.press(Device.FIRE);
		Device.waitFor("play", () -> Device.mode(game) == 3);

		// Back to the level list, and into level 3 (levels 1 and 2 won before), which has no
		// intro text: it waits for the player all the same, and the left soft button, touched,
		// starts play.
		Device.press(Device.SOFT_RIGHT);
		Device.settle();
		for (int i = 0; i < 4; i++) {
			Device.press(Device.DOWN);
			Device.settle();
		}
		Device.press(Device.FIRE);
		Device.waitFor("the level list", () -> MyApplication.currentScreen instanceof ScreenMenu);
		Device.settle();
		// Stars written once the list is up still let right reach level 3 and fire start it.
		Profile.aisLevelStars[0][0] = 1;
		Profile.aisLevelStars[0][1] = 1;
		Device.press(Device.RIGHT);
		Device.settle();
		Device.press(Device.RIGHT);
		Device.settle();
		final GameScreen2 third = toIntro();
		assertEquals(3, Resources.sceneIndex);
		assertEquals("level 3's bodies", count + 1, ((Body[]) Device.field(third, "bodies")).length);
		assertNull("no intro text", Device.field(third, "levelIntroText"));
		Device.tap(Resources.screenW - 1, Resources.screenH - 1);
		assertEquals("the right soft button does not start play", 2, Device.mode(third));
		Device.tap(1, Resources.screenH - 1);
		Device.waitFor("play by touch", () -> Device.mode(third) == 3);
	}

	/* From the level list (or the main menu) into the selected level, up to its intro */
	private static GameScreen2 toIntro() {
		// Fires, each after settle, until the game screen is up: once from the level list, three
		// times from the main menu with Play selected.
		while (!(MyApplication.currentScreen instanceof GameScreen2)) {
			Device.press(Device.FIRE);
			Device.settle();
		}
		final GameScreen2 game = MyApplication.gameScreen;
		// Unlike Device.toLevel, this stops at mode 2, so it needs a level that waits for the
		// player there.
		Device.waitFor("the intro", () -> !MyApplication.loading && Device.mode(game) == 2);
		Device.settle();
		return game;
	}
}
