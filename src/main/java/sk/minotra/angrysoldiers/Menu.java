/*
 * Keeps an ordered list of MenuItems with a selected index and the previously selected index, and
 * changes the selection from keys and taps. Drawing is handed to a MenuItemRenderer and activation
 * to a MenuListener. After each key move, scrollCounter restarts and counts paint calls up to
 * maxScroll, and keys are ignored until it gets there, which lets renderers animate from
 * lastIndex. Flag bit 0x4 enables sideways moves and 0x10 enables up and down moves. getInstance
 * hands out one shared Menu.
 */
package sk.minotra.angrysoldiers;

import java.util.Vector;
import simple.core.GameCanvas2;
import simple.debug.Log;
import simple.input.GameAction;
import simple.input.KeyEvent;
import simple.screen.MenuItem;
import app.screen.Painter;

public final class Menu
{
  int selectedIndex;
  /**
   * lastIndex holds the selection from before the latest move, so a renderer can animate the
   * scroll from it.
   */
  int lastIndex;
  int itemCount;
  private Vector items;
  /**
   * Static, so every Menu shares it. A scroll lasts this many paint calls.
   */
  public static int maxScroll = 10;
  public int scrollCounter;
  private MenuListener selectListener = null;
  private MenuItemRenderer itemRenderer = null;
  private static Menu instance = null;
  /**
   * The default 16 sets only bit 0x10, so only up and down navigation is on.
   */
  private int flags = 16;
  public int step = 1;
  private int sideStep = 1;
  public boolean selectable = true;
  public boolean instantScroll = false;

  public static Menu getInstance() {
    if (instance == null) {
      instance = new Menu();
    }
    return instance;
  }

  public Menu()
  {
    reset();
  }

  public final void setSelectListener(MenuListener listener) {
    this.selectListener = listener;
  }

  public final void setItemRenderer(MenuItemRenderer renderer) {
    this.itemRenderer = renderer;
  }

  public final MenuItem getItem(int index)
  {
    // There is no range check, and Vector.elementAt throws for an index outside 0..size-1.
    return (MenuItem)this.items.elementAt(index);
  }

  /**
   * The index is stored as given, with no range check and no change to lastIndex.
   */
  public final void setSelectedIndex(int index) {
    this.selectedIndex = index;
  }

  public final void setFlags(int flags) {
    this.flags = flags;
  }

  public final void reset()
  {
    this.flags = 16;
    this.items = new Vector();
    // The chained assignment zeroes all three counters. scrollCounter, the listener and the
    // renderer are left as they were.
    this.itemCount = (this.lastIndex = this.selectedIndex = 0);
    this.step = 1;
    this.sideStep = 1;
    this.selectable = true;
    this.instantScroll = false;
  }

  public final void addItem(MenuItem item) {
    // Items are only appended and reset makes a new list, so item.index always equals the item's
    // position in the vector.
    item.index = this.itemCount;
    this.items.addElement(item);
    this.itemCount += 1;
  }

  public final void paint(Painter painter)
  {
    int i = this.items.size();

    // Each paint advances the scroll animation by one, so a move animates for maxScroll frames, 10
    // by default.
    if (this.scrollCounter < maxScroll) {
      this.scrollCounter += 1;
    }
    for (int j = 0; j < i; j++) {
      MenuItem item = (MenuItem)this.items.elementAt(j);
      // A renderer must be set before paint is called. Every item is drawn, and only the one at
      // selectedIndex gets selected set to true.
      this.itemRenderer.drawMenuItem(painter, item, j == this.selectedIndex);
    }

    if (this.selectable)
      Resources.drawLeftButton(painter, 0);
  }

  public final void handleKey(KeyEvent keyEvent)
  {
    // keys are ignored until the scroll animation has finished
    if (this.scrollCounter < maxScroll) return;

    // Selection is the left soft key, game action 8 or the 5 key, and is accepted only while
    // selectable is set.
    if ((this.selectable) && ((keyEvent.keyCode == GameAction.KEY_SOFT_LEFT) || (keyEvent.gameAction == 8)  || (keyEvent.keyCode == 53)))
    {
      // The listener receives the current index. Without a listener, the selection key is still
      // consumed.
      if (this.selectListener != null) {
        this.selectListener.onMenuAction(this.selectedIndex); return;
      }
      return;
    }if ((this.flags & 0x4) != 0) {
      // Game action 2 or the 4 key moves back by sideStep.
      if ( ( (keyEvent.gameAction == 2) || ( keyEvent.keyCode == 52 ) ) ) {
	// The old index is saved and the animation restarted before the move, so the renderer scrolls
	// from the old item.
	this.lastIndex = this.selectedIndex;
	this.scrollCounter = 0;
	this.selectedIndex -= this.sideStep;

	// Adding itemCount once wraps the index, which is enough while sideStep is at most itemCount:
	// with 6 items, 0 minus 1 gives 5.
	if (this.selectedIndex < 0) this.selectedIndex += this.itemCount;
	return;
      }

      // Game action 5 or the 6 key moves forward by sideStep.
      if( ( keyEvent.gameAction == 5 ) || ( keyEvent.keyCode == 54 ) ) {
	this.lastIndex = this.selectedIndex;
	this.scrollCounter = 0;
	this.selectedIndex += this.sideStep;

	// With 6 items, 5 plus 1 gives 6, which wraps to 0.
	if (this.selectedIndex >= this.itemCount) this.selectedIndex -= this.itemCount;
	return;
      }
    }

    if ( ( this.flags & 0x10 ) != 0 ) {
      if ( ( keyEvent.gameAction == 1 ) || ( keyEvent.keyCode == 50 ) ) {
	selectPrevItem();
        return;
      }

      if ((keyEvent.gameAction == 6) || (keyEvent.keyCode == 56)) {
	selectNextItem();
        return;
      }

    }

    // Reached only when no branch above consumed the key.
    System.out.println("MenuSystem.keyPressed: " + this.selectedIndex);
  }

  public final int getSelectedItem() {
    return this.selectedIndex;
  }

  public final void selectPrevItem()
  {
	Log.begin( 100, "MenuSystem", "selectPrevItem()");
	this.lastIndex = this.selectedIndex;
	this.scrollCounter = 0;

	// With instantScroll the scroll animation is skipped, so the next key is not blocked.
	if (this.instantScroll)
	  this.scrollCounter = maxScroll;
	this.selectedIndex -= this.step;

	// With 6 items and step 1, index 0 moves to -1 and wraps to 5.
	if (this.selectedIndex < 0) this.selectedIndex += this.itemCount;

	// Repaints at once so the new selection shows without waiting for the next frame.
	GameCanvas2.getInstance().refresh();

	Log.end(100, "MenuSystem", "selectPrevItem()");
  }

  public final void selectNextItem()
  {
	Log.begin(100, "MenuSystem", "selectNextItem()");

	this.lastIndex = this.selectedIndex;
	this.scrollCounter = 0;

        if (this.instantScroll)
          this.scrollCounter = maxScroll;
        this.selectedIndex += this.step;

        // With 6 items, 5 plus step 1 wraps to 0.
        if (this.selectedIndex >= this.itemCount)
          this.selectedIndex -= this.itemCount;

	GameCanvas2.getInstance().refresh();

        Log.end(100, "MenuSystem", "selectNextItem()");
  }

  public final void pointerPressed(int x, int y)
  {
    // A tap on an item's place in the layout selects that item and activates it; a tap on no
    // item is ignored.
    for (int i = 0; i < this.itemCount; i++) {
      // Taps ignore flags, selectable and scrollCounter. scrollCounter is not reset, so a tap
      // starts no scroll animation.
      if (getItem(i).contains(x, y)) {
        this.lastIndex = this.selectedIndex;
        this.selectedIndex = i;
        if (this.selectListener != null) {
          this.selectListener.onMenuAction(i);
        }
        GameCanvas2.getInstance().refresh();
        return;
      }
    }
  }
}
