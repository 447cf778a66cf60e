// Stand-in for the outside fixed-point physics library that the game uses. The simulation is
// handed to JBox2D; this file chooses which contacts are reported.
package physics.fixed.dynamics;

/** Asks the world to report contacts of one body, with any body or with one other body. */
public class ContactTrigger {

	private final Body body;
	private final Body other;

	private ContactTrigger(Body body, Body other) {
		this.body = body;
		this.other = other;
	}

	/**
	 * Reports contacts of body with other, or with any body if other is null. The five numbers
	 * are accepted and not used (the game passes 4, 1, 1, 1, 1).
	 */
	public static ContactTrigger create(Body body, Body other, int a, int b, int c, int d, int e) {
		return new ContactTrigger(body, other);
	}

	boolean matches(Body first, Body second) {
		return first == body && (other == null || second == other);
	}
}
