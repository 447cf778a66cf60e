/*
 * Mutable pair of a raw key code and its game action, built by GameAction.
 */
package simple.input;

public final class KeyEvent {

	public int keyCode;
	/* MIDP game action of the key, 0 for none */
	public int gameAction;

	public KeyEvent(int keyCode, int gameAction) {
		this.keyCode = keyCode;
		this.gameAction = gameAction;
	}
}
