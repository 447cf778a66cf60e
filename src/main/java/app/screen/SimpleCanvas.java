/*
 * A GameCanvas that passes platform callbacks to the engine. Paint goes to GameCanvas2.paintScreen
 * with the owning Screen, and key presses and releases go to GameAction. Pointer presses and
 * releases go to Pointers as pointer 0, size changes go out as an engine event, and show and hide
 * go to the application. The Graphics from the latest paint call is kept and returned by
 * getGraphics from then on.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import simple.core.GameCanvas2;
import simple.event.EventMessage;
import simple.input.GameAction;
import simple.input.Pointers;

public final class SimpleCanvas extends GameCanvas {

	private Graphics canvasGraphics = null;
	private Screen screen = null;

	SimpleCanvas(Screen screen, boolean fullscreen) {
		super(fullscreen);
		this.screen = screen;
	}

	/* Once paint() has been called, its graphics are used instead of the off-screen buffer */
	public final Graphics getGraphics() {
		if (canvasGraphics == null) return super.getGraphics();
		else return canvasGraphics;
	}

	public final void paint(Graphics graphics) {
		// The graphics are stored before delegating, so anything drawn through
		// Screen.getDrawGraphics during paintScreen uses this paint call's graphics.
		canvasGraphics = graphics;
		GameCanvas2.getInstance().paintScreen(screen);
	}

	protected final void keyPressed(int keyCode) {
		// Once a pointer press has set Pointers.enabled, key codes rejected by
		// GameAction.isAllowedKey are dropped. Before that, every key passes.
		if ( ( Pointers.enabled ) && ( ! GameAction.isAllowedKey( keyCode ) ) ) {
			return;
		}

		GameAction.getInstance().keyPressed(keyCode);
	}

	protected final void keyRepeated(int keyCode) {}

	protected final void keyReleased(int keyCode) {
		if ( ( Pointers.enabled ) && ( ! GameAction.isAllowedKey( keyCode ) ) ) {
			return;
		}

		GameAction.getInstance().keyReleased(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		// Raw coordinates are passed on, and Pointers swaps them itself when the orientation is 1.
		Pointers.getInstance().pressPointer( 0, x, y, 0, 0 );
	}

	protected final void pointerReleased(int x, int y) {
		Pointers.getInstance().releasePointer( 0, x, y, 0, 0 );
	}

	protected final void sizeChanged(int width, int height) {
		// The event carries no payload, so receivers must read the new size from the canvas.
		final EventMessage event = new EventMessage( "SimpleCanvas", "sizeChanged", "", null );

		GameCanvas2.getInstance().getEngine().dispatchEvent( event );
	}

	protected final void showNotify() {
		GameCanvas2.getInstance().onShow();
	}

	protected final void hideNotify() {
		GameCanvas2.getInstance().onHide();
	}

}
