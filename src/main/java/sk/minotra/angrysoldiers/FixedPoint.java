/*
 * Static helpers for 16.16 arithmetic on ints. Products and quotients are worked in long, so the
 * intermediate values do not overflow.
 */
package sk.minotra.angrysoldiers;

/**
 * 16.16 fixed point: 65536 is 1.0.
 */
public final class FixedPoint {

	public static int toFixed(int n) {
		// Only -32768 to 32767 fit.
		return n << 16;
	}

	public static int toInt(long f) {
		// Floors toward minus infinity: -1.5 (-98304) gives -2.
		return (int) (f >> 16);
	}

	public static int mul(int a, int b) {
		// 1.5 * 2.0 is 98304 * 131072 >> 16 = 196608, which is 3.0.
		return (int) (((long) a * b) >> 16);
	}

	/* A division by 0 gives the largest value of the dividend's sign */
	public static int div(int a, int b) {
		if (b == 0) {
			return a < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		}
		// Truncates toward zero: 3.0 / 2.0 is (196608 << 16) / 131072 = 98304, which is 1.5.
		return (int) (((long) a << 16) / b);
	}

	/* Square root of a 16.16 value, 0 for 0 and below */
	public static int sqrt(int f) {
		if (f <= 0) {
			return 0;
		}
		// Shifting up by 16 makes the integer root come out in 16.16: 4.0 (262144) becomes 2^34,
		// whose root 2^17 is 2.0.
		long value = (long) f << 16;
		long root = 0;
		long bit = 1L << 62;
		// Digit-by-digit root: bit starts at the largest power of four not above value.
		while (bit > value) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (value >= root + bit) {
				value -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}
}
