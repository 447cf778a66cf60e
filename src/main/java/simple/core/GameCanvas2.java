/*
 * Runs the MIDlet life cycle. startApp builds the Engine and the first screen once, then starts
 * one loop thread; pauseApp and startApp map to onHide and onShow. Each loop pass updates the
 * Engine and the game under lock, counts a tick and asks for a repaint. paintScreen takes the same
 * lock, so a paint never sees a half-done update. Orientation 1 paints offscreen, then draws the
 * picture rotated.
 */
package simple.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import simple.event.EventMessage;
import app.screen.Painter;
import app.screen.Screen;

/**
 * The MIDlet base: builds the Engine, shows its canvas and runs the game loop. Each frame the
 * Engine dispatches the queued key and pointer events to handleEvent, then the game updates and
 * the canvas is repainted. The application supplies the screens through the abstract methods.
 */
public abstract class GameCanvas2 extends MIDlet implements Runnable {

	/**
	 * The last constructed instance, for code that holds no reference to the MIDlet.
	 */
	private static GameCanvas2 instance = null;
	// One tick per update of the game loop.
	private static long time = 0;
	// Frames are about 33 ms apart.
	private static final int FRAME_MILLIS = 33;

	private Engine engine = null;
	private Thread thread = null;
	private volatile boolean running = false;
	// Set by pauseApp, until startApp resumes the MIDlet.
	private boolean paused = false;
	/**
	 * Written by the loop thread, read by the game through getFrameTime.
	 */
	private long frameTime = 0;
	// Updates, paints and events are never run at the same time.
	protected final Object lock = new Object();
	// Orientation 1 is painted here and drawn onto the canvas rotated.
	private Image rotated = null;

	public GameCanvas2() {
		instance = this;
	}

	public static GameCanvas2 getInstance() {
		return instance;
	}

	public final Engine getEngine() {
		return engine;
	}

	public final Screen getScreen() {
		return engine.getScreen();
	}

	public static long getTime() {
		return time;
	}

	/* Milliseconds that the last frame took */
	public final long getFrameTime() {
		return frameTime;
	}

	public final void refresh() {
		engine.getScreen().refresh();
	}

	protected void startApp() {
		if (engine == null) {
			engine = new Engine(this);
			// start runs once only, right after the Engine exists.
			start();
		}
		if (paused && engine.getScreen().getCanvas().isShown()) {
			// The canvas is still on show: showing it again would pass it a hide after the show.
			onShow();
		} else {
			engine.getScreen().start();
		}
		paused = false;
		// The loop thread is started only once; a resumed MIDlet keeps using it.
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/* Pauses the current screen, as a hide of the canvas does */
	protected void pauseApp() {
		if (!paused) {
			paused = true;
			onHide();
		}
	}

	protected void destroyApp(boolean unconditional) {
		// The loop ends after the frame in progress; the thread reference is kept.
		running = false;
	}

	/* Ends the MIDlet */
	public final void stop() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			final long now = System.currentTimeMillis();
			// On the first pass frameTime is about 0.
			frameTime = now - last;
			last = now;
			synchronized (lock) {
				engine.update();
				update(frameTime);
				time++;
			}
			// The repaint request is made outside the lock, so a paint on another thread can take
			// the lock.
			engine.getScreen().refresh();
			final long spent = System.currentTimeMillis() - now;
			// Sleeps for the rest of the 33 ms. Spending 20 ms sleeps 13; spending 40 ms does not
			// sleep, and the next frameTime is at least 40.
			if (spent < FRAME_MILLIS) {
				Engine.sleep(FRAME_MILLIS - spent);
			}
		}
	}

	/* Called from the canvas' paint */
	public final void paintScreen(Screen screen) {
		synchronized (lock) {
			final Graphics g = screen.getDrawGraphics();
			final Painter painter = screen.getPainter();
			final int w = screen.getScreenWidth();
			final int h = screen.getScreenHeight();
			if (screen.getOrientation() != 1) {
				painter.setGraphics(g, w, h);
				paint(painter);
				return;
			}
			// The offscreen image is kept between paints and rebuilt only when the screen size
			// changes.
			if ((rotated == null) || (rotated.getWidth() != w) || (rotated.getHeight() != h)) {
				rotated = Image.createImage(w, h);
			}
			painter.setGraphics(rotated.getGraphics(), w, h);
			paint(painter);
			// Turned a quarter clockwise, the reverse of the turn that Pointers gives touches.
			g.setClip(0, 0, h, w);
			g.drawRegion(rotated, 0, 0, w, h, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/* Creates the first screen; called once the Engine is built */
	protected abstract void start();

	protected abstract void update(long elapsed);

	protected abstract void paint(Painter painter);

	/* Key, pointer and canvas events, dispatched by the Engine */
	public abstract void handleEvent(EventMessage event);

	public abstract void onShow();

	public abstract void onHide();
}
