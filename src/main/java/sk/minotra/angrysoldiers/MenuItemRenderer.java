/*
 * One callback that draws a single menu item and is told whether that item is selected.
 */
package sk.minotra.angrysoldiers;

import app.screen.Painter;
import simple.screen.MenuItem;

/**
 * Draws the items of a Menu.
 */
public interface MenuItemRenderer {

	void drawMenuItem(Painter painter, MenuItem item, boolean selected);
}
