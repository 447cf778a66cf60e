// Stand-in for the outside fixed-point physics library that the game uses. The simulation is
// handed to JBox2D; this file is a fixed ground line (a JBox2D edge).
package physics.fixed.dynamics;

import physics.fixed.dynamics.math.Vector2;

/** A fixed line, such as the ground. */
public class StaticLine {

	private Shape shape = new Shape(new Vector2[] { new Vector2(), new Vector2() });
	private Body body;

	public StaticLine() {
	}

	/**
	 * Sets the ends, 16.16 world units. The last number is accepted and not used (the game
	 * passes 1).
	 */
	public void set(Vector2 from, Vector2 to, short kind) {
		shape = new Shape(new Vector2[] { from, to });
		body = null;
	}

	/** The line's material. Changes also apply after the line is in a world. */
	public Shape getShape() {
		return shape;
	}

	/** The fixed body that contacts with the line report. */
	Body getBody() {
		if (body == null) {
			body = new Body(Vector2.of(0, 0), shape, false);
		}
		return body;
	}
}
