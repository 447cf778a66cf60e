package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* The program starts on the splash and a player gets by keys alone into the main menu and a level. */
public class GameStartTest {

	@Test
	public void keysLeadFromTheSplashThroughTheMenuIntoALevel() {
		Device.start();
		Device.waitFor("the language menu", () -> MyApplication.currentScreen instanceof SplashScreen
				&& Device.mode(MyApplication.currentScreen) == 2);
		Device.settle();
		Device.press(Device.FIRE);                  // English
		Device.waitFor("the sound prompt", () -> Device.mode(MyApplication.currentScreen) == 3);
		Device.settle();
		Device.press(Device.SOFT_RIGHT);            // no sound
		Device.waitFor("the logo", () -> Device.mode(MyApplication.currentScreen) == 4);
		Device.press(Device.FIRE);
		Device.waitFor("the splash image", () -> Device.mode(MyApplication.currentScreen) == 5);
		Device.press(Device.FIRE);
		Device.waitFor("the main menu", () -> MyApplication.currentScreen instanceof ScreenMenu);
		Device.settle();
		Device.press(Device.FIRE);                  // Play
		Device.settle();
		Device.press(Device.FIRE);                  // act 1
		Device.settle();
		Device.press(Device.FIRE);                  // level 1
		Device.waitFor("the game", () -> MyApplication.currentScreen instanceof GameScreen2);
		final GameScreen2 game = MyApplication.gameScreen;
		Device.waitFor("the level's intro", () -> !MyApplication.loading);
		Device.settle();
		Device.press(Device.SOFT_LEFT);             // past the intro text
		Device.waitFor("play", () -> Device.mode(game) == 3);
		assertTrue(game != null);
	}
}
