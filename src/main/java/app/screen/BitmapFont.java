/*
 * Measures and draws text from a glyph sheet. The constructor turns the width table into start
 * offsets. Measuring and drawing both look each character up in the character table and step right
 * by its width plus the spacing. The width and offset tables share the character table's
 * positions, so the three must stay in step.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a one-row glyph sheet: the glyphs stand side by side in the order of the
 * character table, each as wide as its entry in the width table. The spacing is added after each
 * glyph. Characters that the table lacks take no room and draw nothing.
 */
public final class BitmapFont {

	private Image sheet;
	private String chars;
	private byte[] widths;
	/**
	 * Prefix sums of the widths give each glyph's x in the sheet: widths {4, 8, 8} give offsets
	 * {0, 4, 12}.
	 */
	private int[] offsets;
	private int spacing;

	public BitmapFont(Image sheet, String chars, byte[] widths, int spacing) {
		this.sheet = sheet;
		this.chars = chars;
		this.widths = widths;
		this.spacing = spacing;
		offsets = new int[widths.length];
		for (int i = 1; i < widths.length; i++) {
			offsets[i] = offsets[i - 1] + widths[i - 1];
		}
	}

	private int charWidth(char c) {
		final int i = chars.indexOf(c);
		// indexOf finds the first match, so a character listed twice always uses its first width.
		return i < 0 ? 0 : widths[i] + spacing;
	}

	public final int stringWidth(String s) {
		// Spacing is counted after every glyph, the last included: "AB" with widths 8 and spacing
		// 1 measures 18.
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			width += charWidth(s.charAt(i));
		}
		return width;
	}

	public final int charsWidth(char[] text, int offset, int length) {
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += charWidth(text[i]);
		}
		return width;
	}

	public final int height() {
		return sheet.getHeight();
	}

	/* y is the top of the row */
	public final void drawString(Painter painter, int x, int y, String s) {
		// An unloaded sheet draws nothing, though stringWidth still reports the full width.
		if (!sheet.isLoaded()) {
			return;
		}
		final Graphics g = painter.getGraphics();
		for (int i = 0; i < s.length(); i++) {
			final int c = chars.indexOf(s.charAt(i));
			if (c < 0) {
				continue;
			}
			// A zero-width glyph draws no region, but x still moves on by the spacing.
			if (widths[c] > 0) {
				g.drawRegion(sheet.getNativeImage(), offsets[c], 0, widths[c], sheet.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += widths[c] + spacing;
		}
	}
}
