// Stand-in for the outside fixed-point physics library that the game uses. The simulation is
// handed to JBox2D; this file is the callback for reported contacts.
package physics.fixed.dynamics;

/** Hears of contacts that match a trigger. Called after the step, never during it. */
public interface ContactListener {

	/** data is the Contact. */
	void onContact(ContactTrigger trigger, Object data);
}
