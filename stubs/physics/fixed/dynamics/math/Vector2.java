// Stand-in for the outside fixed-point physics library that the game uses. The real work is
// handed to JBox2D; this file is the fixed-point vector the game passes around.
package physics.fixed.dynamics.math;

/** A 2D vector whose x and y are 16.16 fixed-point numbers. */
public class Vector2 {

	public int x;
	public int y;

	public Vector2() {
	}

	/** Takes x and y already in 16.16. */
	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Vector2(Vector2 v) {
		x = v.x;
		y = v.y;
	}

	/** Makes a vector from whole numbers. */
	public static Vector2 of(int x, int y) {
		return new Vector2(x << 16, y << 16);
	}

	public int getIntX() {
		return x >> 16;
	}

	public int getIntY() {
		return y >> 16;
	}

	/** Length in 16.16. */
	public int length() {
		double len = Math.sqrt((double) x * x + (double) y * y);
		return len >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len;
	}

	/**
	 * Squared length in 16.16, as a long: at shot speeds the square does not fit an int.
	 */
	public long lengthSquared() {
		return (((long) x * x) >> 16) + (((long) y * y) >> 16);
	}

	public void sub(Vector2 v) {
		x -= v.x;
		y -= v.y;
	}

	/**
	 * Multiplies by a whole number of tenths: scale(16) makes the vector 1.6 times as long.
	 * The game uses this on velocities (split shots 16, 13, 11; speed-up 30; blast 20).
	 */
	public void scale(int tenths) {
		x = (int) ((long) x * tenths / 10);
		y = (int) ((long) y * tenths / 10);
	}

	/** Multiplies by a 16.16 factor: scale(65536L) leaves the vector as it is. */
	public void scale(long factor) {
		x = (int) (((long) x * factor) >> 16);
		y = (int) (((long) y * factor) >> 16);
	}
}
