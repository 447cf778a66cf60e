/*
 * Prints tagged trace lines to standard output, filtered by one global level that any code may
 * change.
 */
package simple.debug;

/**
 * Trace output. A message is printed when its level is at most the current level; the default
 * level 0 prints nothing.
 */
public final class Log {

	public static int level = 0;

	public static void begin(int lvl, String tag, String msg) {
		print(lvl, tag, "> " + msg);
	}

	public static void end(int lvl, String tag, String msg) {
		print(lvl, tag, "< " + msg);
	}

	public static void info(int lvl, String tag, String msg) {
		print(lvl, tag, msg);
	}

	private static void print(int lvl, String tag, String msg) {
		// With level 2, info(1, "Net", "up") prints "[Net] up" and info(3, ...) prints nothing.
		if (lvl <= level) {
			System.out.println("[" + tag + "] " + msg);
		}
	}
}
