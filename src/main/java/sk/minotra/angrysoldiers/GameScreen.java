/*
 * Contract between the application and its screens. The loop calls update and paint each frame and
 * forwards input to the current screen as key events or pointer coordinates.
 */
package sk.minotra.angrysoldiers;

import app.screen.Painter;
import simple.input.KeyEvent;

/**
 * A screen that the application drives: it is updated and painted each frame and receives the
 * key, pointer and canvas events while it is the current screen.
 */
public interface GameScreen {

	void update(long elapsed);

	void paint(Painter painter);

	void keyPressed(KeyEvent keyEvent);

	void keyReleased(KeyEvent keyEvent);

	void pointerPressed(int x, int y);

	void pointerReleased(int x, int y);

	/* Registers the keys that stay live once touch input is in use */
	void registerKeys();

	void onPause();

	void onResume();

	void sizeChanged();
}
