/*
 * Wraps an lcdui Graphics together with the size of its target and passes drawing calls straight
 * through. setGraphics must run before drawing, as the Screen constructor leaves the Graphics
 * null. The clip stack holds at most eight entries and is cleared by each setGraphics, so saves
 * and restores pair up within one paint.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

/**
 * Draws on the screen, or on an Image, through an lcdui Graphics. Clips can be saved and
 * restored; the saved clips are dropped at the start of each paint.
 */
public final class Painter {

	private static final int MAX_SAVED_CLIPS = 8;

	private Screen screen = null;
	private Graphics g = null;
	private int width;
	private int height;
	/**
	 * Fixed slots reused by saveClip; savedCount is the number in use.
	 */
	private int[][] savedClips = new int[MAX_SAVED_CLIPS][4];
	private int savedCount = 0;

	public Painter(Screen screen) {
		this.screen = screen;
	}

	Painter(Graphics g, int width, int height) {
		setGraphics(g, width, height);
	}

	/* Sets the target of the drawing, with the whole target as the clip */
	public final void setGraphics(Graphics g, int width, int height) {
		this.g = g;
		this.width = width;
		this.height = height;
		// Clips saved during the previous paint are forgotten here.
		savedCount = 0;
		g.setClip(0, 0, width, height);
	}

	public final Graphics getGraphics() {
		return g;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void setColor(int rgb) {
		g.setColor(rgb);
	}

	public final void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	public final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		g.drawArc(x, y, w, h, startAngle, arcAngle);
	}

	/* A convex polygon, filled as a fan of triangles from its first point */
	public final void fillPolygon(int[] xs, int[] ys) {
		// n points give n - 2 triangles fanned from point 0; fewer than three points draw nothing.
		for (int i = 2; i < xs.length; i++) {
			g.fillTriangle(xs[0], ys[0], xs[i - 1], ys[i - 1], xs[i], ys[i]);
		}
	}

	public final void drawPolygon(int[] xs, int[] ys) {
		for (int i = 0; i < xs.length; i++) {
			// j wraps to 0 on the last point, so the outline is closed.
			final int j = (i + 1) % xs.length;
			g.drawLine(xs[i], ys[i], xs[j], ys[j]);
		}
	}

	public final void setClip(int x, int y, int w, int h) {
		// Only setClip checks for a missing Graphics; the other calls need one set.
		if (g != null) {
			g.setClip(x, y, w, h);
		}
	}

	public final void clipRect(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public final void saveClip() {
		if (savedCount == MAX_SAVED_CLIPS) {
			// The oldest clip gives way.
			System.arraycopy(savedClips, 1, savedClips, 0, MAX_SAVED_CLIPS - 1);
			// After the copy, the last two slots refer to the same array; a fresh array stops the
			// next save from also overwriting the clip below it.
			savedClips[MAX_SAVED_CLIPS - 1] = new int[4];
			savedCount--;
		}
		final int[] clip = savedClips[savedCount++];
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
	}

	public final void restoreClip() {
		if (savedCount == 0) {
			// With no saved clip, restore falls back to the whole target.
			g.setClip(0, 0, width, height);
			return;
		}
		final int[] clip = savedClips[--savedCount];
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
}
