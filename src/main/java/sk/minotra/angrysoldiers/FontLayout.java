/*
 * Data only: each character table is paired with a width table of the same length. BitmapFont
 * matches position i of one with position i of the other, so adding a character means adding its
 * width at the same place. A character must not occur twice, as lookups find only its first place.
 */
package sk.minotra.angrysoldiers;

/**
 * Character and width tables of the bitmap fonts that ScreenMenu2 builds. Each glyph sheet holds
 * its glyphs in one row, in the order of the character table: glyph i starts at the sum of the
 * widths before it, so a sheet is as wide as the sum of its widths.
 *
 * The widths are placeholders that match the placeholder glyph sheets:
 * /fnt.png (text) has 71 glyphs, 8 px wide except the two spaces (4 px), and is 560 x 12 px;
 * /mnu_nums.png (menu digits) and /fnt_nums.png (game digits) have 10 glyphs of 10 px and are
 * 100 x 16 px each.
 */
final class FontLayout {

	/**
	 * Every character that the texts draw: spaces (plain and no-break), punctuation, digits,
	 * capitals and the accented capitals, sharp s and quotes of the translations. Lower-case
	 * letters occur only in icon codes such as "#u", which are not drawn as text.
	 */
	static final String textChars = " \u00A0!#'()*,-.:;?|"
			+ "0123456789"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "\u00A9\u00BF\u00C1\u00C2\u00C4\u00C7\u00C9\u00CA\u00CD\u00D3\u00D4\u00D6\u00DA\u00DB\u00DC\u00DF\u0130\u015E\u2018\u2019";

	/**
	 * 71 entries (2 + 13 + 10 + 26 + 20) summing to 8 + 69 * 8 = 560. 'A' is entry 25 and starts
	 * at 8 + 23 * 8 = 192.
	 */
	static final byte[] textWidths = {
			// space, no-break space
			4, 4,
			// ! # ' ( ) * , - . : ; ? |
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			// 0 to 9
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			// A to Z
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			// accented capitals, sharp s, quotes
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };

	/**
	 * The digits of both number fonts.
	 */
	static final String numberChars = "0123456789";

	/**
	 * Digit 7 starts at 7 * 10 = 70 in either number sheet.
	 */
	static final byte[] menuNumberWidths = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };

	static final byte[] numberWidths = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 10 };
}
