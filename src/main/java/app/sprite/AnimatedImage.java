/*
 * Cuts one frame out of a sheet and draws it through drawRegion. The transform comes from the flip
 * flags, and the offset is the anchor scaled like the image. Frame sizes come from the drawn
 * image: the sheet itself, or a scaled copy rebuilt by setScale. Position, frame and anchor are
 * only stored until draw or paintAt uses them.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import app.screen.Image;
import app.screen.Painter;

/**
 * A sheet of equal frames, numbered row by row. It is drawn at its position less its anchor,
 * optionally mirrored, flipped and scaled (per mille). Frame numbers wrap round the frame count.
 */
public final class AnimatedImage {

	private Image image;
	/**
	 * The image actually drawn: image when unscaled, otherwise its scaled copy.
	 */
	private Image drawn;
	private int columns;
	private int rows;
	private int frame = 0;
	private int x = 0;
	private int y = 0;
	private int anchorX = 0;
	private int anchorY = 0;
	private boolean flipX = false;
	private boolean flipY = false;
	private int scaleX = 1000;
	private int scaleY = 1000;

	public AnimatedImage(Image image, int columns, int rows) {
		this.image = image;
		this.drawn = image;
		this.columns = columns;
		this.rows = rows;
	}

	public final Image getImage() {
		return image;
	}

	public final int getFrameWidth() {
		return drawn.getWidth() / columns;
	}

	public final int getFrameHeight() {
		return drawn.getHeight() / rows;
	}

	public final void setFrame(int frame) {
		final int count = columns * rows;
		// The double modulo keeps negative numbers in range: with 4 frames, setFrame(-1) gives
		// ((-1 % 4) + 4) % 4 = 3.
		this.frame = ((frame % count) + count) % count;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public final void setFlipX(boolean flip) {
		flipX = flip;
	}

	public final void setFlipY(boolean flip) {
		flipY = flip;
	}

	public final void setScale(int scaleX, int scaleY) {
		if ((scaleX == this.scaleX) && (scaleY == this.scaleY)) {
			return;
		}
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// The copy is built only when the scale changes, since scaled copies the whole sheet.
		drawn = image.scaled(scaleX, scaleY);
	}

	public final void draw(Painter painter) {
		paintAt(painter, x, y);
	}

	/* Draws the frame with its anchor at (x, y), leaving the position as it is */
	public final void paintAt(Painter painter, int x, int y) {
		if (!drawn.isLoaded()) {
			return;
		}
		final int w = getFrameWidth();
		final int h = getFrameHeight();
		int transform = Sprite.TRANS_NONE;
		if (flipX && flipY) {
			transform = Sprite.TRANS_ROT180;
		} else if (flipX) {
			transform = Sprite.TRANS_MIRROR;
		} else if (flipY) {
			// Mirroring and then turning by half a turn flips vertically; both flips together are
			// a plain half turn.
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		// Frame 5 of a 4-column sheet is column 1, row 1. An anchor of 20 at scale 500 moves the
		// frame 10 px left.
		painter.getGraphics().drawRegion(drawn.getNativeImage(), (frame % columns) * w, (frame / columns) * h, w, h,
				transform, x - anchorX * scaleX / 1000, y - anchorY * scaleY / 1000, Graphics.TOP | Graphics.LEFT);
	}

	public final void release() {
		image.release();
		// The scaled copy is dropped too, and the unloaded image makes later paints draw nothing.
		drawn = image;
	}
}
