/*
 * One no-argument callback; the implementer decides what happens once a fade-out has finished.
 */
package sk.minotra.angrysoldiers;

/**
 * Told by Transition when a fade-out has finished.
 */
public interface Listener {

	void onTransitionFinished();
}
