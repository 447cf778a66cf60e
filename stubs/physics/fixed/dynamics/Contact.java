// Stand-in for the outside fixed-point physics library that the game uses. The simulation is
// handed to JBox2D; this file carries one reported contact to the game.
package physics.fixed.dynamics;

/** A new contact between two bodies, as handed to the ContactListener. */
public class Contact {

	private final Body bodyA;
	private final Body bodyB;
	private final int impulse;

	Contact(Body bodyA, Body bodyB, int impulse) {
		this.bodyA = bodyA;
		this.bodyB = bodyB;
		this.impulse = impulse;
	}

	/** The body of the trigger that matched. */
	public Body getBodyA() {
		return bodyA;
	}

	/** The other body; for the ground this is the ground line's own body. */
	public Body getBodyB() {
		return bodyB;
	}

	/** Impulse of the hit, 16.16 (see World). */
	public int getImpulse() {
		return impulse;
	}
}
