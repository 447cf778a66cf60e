/*
 * Wraps a SimpleCanvas and a Painter, puts the canvas on the display of the GameCanvas2 instance,
 * and reports a screen size that depends on orientation. Orientation 1 swaps the canvas width and
 * height, and setOrientation resets the painter clip to the new size. refresh asks for a repaint
 * and then gives the painting thread time to run.
 */
package app.screen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import simple.core.Engine;
import simple.core.GameCanvas2;
import simple.debug.Log;

public final class Screen {

	private SimpleCanvas canvas;
	private Painter painter;
	private int orientation;
	private Engine core = null;

	public Screen(Engine core) {
		Log.begin( 2, "SIMPLE", "Screen.Screen()");

		final boolean fullscreen = Engine.getSetting( "FULLSCREEN" ) == 1;

		canvas = new SimpleCanvas( this, fullscreen );
		painter = new Painter(this);
		this.core = core;
		setOrientation( 0 );

		Log.end( 2, "SIMPLE", "Screen.Screen()");
	}

	public final void start() {
		try {
			final GameCanvas2 app = GameCanvas2.getInstance();
			Log.info( 2, "SIMPLE", "simple.core.Application = " + app.toString() );

			// Any exception while getting the display or switching to the canvas is swallowed, so
			// start returns silently either way.
			final Display display = Display.getDisplay(app);
			display.setCurrent(canvas);
			canvas.setFullScreenMode(Engine.getSetting("DISABLE_FULLSCREEN") != 1);
		} catch ( Exception e ) {}
	}

	public final void refresh() {
		canvas.repaint();

		// repaint only queues a paint request, so sleeping 5 ms and yielding lets paint run before
		// the caller continues.
		Engine.sleep( 5 );
		Thread.yield();
	}

	public final void setOrientation(int orientation) {
		Log.info( 2, "Screen", "setOrientation(" + orientation + ")" );

		// An unchanged orientation returns here, so the clip is reset only on a real change.
		if (this.orientation == orientation) {
			return;
		}

		this.orientation = orientation;
		// The clip uses the swapped sizes: in orientation 1 a 240x320 canvas gives a 320x240 clip.
		painter.setClip( 0, 0, getScreenWidth(), getScreenHeight() );
	}

	public final int getOrientation() {
		return orientation;
	}

	/* Orientation 1 swaps the canvas width and height */
	public final int getScreenWidth() {
		if (orientation == 1) {
			return canvas.getHeight();
		}

		return canvas.getWidth();
	}

	public final int getScreenHeight() {
		if (orientation == 1) {
			return canvas.getWidth();
		}

		return canvas.getHeight();
	}

	public final Painter getPainter() {
		return painter;
	}

	public final GameCanvas getCanvas() {
		return canvas;
	}

	public final Graphics getDrawGraphics() {
		return canvas.getGraphics();
	}

}
