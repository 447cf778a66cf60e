/*
 * Walks from the first start, with sound off, into act 1 level 1 and checks that the level's world
 * holds bodies.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The program starts on the splash and a player gets by keys alone into the main menu and a level. */
public class GameStartTest {

	@Test
	public void keysLeadFromTheSplashThroughTheMenuIntoALevel() {
		Device.toMainMenu(false);
		final GameScreen2 game = Device.toLevel(1);
		assertTrue(((Object[]) Device.field(game, "bodies")).length > 0);
	}
}
