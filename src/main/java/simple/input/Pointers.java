package simple.input;

import java.util.Hashtable;
import java.util.Vector;
import simple.core.Engine;
import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.event.EventMessage;

public final class Pointers {

	public static boolean enabled = false;
	private PointerEvent pointerEvent;
	private Hashtable	activePointers;
	private Vector		queue;
	private Engine		core = null;

	/* Singleton instance */
	private static Pointers instance = null;

	/**
	 * Constructor - registers the new object as the singleton instance
	 */
	public Pointers( Engine core ) {
		Log.begin( 2, "SIMPLE", "Pointers.Pointers()" );

		this.core = core;

		/* Create temporary pointer event to keep state between frames */
		pointerEvent = new PointerEvent();
		// Set before the tables are made; getInstance returns the most recently constructed
		// object.
		instance = this;
		activePointers = new Hashtable();
		queue = new Vector();

		Log.end( 2, "SIMPLE", "Pointers.Pointers()" );
	}

	/**
	 * Get Pointers singleton instance
	 */
	public static Pointers getInstance() {
		Log.info( 2, "SIMPLE", "Pointers.getSingleton()" );
		return instance;
	}

	/**
	 * Handle external pressPointer event to translate it to internal input events
	 */
	public final void pressPointer( int id, int x, int y, int pressure, int area ) {
		// The id, pressure and area arguments are not used; the log and the event always show 0.
		Log.begin( 2, "SIMPLE", "Pointers.pressPointer(" + new Integer( 0 ).toString()
										+ ", " + new Integer( x ).toString()
										+ ", " + new Integer( y ).toString()
										+ ", " + new Integer( 0 ).toString()
										+ ", " + new Integer( 0 ).toString() + ")" );

		// From the first press on, SimpleCanvas filters keys and dispatchEvents starts draining
		// the queue.
		enabled = true;

		PointerEvent event = null;

		/* Create temporary pointer event to keep state between frames */
		Long tmpId = new Long( 0 );
		// Only key 0 is used, so at most one pointer is active.
		event = (PointerEvent) this.activePointers.get( tmpId );

		if ( event == null ) {
			event = new PointerEvent();
			this.activePointers.put( tmpId, event );
		}

		// special rotation of pointer
		if ( GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 1 )
		{
			// Rotates into screen coordinates: (x, y) becomes (y, screenHeight - x). On a 240x320
			// canvas in orientation 1 the screen height is 240, so a touch at (40, 100) becomes
			// (100, 200).
			int temp = x;
			x = y;
			y = GameCanvas2.getInstance().getEngine().getScreen().getScreenHeight() - ( temp );
		}

		/* Fill event */
		event.id = 0;
		event.x = x;
		event.y = y;
		event.pressure = 0;
		event.area = 0;
		// Type 2 is dispatched as pressPointer. The queue gets a copy, so refilling this shared
		// event on a later press leaves queued entries unchanged.
		event.type = 2;

		/* Add copy of event to queue */
		this.queue.addElement( new PointerEvent( event ) );

		Log.end( 2, "SIMPLE", "Pointers.pressPointer()" );
	}

	/**
	 * Handle external releasePointer event to translate it to internal input events
	 */
	public final void releasePointer( int id, int x, int y, int pressure, int area ) {
		Log.begin( 2, "SIMPLE", "Pointers.releasePointer(" + new Integer( 0 ).toString()
							+ ", " + new Integer( x ).toString()
							+ ", " + new Integer( y ).toString()
							+ ", " + new Integer( 0 ).toString()
							+ ", " + new Integer( 0 ).toString() + ")" );

		PointerEvent event = null;
		/* Get temporary pointer event to keep state between frames */
		Long tmpId = new Long( 0 );
		event = (PointerEvent) this.activePointers.get( tmpId );

		if ( event != null ) {
			// The active entry is dropped on release, so the next press starts from a new event.
			this.activePointers.remove( tmpId );
		}

		// special rotation of pointer
		if ( GameCanvas2.getInstance().getEngine().getScreen().getOrientation() == 1 )
		{
			int temp = x;
			x = y;
			y = GameCanvas2.getInstance().getEngine().getScreen().getScreenHeight() - ( temp );
		}

		/* Fill event */
		this.pointerEvent.id = 0;
		this.pointerEvent.x = x;
		this.pointerEvent.y = y;
		this.pointerEvent.pressure = 0;
		this.pointerEvent.area = 0;
		// Type 3 is dispatched as releasePointer.
		this.pointerEvent.type = 3;

		/* Add copy of event to queue */
		this.queue.addElement( new PointerEvent( this.pointerEvent ) );

		Log.end( 2, "SIMPLE", "Pointers.releasePointer()" );
	}

	/**
	 * Flush queue of PointerEvents to dispatch them to window system
	 */
	public final void dispatchEvents() {
		// Before any press, queued events stay queued.
		if ( enabled == false ) return;

		EventMessage event = null;
		PointerEvent	eventContent = null;

		/* Iterate over all events in queue */
		while ( this.queue.size() > 0 ) {
			event = null;
			// Events are taken from the front, so they are dispatched in arrival order; events
			// queued during dispatch are handled in this same call.
			eventContent = (PointerEvent) this.queue.elementAt( 0 );
			/* Fill event target properties */
			switch ( eventContent.type ) {
				case 1:
					event = new EventMessage( "simple.input.Pointers", "movePointer", "", eventContent );
					break;
				case 2:
					event = new EventMessage( "simple.input.Pointers", "pressPointer", "", eventContent );
					break;
				case 3:
					event = new EventMessage( "simple.input.Pointers", "releasePointer", "", eventContent );
					break;
				case 4:
					event = new EventMessage( "simple.input.Pointers", "dragPointer", "", eventContent );
					break;
			}

			/* Dispatch event to windowing system */
			this.core.dispatchEvent( event );

			// Removed only after dispatch, so the handler still sees the event at the head of the
			// queue.
			this.queue.removeElementAt( 0 );
		}
	}
}
