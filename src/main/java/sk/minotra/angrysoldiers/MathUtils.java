/*
 * Static integer helpers that scale a value into a range or into rounded steps, plus one shared
 * random source.
 */
package sk.minotra.angrysoldiers;

import java.util.Random;

public final class MathUtils {

	private static Random random = new Random();

	/* value out of max, as a part of range: 0 at 0 and range at max */
	public static int interpolate(int value, int max, int range) {
		return value * range / max;
	}

	/* value out of max, in n steps, rounded to the nearest step */
	public static int fraction(int value, int max, int n) {
		// Adding max before dividing by 2 * max rounds half up: value 5, max 10, n 3 gives (30 +
		// 10) / 20 = 2.
		return (value * n * 2 + max) / (max * 2);
	}

	/* 0 to n - 1 */
	public static int random(int n) {
		return random.nextInt(n);
	}
}
