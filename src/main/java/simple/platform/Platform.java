/*
 * Holds no state and does nothing when constructed.
 */
package simple.platform;

/**
 * The device platform. MIDP needs nothing set up for it.
 */
public final class Platform {

	public Platform() {
	}
}
