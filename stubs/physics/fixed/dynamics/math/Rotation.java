// Stand-in for the outside fixed-point physics library that the game uses. The real work is
// handed to JBox2D; this file only rotates fixed-point vectors for the game.
package physics.fixed.dynamics.math;

/** A rotation by a fixed angle. Angles are radians times 2^24. */
public final class Rotation {

	private final double cos;
	private final double sin;

	private Rotation(double radians) {
		cos = Math.cos(radians);
		sin = Math.sin(radians);
	}

	/** Makes a rotation from an angle in radians times 2^24 (a full turn is 105414357). */
	public static Rotation fromAngle(int angle) {
		return new Rotation(angle / 16777216.0);
	}

	/**
	 * Returns a new vector: v turned by this angle. With y pointing down, a positive angle turns
	 * clockwise on screen. The argument is not changed.
	 */
	public Vector2 rotate(Vector2 v) {
		double x = v.x * cos - v.y * sin;
		double y = v.x * sin + v.y * cos;
		return new Vector2((int) Math.round(x), (int) Math.round(y));
	}
}
