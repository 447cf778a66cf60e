/*
 * Keeps a grid of tile numbers and draws every non-empty cell from the tile sheet. A scaled copy
 * is used once setScale has built one. Tile size and tiles per sheet row are recomputed from the
 * scaled sizes at each paint.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import app.screen.Image;
import app.screen.Painter;

/**
 * A grid of tiles cut from one image. Tiles are numbered from 1, row by row through the image;
 * a cell holding 0 is empty. The layer can be drawn scaled (per mille).
 */
public final class TileLayer {

	private Image image;
	private Image drawn;
	/**
	 * Indexed [row][column].
	 */
	private int[][] cells;
	private int tileWidth;
	private int tileHeight;
	private int scaleX = 1000;
	private int scaleY = 1000;

	public TileLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
		this.image = image;
		this.drawn = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		cells = new int[rows][columns];
	}

	/**
	 * The rectangle must lie inside the grid, or the array access throws.
	 */
	public final void fillCells(int column, int row, int numColumns, int numRows, int tile) {
		for (int r = row; r < row + numRows; r++) {
			for (int c = column; c < column + numColumns; c++) {
				cells[r][c] = tile;
			}
		}
	}

	public final void setScale(int scaleX, int scaleY) {
		if ((scaleX == this.scaleX) && (scaleY == this.scaleY)) {
			return;
		}
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		drawn = image.scaled(scaleX, scaleY);
	}

	/* Draws the whole layer with its top left corner at (x, y) */
	public final void paint(Painter painter, int x, int y) {
		if (!drawn.isLoaded()) {
			return;
		}
		final Graphics g = painter.getGraphics();
		final int w = tileWidth * scaleX / 1000;
		final int h = tileHeight * scaleY / 1000;
		// The max guards keep a zero tile width from dividing by zero and give at least one tile
		// per row.
		final int perRow = Math.max(1, drawn.getWidth() / Math.max(1, w));
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				final int tile = cells[r][c] - 1;
				if (tile < 0) {
					continue;
				}
				// Tile width 16 at scale 500 gives w 8. On a 64 px wide sheet perRow is 8, so cell
				// value 10 (tile 9) is cut from (8, 8).
				g.drawRegion(drawn.getNativeImage(), (tile % perRow) * w, (tile / perRow) * h, w, h,
						Sprite.TRANS_NONE, x + c * w, y + r * h, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
