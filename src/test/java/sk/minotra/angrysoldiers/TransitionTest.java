/*
 * Drives the static Transition through a fade-in and then a fade-out, reading its state and timer
 * after each update: the fade-in expects state 1 with the timer at 4, 8 … 36, the fade-out state 2
 * with the timer falling from 36 to 4, and each ends in state 0.
 */
package sk.minotra.angrysoldiers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* The fades the menus open and close by: each runs ten updates, and a fade-out ends in one call. */
public class TransitionTest {

	/**
	 * Counted by the listener lambda, which cannot assign to a local; JUnit makes a new instance
	 * per test, so it starts at 0.
	 */
	private int finished;

	@Test
	public void fadesRunTenUpdatesAndAFadeOutEndsInOneCall() {
		final Listener listener = () -> finished++;
		Transition.startFadeIn(listener);
		for (int update = 1; update < 10; update++) {
			Transition.update();
			assertEquals(1, Transition.state);
			assertEquals(4 * update, Transition.timer);
		}
		Transition.update();
		assertEquals(0, Transition.state);
		// Ending a fade-in must not call the listener.
		assertEquals(0, finished);

		Transition.startFadeOut(listener);
		for (int update = 1; update < 10; update++) {
			Transition.update();
			assertEquals(2, Transition.state);
			assertEquals(40 - 4 * update, Transition.timer);
		}
		Transition.update();
		assertEquals(0, Transition.state);
		assertEquals(1, finished);
		Transition.update();
		assertEquals(1, finished);
	}
}
