// Stand-in for the outside fixed-point physics library that the game uses. The real work is
// handed to JBox2D; this file only holds the fixed-point helpers the game calls.
package physics.fixed.dynamics.math;

/**
 * Helpers for 16.16 fixed-point numbers. Angles are radians times 2^24, so a full turn is
 * about 105414357.
 */
public final class FixedMath {

	private static final double ANGLE_ONE = 16777216.0;

	private FixedMath() {
	}

	/** Whole part of a 16.16 value (rounds toward minus infinity). */
	public static int toInt(long value) {
		return (int) (value >> 16);
	}

	/** Turns a whole number into 16.16. */
	public static int toFixed(int value) {
		return value << 16;
	}

	/** Turns an angle in radians times 2^24 into whole degrees, rounded. */
	public static int angleToDegrees(long angle) {
		return (int) Math.round(angle / ANGLE_ONE * 180.0 / Math.PI);
	}
}
