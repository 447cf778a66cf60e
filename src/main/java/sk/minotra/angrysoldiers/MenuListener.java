/*
 * One callback that receives the index of the menu item that was activated.
 */
package sk.minotra.angrysoldiers;

/**
 * Told by Menu when an item is activated.
 */
public interface MenuListener {

	void onMenuAction(int index);
}
