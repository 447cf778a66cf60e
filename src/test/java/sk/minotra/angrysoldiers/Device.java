/*
 * Runs the MIDlet in a headless MicroEmulator on a daemon thread and drives it through the
 * emulator's DisplayAccess, which every helper reaches through the static display field that start
 * or restart sets. start must come first, and it returns at once on later calls, so all tests in
 * one JVM share a single running MIDlet. The navigation helpers chain presses with waitFor and
 * settle. They poll the MIDlet's statics and the private mode fields read by reflection, so each
 * step begins only once the screen it needs is up and still. Every press or tap costs about 200 ms
 * of sleeps.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.List;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the MIDlet headless in MicroEmulator, as a 240x320 phone, and presses its keys and
 * screen as a player does. The MIDlet's state is static: one start per test JVM.
 */
final class Device {

	/**
	 * Key codes passed to keyPressed and keyReleased; being negative, they never clash with the
	 * character codes some tests press, such as 'x' or '6'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Null until start has seen the MIDlet up; restart sets it again for the new MIDlet.
	 */
	private static DisplayAccess display;

	static synchronized void start() {
		// Makes start idempotent, since the MIDlet's statics allow one start per JVM and several
		// tests call start or toMainMenu; synchronized makes a second caller wait for the first.
		if (display != null) {
			return;
		}
		// Headless.main runs on its own thread so the test thread can go on polling; the system
		// class loader makes the MIDlet's statics the same ones the tests read.
		final Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
				"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
				MyApplication.class.getName() }));
		// A daemon thread, so the running emulator never keeps the JVM alive once the tests end.
		emulator.setDaemon(true);
		emulator.start();
		// All three must be set before display is read: the access object, its display and a first
		// screen.
		waitFor("the MIDlet to start", () -> MIDletBridge.getMIDletAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null && MyApplication.currentScreen != null);
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The emulator's launcher, shown once the MIDlet ends, then lists it to be started again
		Launcher.addMIDletEntry(new MIDletEntry(MyApplication.class.getName(), MyApplication.class));
	}

	/* Once the MIDlet has ended, starts it again from the emulator's launcher, as a player does:
	 * a new MIDlet on the same classes (their statics stay) and the same RecordStore */
	static void restart() {
		// Kept to tell the new instance apart from the ended one.
		final MyApplication ended = MyApplication.getInstance();
		// With the MIDlet ended, the running MIDlet is the emulator's Launcher; the cast fails if
		// restart is called while the game still runs.
		final Launcher launcher = (Launcher) MIDletBridge.getMIDletAccess().midlet;
		// SELECT on the launcher's current list starts its selected entry; start added the
		// MIDlet's entry to that list.
		launcher.commandAction(List.SELECT_COMMAND, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		waitFor("the MIDlet to start again", () -> MyApplication.getInstance() != ended
				&& MIDletBridge.getMIDletAccess().midlet == MyApplication.getInstance()
				&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null
				&& MyApplication.currentScreen instanceof SplashScreen);
		// Later presses and taps go to the new MIDlet's display.
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/* From the start: English, sound on or off, past the logo and splash to the main menu */
	static ScreenMenu toMainMenu(boolean sound) {
		// A no-op if already started; the wait below still needs the splash in mode 2, so
		// toMainMenu works once per JVM unless restart comes in between.
		start();
		waitFor("the language menu", () -> MyApplication.currentScreen instanceof SplashScreen
				&& mode(MyApplication.currentScreen) == 2);
		// A fire that arrives while the menu slides or a fade runs is not taken (LanguageTest
		// checks this), so every menu press waits for settle first.
		settle();
		press(FIRE);
		waitFor("the sound prompt", () -> mode(MyApplication.currentScreen) == 3);
		settle();
		// On the sound prompt, the left soft key turns sound on and the right one turns it off.
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		// The logo and the splash image need no settle; only their modes are awaited.
		waitFor("the logo", () -> mode(MyApplication.currentScreen) == 4);
		press(FIRE);
		waitFor("the splash image", () -> mode(MyApplication.currentScreen) == 5);
		press(FIRE);
		waitFor("the main menu", () -> MyApplication.currentScreen instanceof ScreenMenu);
		settle();
		return (ScreenMenu) MyApplication.currentScreen;
	}

	/* From the main menu with Play selected: act 1, the given level of it, past its intro to play */
	static GameScreen2 toLevel(int level) {
		// The first fire on Play opens the acts, the second opens act 1's level list with the
		// first level selected.
		press(FIRE);
		settle();
		press(FIRE);
		settle();
		// Right steps one level, so toLevel(3) presses it twice, moving the selection from index 0
		// to 2; toLevel(1) presses it not at all.
		for (int i = 1; i < level; i++) {
			press(RIGHT);
			settle();
		}
		press(FIRE);
		waitFor("the game", () -> MyApplication.currentScreen instanceof GameScreen2);
		final GameScreen2 game = MyApplication.gameScreen;
		// Mode 1 lasts while loading; after it the level is either waiting for the player (2) or
		// already in play (3).
		waitFor("the level", () -> !MyApplication.loading && mode(game) != 1);
		settle();
		// In mode 2 the level waits for the player, and the left soft key starts play.
		if (mode(game) == 2) {
			press(SOFT_LEFT);
		}
		waitFor("play", () -> mode(game) == 3);
		return game;
	}

	static DisplayAccess display() {
		return display;
	}

	/**
	 * Holds the key 80 ms, then gives the screen 120 ms to act on the release before the next
	 * step.
	 */
	static void press(int keyCode) {
		display.keyPressed(keyCode);
		sleep(80);
		display.keyReleased(keyCode);
		sleep(120);
	}

	static void tap(int x, int y) {
		display.pointerPressed(x, y);
		sleep(80);
		display.pointerReleased(x, y);
		sleep(120);
	}

	/**
	 * Turns the checked interrupt into an unchecked one, so helpers can sleep inside lambdas and
	 * tests need no throws clause.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Polls every 20 ms for up to 15 s. The condition is checked before the deadline, so one
	 * already true passes at once, and a timeout fails the test naming what was awaited.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/* Waits until no fade is running and the menu has finished its slide, still so 100 ms later
	 * (between a fade-out and the fade-in that follows, a screen may lay out a while) */
	static void settle() {
		// The screen must be still twice: once in waitFor, then again 100 ms later in the loop
		// test. If a new fade or slide has begun by then, the wait starts over.
		do {
			waitFor("the screen to settle", () -> Transition.state == 0 && Menu.getInstance().scrollCounter >= Menu.maxScroll);
			sleep(100);
		} while (Transition.state != 0 || Menu.getInstance().scrollCounter < Menu.maxScroll);
	}

	/* A private field of a screen, read as the screen holds it */
	static Object field(Object owner, String name) {
		try {
			// getDeclaredField sees only fields declared on the owner's own class, not inherited
			// ones; a wrong name fails the test as an AssertionError.
			final Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int mode(Object screen) {
		// The cast fails unless the screen's mode field holds an int.
		return ((Integer) field(screen, "mode")).intValue();
	}
}
