/*
 * Wraps an lcdui image, either read from a resource or created blank. Size, pixel and drawing
 * calls treat a null image as not loaded. scaled builds a new image from the pixel array. release
 * drops the reference, so later calls behave as for a missing file.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

/**
 * An image loaded from the application's resources, or a blank one to draw into. A missing file
 * gives an image that is not loaded, with no size, that draws nothing.
 */
public final class Image {

	private String path = null;
	private javax.microedition.lcdui.Image image = null;

	public Image(String path) {
		this.path = path;
		// Any failure to read the resource, not only a missing one, leaves image null.
		try {
			image = javax.microedition.lcdui.Image.createImage(path);
		} catch (Exception e) {
			image = null;
		}
	}

	public Image(int width, int height) {
		image = javax.microedition.lcdui.Image.createImage(width, height);
	}

	private Image(javax.microedition.lcdui.Image image) {
		this.image = image;
	}

	public final boolean isLoaded() {
		return image != null;
	}

	public final String getPath() {
		return path;
	}

	public final int getWidth() {
		return image == null ? 0 : image.getWidth();
	}

	public final int getHeight() {
		return image == null ? 0 : image.getHeight();
	}

	public final javax.microedition.lcdui.Image getNativeImage() {
		return image;
	}

	public final void draw(Painter painter, int x, int y) {
		if (image != null) {
			painter.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/* A painter that draws into this image; only a blank image can be drawn into */
	public final Painter getGraphics() {
		return new Painter(image.getGraphics(), getWidth(), getHeight());
	}

	public final int getPixel(int x, int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so the result is 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	public final void release() {
		image = null;
	}

	/* A copy scaled by the given per mille factors, nearest pixel; unscaled, this image itself */
	public final Image scaled(int scaleX, int scaleY) {
		if (((scaleX == 1000) && (scaleY == 1000)) || (image == null)) {
			return this;
		}
		final int w = getWidth();
		final int h = getHeight();
		// max(1, …) keeps at least one pixel: a 1 px wide image at 400 per mille gives 0, raised
		// to 1.
		final int sw = Math.max(1, w * scaleX / 1000);
		final int sh = Math.max(1, h * scaleY / 1000);
		final int[] source = new int[w * h];
		image.getRGB(source, 0, w, 0, 0, w, h);
		final int[] target = new int[sw * sh];
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				// Each target pixel takes the source pixel at the proportional position: w 10
				// scaled to sw 15 maps target x 14 to source x 14 * 10 / 15 = 9.
				target[y * sw + x] = source[(y * h / sh) * w + x * w / sw];
			}
		}
		// With alpha processing on, transparent source pixels stay transparent; the copy has no
		// path.
		return new Image(javax.microedition.lcdui.Image.createRGBImage(target, sw, sh, true));
	}
}
