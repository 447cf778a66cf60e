/*
 * Mutable layout record: drawing uses y plus offset, while hit tests use the unshifted rectangle.
 */
package simple.screen;

/**
 * One menu item: its caption and its place in the menu's layout. The offset moves it on screen
 * (as when the menu scrolls) without changing its place in the layout.
 */
public final class MenuItem {

	/**
	 * Not set by the constructor, so it stays 0 until assigned; offset likewise starts at 0.
	 */
	public int index;
	public int x;
	public int y;
	public int width;
	public int height;
	public int offset;
	private String caption;

	public MenuItem(String caption, int x, int y, int width, int height) {
		this.caption = caption;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final String getCaption() {
		return caption;
	}

	public final int getDrawX() {
		return x;
	}

	public final int getDrawY() {
		return y + offset;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getBottom() {
		return getDrawY() + height;
	}

	/* Hit test on the item's place in the layout */
	public final boolean contains(int px, int py) {
		// With y 40, height 20 and offset -20, the item draws from 20 to 40, but a press counts
		// from 40 to 59.
		return (px >= x) && (px < x + width) && (py >= y) && (py < y + height);
	}
}
