package simple.core;

import simple.display.Display2;
import simple.event.EventMessage;
import simple.input.GameAction;
import simple.input.Pointers;
import simple.platform.Platform;
import app.screen.Screen;

import java.util.Hashtable;

public final class Engine {

	private GameCanvas2 application = null;

    private static Hashtable properties	  = new Hashtable();

	private GameAction keyboard = null;
	private Pointers pointers = null;
	private Display2 display = null;
	private Screen screen = null;

	/*
	 * Constructor 
	 */
	public Engine( GameCanvas2 app ) {
		this.application = app;

		// GameAction and Pointers are built before Screen, and Pointers registers itself as the
		// singleton here.
		this.keyboard = new GameAction( this );
		this.pointers = new Pointers( this );
		this.display = new Display2( this );
		new Platform();
		// Screen comes last because its constructor reads settings and builds the canvas.
		this.screen = new Screen( this );
	}

	/*
	 * Update all subsystems 
	 */
	final void update() {
		// Key events are dispatched before pointer events on each update.
		keyboard.dispatchEvents();
		pointers.dispatchEvents();
	}

	/*
	 * Get engine property by key; every lookup yields 0
	 */
	public static long getSetting( String str ) {
		if ( properties.containsKey( str ) == true ) {
			properties.get( str );
			return 0;
		}

		return 0;
	}

	/*
	 * Get screen wrapper
	 */
	public final Screen getScreen() {
		return screen;
	}

	public final GameAction getKeyboard() {
		return keyboard;
	}

	/*
	 * Get display 
	 */
	public final Display2 getDisplay() {
		return this.display;
	}

	public final void dispatchEvent( EventMessage event ) {
		// Every event, from pointers or from the canvas, is passed to the application's
		// handleEvent.
		this.application.handleEvent( event );
	}

	/**
	 * Simple static method to get current time in millis.
	 *
	 * @return Returns time since the epoch in millis
	 */
	public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

	public static void sleep( long millis ) {
		try {
			// An interrupt ends the sleep early; it is printed and not rethrown.
			Thread.sleep( millis );
		} catch( InterruptedException e ) {
			e.printStackTrace();
		}
	}
}
