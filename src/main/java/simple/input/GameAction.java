/*
 * Collects key input and hands it to the loop. The key methods record held keys and queue events
 * under this object's lock, and dispatchEvents drains the queue into the Engine. pressKey and
 * releaseKey let touch controls use the same path, and releaseKeys lets go of all of them at once.
 * The allowed-key list is static, shared by every instance.
 */
package simple.input;

import java.util.Vector;
import simple.core.Engine;
import simple.event.EventMessage;

/**
 * Key state and queue. Presses and releases are queued as they come and dispatched to the
 * application once a frame; the keys held down can be asked for at any time.
 */
public final class GameAction {

	/**
	 * Not final, so other code can change them.
	 */
	public static int KEY_SOFT_LEFT = -6;
	public static int KEY_SOFT_RIGHT = -7;

	private static GameAction instance = null;
	// Keys that stay live once touch input is in use.
	private static Vector allowedKeys = new Vector();

	private Engine core = null;
	private Vector queue = new Vector();
	private Vector heldKeys = new Vector();
	// Keys pressed by pressKey, released together when the pointer is lifted.
	private Vector pressedKeys = new Vector();

	public GameAction(Engine core) {
		this.core = core;
		instance = this;
	}

	public static GameAction getInstance() {
		return instance;
	}

	/* Until a screen registers its keys, every key stays live */
	public static boolean isAllowedKey(int keyCode) {
		// contains compares by equals, so a new Integer with the same code matches.
		return allowedKeys.isEmpty() || allowedKeys.contains(new Integer(keyCode));
	}

	public final void registerKey(int keyCode) {
		final Integer code = new Integer(keyCode);
		if (!allowedKeys.contains(code)) {
			allowedKeys.addElement(code);
		}
	}

	/* Drops the keys that the last screen registered, before the next screen registers its own */
	public final void unregisterKeys() {
		allowedKeys.removeAllElements();
	}

	public final synchronized void keyPressed(int keyCode) {
		final KeyEvent key = new KeyEvent(keyCode, gameActionOf(keyCode));
		// A key pressed twice without a release is held twice.
		heldKeys.addElement(key);
		queue.addElement(new EventMessage("simple.input.GameAction", "keyPressed", "", key));
	}

	public final synchronized void keyReleased(int keyCode) {
		KeyEvent key = null;
		// Walking backwards keeps indexes valid while removing. Every held entry with the code
		// goes, and key ends as the earliest one.
		for (int i = heldKeys.size() - 1; i >= 0; i--) {
			if (((KeyEvent) heldKeys.elementAt(i)).keyCode == keyCode) {
				key = (KeyEvent) heldKeys.elementAt(i);
				heldKeys.removeElementAt(i);
			}
		}
		if (key == null) {
			// A release with no matching press is still queued, with a fresh KeyEvent.
			key = new KeyEvent(keyCode, gameActionOf(keyCode));
		}
		queue.addElement(new EventMessage("simple.input.GameAction", "keyReleased", "", key));
	}

	/* Presses a key for the user, as a touch control does; it stays down until released */
	public final synchronized void pressKey(int keyCode) {
		keyPressed(keyCode);
		pressedKeys.addElement(new Integer(keyCode));
	}

	public final synchronized void releaseKey(int keyCode) {
		final Integer code = new Integer(keyCode);
		// Only keys pressed through pressKey are released here; a physical key is left alone.
		if (pressedKeys.contains(code)) {
			pressedKeys.removeElement(code);
			keyReleased(keyCode);
		}
	}

	/* Releases every key that pressKey holds down */
	public final synchronized void releaseKeys() {
		while (pressedKeys.size() > 0) {
			// Each releaseKey removes element 0, so the loop ends.
			releaseKey(((Integer) pressedKeys.elementAt(0)).intValue());
		}
	}

	/* True while a key with this code or this game action is held down */
	public final synchronized boolean isKeyDown(int key) {
		for (int i = 0; i < heldKeys.size(); i++) {
			final KeyEvent held = (KeyEvent) heldKeys.elementAt(i);
			// Key codes and game actions are compared against the same int, so a key code equal to
			// a game action's value also matches.
			if ((held.keyCode == key) || (held.gameAction == key)) {
				return true;
			}
		}
		return false;
	}

	public final void dispatchEvents() {
		while (true) {
			EventMessage event;
			// The lock is held only while taking one event. Handlers run outside it, so they can
			// queue more events, which this same call dispatches.
			synchronized (this) {
				if (queue.size() == 0) {
					return;
				}
				event = (EventMessage) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			core.dispatchEvent(event);
		}
	}

	private int gameActionOf(int keyCode) {
		try {
			// getGameAction throws for a key code that is not valid.
			return core.getScreen().getCanvas().getGameAction(keyCode);
		} catch (Exception e) {
			// Keys with no game action, such as the soft keys.
			return 0;
		}
	}
}
