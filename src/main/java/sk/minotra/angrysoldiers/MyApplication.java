/*
 * Game canvas that keeps the current screen in static fields, loads the profile and opens the
 * splash screen at start, then forwards each frame's update and paint, and every input, resize,
 * show and hide event, to whichever screen is current. Screens switch by assigning currentScreen;
 * the next update notices the change and moves key registration to the new screen. While loading
 * or busy is set, paint draws a progress bar instead of the screen.
 */
package sk.minotra.angrysoldiers;

import app.screen.Painter;
import simple.core.GameCanvas2;
import simple.event.EventMessage;
import simple.input.KeyEvent;
import simple.input.PointerEvent;

/**
 * The MIDlet. It starts on the splash screen and hands the frames and events to the current
 * screen; the screens switch among themselves through the fields here.
 */
public final class MyApplication extends GameCanvas2 {

	public static GameScreen currentScreen = null;
	public static GameScreen previousScreen = null;
	public static ScreenMenu menuScreen = null;
	public static GameScreen2 gameScreen = null;
	// A screen is loading its resources; loadingStep counts its steps, up to 8.
	public static boolean loading = false;
	public static int loadingStep = 0;
	// The game screen is rebuilding its level and can't be painted.
	public static boolean busy = false;
	// Set by the first touch.
	public static boolean touchMode = false;

	// The screen whose keys are registered.
	private GameScreen keysScreen = null;

	public static MyApplication getInstance() {
		return (MyApplication) GameCanvas2.getInstance();
	}

	protected void start() {
		Profile.load();
		currentScreen = new SplashScreen();
	}

	protected void update(long elapsed) {
		// Screens are compared by reference; the first update also registers keys, since
		// keysScreen starts null.
		if (currentScreen != keysScreen) {
			keysScreen = currentScreen;
			// All keys are cleared before the new screen registers its own, so the previous
			// screen's keys do not stay active.
			getEngine().getKeyboard().unregisterKeys();
			currentScreen.registerKeys();
		}
		currentScreen.update(elapsed);
	}

	protected void paint(Painter painter) {
		if (loading || busy) {
			paintLoading(painter);
			return;
		}
		currentScreen.paint(painter);
	}

	private void paintLoading(Painter painter) {
		final int w = painter.getWidth();
		final int h = painter.getHeight();
		painter.setColor(1117185);
		painter.fillRect(0, 0, w, h);
		final String text = ScreenMenu2.getText(0);
		ScreenMenu2.drawString(painter, (w - ScreenMenu2.stringWidth(text)) / 2, h / 2 - ScreenMenu2.fontHeight(), text);
		painter.setColor(0xFFFFFF);
		// The bar reaches half the width at step 8: with w 240 and loadingStep 4 it is 120 * 4 / 8
		// = 60 pixels wide, starting a quarter of the way in.
		painter.fillRect(w / 4, h / 2 + 4, w / 2 * loadingStep / 8, 4);
	}

	public void handleEvent(EventMessage event) {
		synchronized (lock) {
			// The screen is read once, so every branch calls the screen that was current when the
			// event arrived, even if its handler switches screens.
			final GameScreen screen = currentScreen;
			if ("keyPressed".equals(event.name)) {
				screen.keyPressed((KeyEvent) event.data);
			} else if ("keyReleased".equals(event.name)) {
				screen.keyReleased((KeyEvent) event.data);
			} else if ("pressPointer".equals(event.name)) {
				touchMode = true;
				screen.pointerPressed(((PointerEvent) event.data).x, ((PointerEvent) event.data).y);
			} else if ("releasePointer".equals(event.name)) {
				screen.pointerReleased(((PointerEvent) event.data).x, ((PointerEvent) event.data).y);
				// Keys that a touch control pressed are let go with the pointer.
				getEngine().getKeyboard().releaseKeys();
			} else if ("sizeChanged".equals(event.name)) {
				// Recalculates only after the resolution values have been computed once, which
				// leaves screenW nonzero.
				if (Resources.screenW > 0) {
					Resources.calculateResolutionVars();
				}
				screen.sizeChanged();
			}
		}
	}

	public void onShow() {
		synchronized (lock) {
			currentScreen.onResume();
		}
	}

	public void onHide() {
		synchronized (lock) {
			currentScreen.onPause();
		}
	}
}
