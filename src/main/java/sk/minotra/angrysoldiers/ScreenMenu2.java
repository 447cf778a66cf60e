/*
 * Holds the menu and help text in six languages, plus the bitmap fonts that measure, wrap and draw
 * it. The static field language picks the string set in getText, helpText and getMessage.
 * helpText, aboutText and getMessage all build their result in the shared Resources.textBuffer, so
 * a later call can overwrite what an earlier one left there. wrapText splits such text into lines
 * that stay under a width limit, measuring with smallFont and narrowing the limit for a few lines
 * after an icon marker. currentFont must be set through setCurrentFont before currentStringWidth
 * or drawCurrentString is used.
 */
package sk.minotra.angrysoldiers;

import app.screen.Painter;
import app.screen.Image;
import app.screen.BitmapFont;
import simple.debug.Log;
import java.util.Vector;

/**
 * Every member is static, so one language setting, one current font and one set of loaded fonts
 * serve all callers.
 */
public final class ScreenMenu2 {

	
	/**
	 * Index of the string set. The blocks below hold English text for 0, German for 1, Spanish for
	 * 2, French for 3, Turkish for 4 and Portuguese for 5. Any other value makes getText return
	 * "NAN" and helpText return an empty string.
	 */
	public static int language = 0;

	
	/**
	 * Default font. stringWidth, drawString, fontHeight and every width check in wrapText go
	 * through it, so wrapText's line widths are measured in the same font that drawString uses.
	 */
	public static BitmapFont smallFont = null;
	public static BitmapFont numberFont = null;
	/**
	 * Null until setCurrentFont runs. currentStringWidth and drawCurrentString dereference it, so
	 * calling either one first throws NullPointerException.
	 */
	public static BitmapFont currentFont = null;
	
	
	static {
		// Runs once, on first use of the class, so the fonts are loaded before any method here can
		// measure or draw. Log.begin and Log.end bracket the loading with the same arguments.
		Log.begin (100, "Texts", "static");
		
		smallFont = new BitmapFont(new Image("/fnt.png"), FontLayout.textChars, FontLayout.textWidths, 0);
		numberFont = new BitmapFont(new Image("/mnu_nums.png"), FontLayout.numberChars, FontLayout.menuNumberWidths, 2);
		new BitmapFont(new Image("/fnt_nums.png"), FontLayout.numberChars, FontLayout.numberWidths, 0);
	
		Log.end (100, "Texts", "static");                      
	}
           
                                                    
	
	/**
	 * Looks up one of three short prompts by id for the current language: id 0 is the loading
	 * text, 6 the sound question and 18 the confirmation question. Each language has its own if
	 * block, and inside it a switch returns as soon as an id matches.
	 */
	public static String getText(final int id) {
			
			
			// An id other than 0, 6 or 18 leaves the switch without returning. It then drops
			// through the remaining language checks, none of which can match, down to the final
			// return. For example, language 0 with id 5 gives "NAN".
			if (language == 0) {
			
				switch(id) {
					 
				case 0:
					return "LOADING...";		    
				case 6:
					return "ENABLE SOUNDS?";
				case 18:
					return "ARE YOU SURE?";
					
				}
			}
			
			// The blocks test 0, 3, 2, 1, 4 and 5 in that order. Each compares language with a
			// different constant, so at most one block can run and the order does not change the
			// result.
			if (language == 3) {
			
				switch(id) {
					 
				case 0:
					return "CHARGEMENT...";		    
				case 6:
					return "ALLUMER LA MUSIQUE?";
				case 18:
					return "ETES-VOUS S\u00DBR?";
					
				}		
			}
	
			
			if (language == 2) {
				
				switch(id) {
					 
				case 0:
					return "CARGANDO...";		    
				case 6:
					return "SONIDOS?";
				case 18:
					return "\u00BFEST\u00c1 SEGURO?";
					
				}
				
			}
				
			
			if (language == 1) {
				
				switch(id) {
					 
				case 0:
					return "LADEN...";		    
				case 6:
					return "MUSIK EINSCHALTEN?";
				case 18:
					return "SIND SIE SICHER?";
					
				}	
					
			}
			
			if (language == 4) {
				
				switch(id) {
					 
				case 0:
					return "Y\u00dcKLEN\u0130YOR...";		    
				case 6:
					return "SESLERI ETKINLE\u015eTIRMEK?";
				case 18:
					return "EM\u0130N M\u0130S\u0130N\u0130Z?";
					
				}		
				
				
			}
			
			
			if (language == 5) {
				
				switch(id) {
					 
				case 0:
					return "A CARREGAR...";		    
				case 6:
					return "LIGAR SONS?";
				case 18:
					return "VOC\u00ca TEM CERTEZA?";
					
				}		
				
				
			}
				
				
			// Shared result for an unknown id or for a language outside 0 to 5. Callers get this
			// string, never null.
			return "NAN";
			
		}
	
	
	/**
	 * Width of s in smallFont, in the same units that wrapText compares against maxWidth.
	 */
	public final static int stringWidth(final String s) {
		return smallFont.stringWidth(s);
	}

	
	/**
	 * Selects the font used by currentStringWidth and drawCurrentString. Because the field is
	 * static, the choice stays in effect for every later call until it is replaced.
	 */
	public static final void setCurrentFont(final BitmapFont font) {
		currentFont = font;
	}
	
	/**
	 * Measures with whatever font was last passed to setCurrentFont, which can differ from the
	 * smallFont that wrapText used to break the lines.
	 */
	public static final int currentStringWidth(final String s) {
		return currentFont.stringWidth(s);
	}
	
	/**
	 * Width of len characters starting at offset, measured in smallFont without building a String.
	 * wrapText calls it at each space and newline to test a candidate line.
	 */
	private static int charsWidth (char[] charArray, int offset, int len) {
		
		return  smallFont.charsWidth(charArray, offset, len);
		
	}
		
	
	/**
	 * Row height of smallFont. wrapText also uses it as the height that one wrapped line takes
	 * when it counts down an icon.
	 */
	public final static int fontHeight() {
		return smallFont.height();
	}

	
	/**
	 * Always draws with smallFont, whatever setCurrentFont was given.
	 */
	public static void drawString(final Painter g, final int x, final int y, final String str) {
		smallFont.drawString(g, x, y, str);
	}

	
	/**
	 * Draws with the font last given to setCurrentFont.
	 */
	public static void drawCurrentString(final Painter g, final int x, final int y, final String str) {
		currentFont.drawString(g, x, y, str);
	}

	
	/**
	 * Splits text into a Vector of String lines whose smallFont width stays under maxWidth. Breaks
	 * happen only at a space or a newline. Each whitespace character triggers a measurement of the
	 * text since the current line start. A space that still fits is remembered; once the text no
	 * longer fits, the line is cut at the last remembered space. Icon markers shrink maxWidth for
	 * the next few lines. The lines are taken straight from the input characters, so marker codes
	 * stay in them.
	 */
	public static final Vector wrapText(final String text, int maxWidth) {

		final char[] charArray = text.toCharArray();
		final Vector lines = new Vector();

		// Kept so that every marker reduces the width from the full value, and so that the full
		// width can be restored once the icon's height is used up.
		final int originalWidth = maxWidth;

		// Index of the last space that still fit, used as the cut point when a later measurement
		// overflows. The value 0 also means no break point yet, so a space at index 0 is never
		// used as one.
		int lastWhiteSpace = 0;
		// Start index of the line being built. Everything before it has already been added to
		// lines.
		int lineBreak = 0;

		// Height still to be covered by the current icon. Each emitted line subtracts one row
		// height, and maxWidth returns to originalWidth once this reaches zero or less.
		int iconHeightLeft = 0;

		// Read once per call, so the countdown uses the same row height for every line.
		final int rowHeight = smallFont.height();

		final int len = charArray.length;

		// One pass over the characters. The index can also jump forward past a marker code, or
		// step back one place so a newline is read again.
		for (int i = 0; i < len; ++i) {
			// icon markers narrow the following lines by the icon's width until its height is used up
			if (charArray[i] == '#') {
				// The letters after '#' are checked against each icon family in turn. Anything
				// else, such as "#u", "#5" or "##", is left as ordinary text. The characters after
				// '#' are read without a bounds check, so the text must not end with '#' or with
				// the beginning of a code.
				if (charArray[i + 1] == 'C' && charArray[i + 2] == 'S'
						|| charArray[i + 1] == 'E' && charArray[i + 2] == 'S'
						|| charArray[i + 1] == 'C' && charArray[i + 2] == 'L'
						|| charArray[i + 1] == 'A' && charArray[i + 2] == 'S') {
					// The width drop is always taken from originalWidth, so a second marker
					// replaces an earlier narrowing instead of adding to it. For example,
					// originalWidth 200 and an icon frame 30 wide give maxWidth 170.
					maxWidth = originalWidth - Resources.shotIcons.getFrameWidth();
					iconHeightLeft = Resources.shotIcons.getFrameHeight();
					// Skips the two code letters. With the loop's ++i, the next character examined
					// is the one after the code, usually the space in "#LA 4", which then serves
					// as a break point.
					i += 2;
					continue;
				} else if (charArray[i + 1] == 'L' && charArray[i + 2] == 'A'
						|| charArray[i + 1] == 'R' && charArray[i + 2] == 'A') {
					// Camera arrow codes use the touch navigation icon sheet and follow the same
					// narrowing rule.
					maxWidth = originalWidth - Resources.touchNaviIcons.getFrameWidth();
					iconHeightLeft = Resources.touchNaviIcons.getFrameHeight();
					i += 2;
					continue;
				} else if (charArray[i + 1] == 'T' && charArray[i + 2] == 'U'
						|| charArray[i + 1] == 'T' && charArray[i + 2] == 'F'
						|| charArray[i + 1] == 'T' && charArray[i + 2] == 'D') {
					// Aim and fire codes use the touch button sheet.
					maxWidth = originalWidth - Resources.touchButtons.getFrameWidth();
					iconHeightLeft = Resources.touchButtons.getFrameHeight();
					i += 2;
					continue;
				} else if (charArray[i + 1] == 'B' && charArray[i + 2] == 'A'
						&& charArray[i + 3] == 'C' && charArray[i + 4] == 'K'
						|| charArray[i + 1] == 'Z' && charArray[i + 2] == 'O'
						&& charArray[i + 3] == 'O' && charArray[i + 4] == 'M'
						|| charArray[i + 1] == 'P' && charArray[i + 2] == 'O'
						&& charArray[i + 3] == 'R' && charArray[i + 4] == 'T') {

					// BACK, ZOOM and PORT use the function icon sheet. The third and fourth
					// letters are read only after the first two match.
					maxWidth = originalWidth - Resources.functionIcons.getFrameWidth();
					iconHeightLeft = Resources.functionIcons.getFrameHeight();
					// Skips four letters instead of two, so the loop resumes just past the longer
					// code.
					i += 4;
					continue;
				}
			}

			// Only whitespace ends a measurement, and every cut lands on a whitespace position. A
			// word wider than maxWidth is therefore never split.
			if (charArray[i] == ' ' || charArray[i] == '\n') {
				// Measures from the line start up to, but not including, this whitespace, with any
				// marker characters counted as text. Because the test is a strict <, a line
				// exactly maxWidth wide counts as too wide.
				if (charsWidth(charArray, lineBreak, i - lineBreak) < maxWidth) {

					// enter
					if (charArray[i] == '\n') {
						// A newline that fits ends the line there, even if more text would fit.
						// The newline itself is left out. Two newlines in a row, as in helpText's
						// "\n\n", give an empty String entry.
						lines.addElement(new String(charArray, lineBreak, i	- lineBreak));
						lineBreak = i + 1;
						// Both indexes move past the newline, so a space before it can no longer
						// be chosen as a cut point.
						lastWhiteSpace = lineBreak;

						// Example: an icon 24 high with rows 10 high counts down 24, 14, 4, -6, so
						// the width returns to full after the third emitted line.
						if (iconHeightLeft > 0) {
							iconHeightLeft -= rowHeight;
							if (iconHeightLeft <= 0) {
								maxWidth = originalWidth;
							}
						}
					} else {
						// The space still fits, so it becomes the cut point if a later word
						// overflows.
						lastWhiteSpace = i;
					}
				} else {
					// The text since lineBreak is too wide, so the line is cut at the last space
					// that fit. With characters 5 wide and maxWidth 45, "AB CD EFGH IJ" overflows
					// at the space before IJ (width 50). "AB CD" is added, and the final block
					// later adds " EFGH IJ".
					if (lastWhiteSpace != 0) {
						lines.addElement(new String(charArray, lineBreak,
								lastWhiteSpace - lineBreak));

						// Stepping back one place makes the loop see this newline again, now
						// measured from the new line start, so the forced break is not lost.
						if (charArray[i] == '\n') {
							i--;
						}

						// The new line starts at the cut space itself, which is why the example's
						// second line begins with a space. The position just past the current
						// whitespace becomes the next fallback cut.
						lineBreak = lastWhiteSpace;
						lastWhiteSpace = i + 1;
					} else {
						// No break point has been recorded yet, so everything up to this
						// whitespace becomes one line even though it is too wide. Both indexes
						// then move past the whitespace.
						lines.addElement(new String(charArray, lineBreak, i	- lineBreak));
						lastWhiteSpace = i + 1;
						lineBreak = i + 1;
					}

					// A line emitted on the overflow path also counts one row against the icon
					// height, just as on the newline path.
					if (iconHeightLeft > 0) {
						iconHeightLeft -= rowHeight;
						if (iconHeightLeft <= 0) {
							maxWidth = originalWidth;
						}
					}
				}
			}
		}

		// last line...
		if (lineBreak < len) {
			// Text after the last break. If it fits, it is added as one line. Otherwise it is
			// split once at lastWhiteSpace, a space there is dropped, an empty head is skipped,
			// and the tail is added without being measured again. Nothing is added when the text ended exactly on a
			// newline break. This final emission does not count against the icon countdown.
			if (charsWidth(charArray, lineBreak, charArray.length - lineBreak) < maxWidth) {
				lines.addElement(new String(charArray, lineBreak, len - lineBreak));
			} else {
				if (lastWhiteSpace > lineBreak) {
					lines.addElement(new String(charArray, lineBreak, lastWhiteSpace	- lineBreak));
				}
				final int tailStart = (lastWhiteSpace < len && charArray[lastWhiteSpace] == ' ') ? lastWhiteSpace + 1 : lastWhiteSpace;
				lines.addElement(new String(charArray, tailStart, len - tailStart));
			}
		}

		// Only a hint to the VM. The returned lines do not depend on it.
		System.gc();

		// Holds Strings only, top line first. An empty text gives an empty Vector, because neither
		// the loop nor the last-line block runs.
		return lines;
	}
		
	
	/**
	 * Builds the full instructions page for the current language and input mode in
	 * Resources.textBuffer. Two passes over the six languages run in sequence. The first writes
	 * the controls for touch or key play; the second appends the shot types, the key-only menu
	 * controls and the menu item list. The touch-mode codes such as #LA, #TF and #BACK, and the
	 * shot codes, are among those wrapText narrows lines for.
	 */
	public static String helpText () {
		
		// Clears the shared buffer first. Without this, text from an earlier helpText, aboutText
		// or getMessage call would come before the help.
		Resources.textBuffer.setLength(0);

		// The language blocks in each pass test different constants, so exactly one runs for a
		// value from 0 to 5. For any other value none runs, and the result is an empty string.
		if (language == 0) {
	
		// MyApplication.touchMode chooses between on-screen button codes and key names. It is read
		// on every call, so a change takes effect the next time the text is built.
		if(MyApplication.touchMode) {
			
			Resources.textBuffer.append("TAP ITEMS TO SELECT. TAP OR DOUBLE TAP SCREEN TO DO DESIRED ACTION (AIM, SET FORCE, SHOOT, ZOOM)\n\n");
			
			Resources.textBuffer.append("PORTRAIT MODE\n");
			// Each touch line starts with a marker that wrapText recognizes, so the rows that
			// follow are narrowed by that icon's width until its height is used up.
			Resources.textBuffer.append("#LA ").append("4 ").append("CAMERA LEFT\n");
			Resources.textBuffer.append("#RA ").append("6 ").append("CAMERA RIGHT\n");
			Resources.textBuffer.append("#TU ").append("2 ").append("AIM UP\n");
			Resources.textBuffer.append("#TD ").append("8 ").append("AIM DOWN\n");
			Resources.textBuffer.append("#TF ").append("5 ").append("SET FORCE AND FIRE, TRIGGER EFFECT OF SPECIAL AMMUNITION\n\n");
			
			Resources.textBuffer.append("LANDSCAPE MODE\n");
			// Same line shape as the portrait entries, written as one literal instead of chained
			// appends. The buffer ends up with the same kind of line either way.
			Resources.textBuffer.append("#LA 2 CAMERA LEFT\n");
			Resources.textBuffer.append("#RA 8 CAMERA RIGHT\n");
			Resources.textBuffer.append("#TU 6 AIM UP\n");
			Resources.textBuffer.append("#TD 4 AIM DOWN\n\n");
			
			// Four-letter codes. wrapText skips all four letters and breaks at the space that
			// follows.
			Resources.textBuffer.append("#BACK RETURN VIEW TO THE TANK\n\n");
			Resources.textBuffer.append("#ZOOM TOGGLE ZOOM\n\n");	
			Resources.textBuffer.append("#PORT TOGGLE LANDSCAPE | PORTRAIT MODE\n\n");
			
			
		}
		else {
			
			// Key-mode lines put '#' before a lowercase letter, a digit, '*' or '#'. wrapText has
			// no icon for these, so they wrap as plain text at full width.
			Resources.textBuffer.append("PORTRAIT MODE\n");
			Resources.textBuffer.append("#u 2 AIM UP\n");
			Resources.textBuffer.append("#d 8 AIM DOWN\n");
			// The embedded newline puts the key name and its action on separate lines, each
			// wrapped as its own segment.
			Resources.textBuffer.append("#5 CENTRAL NAVIGATION KEY\nSET FORCE AND FIRE, TRIGGER EFFECT OF SPECIAL AMMUNITION\n\n");
			Resources.textBuffer.append("#* RETURN VIEW TO THE TANK\n");
			Resources.textBuffer.append("## TOGGLE ZOOM\n\n");	

			Resources.textBuffer.append("LEFT FUNCTIONAL KEY: TOGGLE LANDSCAPE | PORTRAIT MODE, START GAME\n");
			Resources.textBuffer.append("RIGHT FUNCTIONAL KEY: PAUSE GAME, RESTART LEVEL, BACK IN MENU\n\n");
			Resources.textBuffer.append("MOVE CAMERA WITH KEYS 4 | 6 OR NAVIGATION KEYS LEFT | RIGHT.\n\n");
			
			Resources.textBuffer.append("LANDSCAPE MODE\n");
			Resources.textBuffer.append("#r 6 AIM UP\n");
			Resources.textBuffer.append("#l 4 AIM DOWN\n\n");
			
			Resources.textBuffer.append("#5 CENTRAL NAVIGATION KEY\nSET FORCE AND FIRE, TRIGGER EFFECT OF SPECIAL AMMUNITION\n\n");
			Resources.textBuffer.append("MOVE CAMERA WITH KEYS 2 | 8 OR NAVIGATION KEYS UP | DOWN.\n\n");
		

		}
	
		}
		
		
		
	// German controls. In touch mode the BACK, ZOOM and PORT entries come before the landscape
	// block here, while in the English text they follow it.
	if (language == 1) {
			
			if(MyApplication.touchMode) {
				
				Resources.textBuffer.append("TIPPE DIE GEW\u00C4HLTEN ITEMS AN. TIPPE EINFACH, ODER DOPPELT DEN BILDSCHIRM F\u00DCR DIE GEW\u00DCNSCHTE AKTIVIT\u00C4T AN. (ZIELEN, SCHUSSKRAFT EINSTELLUNG, SCHIE\u00DFEN, ZOOM)\n\n");
				
				Resources.textBuffer.append("PORTRAIT MODUS\n");
				Resources.textBuffer.append("#LA ").append("4 ").append("KAMERA LINKS\n");
				Resources.textBuffer.append("#RA ").append("6 ").append("KAMERA RECHTS\n");
				Resources.textBuffer.append("#TU ").append("2 ").append("NACH OBEN ZIELEN\n");
				Resources.textBuffer.append("#TD ").append("8 ").append("NACH UNTEN ZIELEN\n");
				Resources.textBuffer.append("#TF ").append("5 ").append("SCHUSSST\u00C4RKE EINSTELLEN UND SCHIE\u00DFEN, SPEZIALMUNITION AKTIVIEREN\n\n");
				
				Resources.textBuffer.append("#BACK BILD ZUR\u00DCCK ZUM TANK\n");
				Resources.textBuffer.append("#ZOOM ZOOM KNOPFEN\n\n");	
				Resources.textBuffer.append("#PORT DAS BILDSCHIRM REGIME AUF DIE BREITE (LANDSCAPE) | AUF DIE H\u00D6HE (PORTRAIT) UMSCHALTEN\n\n");
				
				Resources.textBuffer.append("LANDSCAPE MODE\n");
				Resources.textBuffer.append("#LA 2 KAMERA LINKS\n");
				Resources.textBuffer.append("#RA 8 KAMERA RECHTS\n");
				Resources.textBuffer.append("#TU 6 NACH OBEN ZIELEN\n");
				Resources.textBuffer.append("#TD 4 NACH UNTEN ZIELEN\n\n");
				
			}
			else {
				
				Resources.textBuffer.append("PORTRAIT MODUS\n");
				Resources.textBuffer.append("#u 2 NACH OBEN ZIELEN\n");
				Resources.textBuffer.append("#d 8 NACH UNTEN ZIELEN\n");
				Resources.textBuffer.append("#5 ZENTRAL NAVIGATIONSTASTE\nSCHUSSST\u00C4RKE EINSTELLEN UND SCHIE\u00DFEN, SPEZIALMUNITION AKTIVIEREN\n\n");
				Resources.textBuffer.append("#* BILD ZUR\u00DCCK ZUM TANK\n");
				Resources.textBuffer.append("## ZOOM KNOPFEN\n\n");

				Resources.textBuffer.append("LINKE FUNKTIONSTASTE: DAS BILDSCHIRM REGIME AUF DIE BREITE (LANDSCAPE) | AUF DIE H\u00D6HE (PORTRAIT) UMSCHALTEN, SPIEL START\n");
				Resources.textBuffer.append("RECHTE FUNKTIONSTASTE: PAUSE IM SPIEL, ZUR\u00DCCK IM MEN\u00DC, LEVEL NEUSTART\n\n");				
				Resources.textBuffer.append("KAMERA DURCH 4 | 6 ODER LINKE | RECHTE NAVIGATIONSTASTE BEWEGEN.\n\n");

				Resources.textBuffer.append("LANDSCAPE MODUS\n");
				Resources.textBuffer.append("#r 6 NACH OBEN ZIELEN\n");
				Resources.textBuffer.append("#l 4 NACH UNTEN ZIELEN\n\n");

				Resources.textBuffer.append("#5 ZENTRAL NAVIGATIONSTASTE\nSCHUSSST\u00C4RKE EINSTELLEN UND SCHIE\u00DFEN, SPEZIALMUNITION AKTIVIEREN\n\n");
				Resources.textBuffer.append("KAMERA DURCH 2 | 8 ODER OBERE | UNTERE NAVIGATIONSTASTE BEWEGEN. \n\n");

			}
			
			
		}	
	
	
	// French controls, with the same layout as the German block.
	if (language == 3) {
		
		if(MyApplication.touchMode) {
		
		
			Resources.textBuffer.append("APPUYEZ SUR LES ICONES POUR LES S\u00C9LECTIONNER. APPUYEZ SUR L'\u00C9CRAN POUR EX\u00C9CUTER UNE ACTION (CHOIX DE LA VIS\u00C9E, LA PUISSANCE ET L\u2019ANGLE ET ACTIVER LE ZOOM)\n\n");
		
			Resources.textBuffer.append("LE MODE PORTRAIT\n");
			Resources.textBuffer.append("#LA ").append("4 ").append("LA CAM\u00C9RA GAUCHE\n");
			Resources.textBuffer.append("#RA ").append("6 ").append("LA CAM\u00C9RA  DROITE\n");
			Resources.textBuffer.append("#TU ").append("2 ").append("VISEZ VERS LE HAUT\n");
			Resources.textBuffer.append("#TD ").append("8 ").append("VISEZ VERS LE BAS\n");
			Resources.textBuffer.append("#TF ").append("5 ").append("VALIDER LA S\u00C9LECTION AU MENU, ACTIVER LES MUNITIONS SP\u00C9CIALES EN JEU\n\n");
			
			Resources.textBuffer.append("#BACK REPOSITIONNER LA CAM\u00C9RA AU CHAR DANS LE JEU\n");
			Resources.textBuffer.append("#ZOOM BOUTON DE ZOOM\n\n");	
			Resources.textBuffer.append("#PORT CHOIX DE MODE PORTRAIT OU PAYSAGE DANS LE JEU\n\n");		
		
			Resources.textBuffer.append("LE MODE PAYSAGE\n");
			Resources.textBuffer.append("#LA 2 LA CAM\u00C9RA GAUCHE\n");
			Resources.textBuffer.append("#RA 8 LA CAM\u00C9RA  DROITE\n");
			Resources.textBuffer.append("#TU 6 VISEZ VERS LE HAUT\n");
			Resources.textBuffer.append("#TD 4 VISEZ VERS LE BAS\n\n");
		
		}
		else{

		Resources.textBuffer.append("LE MODE PORTRAIT\n");
		Resources.textBuffer.append("#u 2 VISEZ VERS LE HAUT\n");
		Resources.textBuffer.append("#d 8 VISEZ VERS LE BAS\n");
		Resources.textBuffer.append("#5 TOUCHE DE NAVIGATION CENTRALE\nVALIDER LA S\u00C9LECTION AU MENU, ACTIVER LES MUNITIONS SP\u00C9CIALES EN JEU\n\n");
		Resources.textBuffer.append("#* REPOSITIONNER LA CAM\u00C9RA AU CHAR DANS LE JEU\n");
		Resources.textBuffer.append("## BOUTON DE ZOOM\n\n");	
			
		Resources.textBuffer.append("TOUCHE DE FONCTION GAUCHE: CHOIX DE MODE PORTRAIT OU PAYSAGE DANS LE JEU, COMMENCER UN JEU\n");
		Resources.textBuffer.append("TOUCHE DE FONCTION DROITE: JEU EN PAUSE; RETOUR AU MENU; RED\u00C9MARRER LE NIVEAU\n\n");				
		Resources.textBuffer.append("MOUVEMENT DE LA CAM\u00C9RA EN TOUCHANT 4 | 6 OU LES TOUCHES DE NAVIGATION GAUCHE | DROITE\n\n");
				
		Resources.textBuffer.append("LE MODE PAYSAGE\n");
		Resources.textBuffer.append("#r 6 VISEZ VERS LE HAUT\n");
		Resources.textBuffer.append("#l 4 VISEZ VERS LE BAS\n\n");
			
		Resources.textBuffer.append("#5 TOUCHE DE NAVIGATION CENTRALE\nVALIDER LA S\u00C9LECTION AU MENU, ACTIVER LES MUNITIONS SP\u00C9CIALES EN JEU\n\n");
		Resources.textBuffer.append("MOUVEMENT DE LA CAM\u00C9RA EN TOUCHANT 2 | 8 OU LES TOUCHES DE NAVIGATION HAUT | BAS\n\n");
		
		}
}
	
	
	if (language == 2) {
		
			if(MyApplication.touchMode) {
				
		
				Resources.textBuffer.append("CON EL TOQUE SELECCIONAS EL \u00CDTEM ELEGIDO. TOQUE O\u00A0EL TOQUE DOBLE DE LA PANTALLA PARA LA ACTIVIDAD EXIGIDA  (APUNTA, CONFIGURA LA FUERZA DEL DISPARO, DISPARA, ACERCAMIENTO | ALEJAMIENTO)\n\n");
		
				Resources.textBuffer.append("PORTRAIT MODE\n");
				Resources.textBuffer.append("#LA ").append("4 ").append("LA C\u00C1MARA A LA IZQUIERDA\n");
				Resources.textBuffer.append("#RA ").append("6 ").append("LA C\u00C1MARA A LA DERECHA\n");
				Resources.textBuffer.append("#TU ").append("2 ").append("APUNTA HACIA ARRIBA\n");
				Resources.textBuffer.append("#TD ").append("8 ").append("APUNTA HACIA ABAJO\n");
				Resources.textBuffer.append("#TF ").append("5 ").append("CONFIGURA LA FUERZA Y EL DISPARO, EJECUTA LA FUNCI\u00D3N DE LA MUNICI\u00D3N ESPECIAL\n\n");
				Resources.textBuffer.append("#BACK VOLVER A\u00A0TENER LA PANOR\u00C1MICA DEL TANQUE\n");
				Resources.textBuffer.append("#ZOOM ALEJAMIENTO | ACERCAMIENTO DE LA PANOR\u00C1MICA\n\n");
				Resources.textBuffer.append("#PORT CAMBIA LA PANTALLA A\u00A0HORIZONTAL  (LANDSCAPE) O\u00A0A VERTICAL  (PORTRAIT)\n\n");		
			
				Resources.textBuffer.append("LANDSCAPE MODE\n");
				Resources.textBuffer.append("#LA 2 LA C\u00C1MARA A LA IZQUIERDA\n");
				Resources.textBuffer.append("#RA 8 LA C\u00C1MARA A LA DERECHA\n");
				Resources.textBuffer.append("#TU 6 APUNTA HACIA ARRIBA\n");
				Resources.textBuffer.append("#TD 4 APUNTA HACIA ABAJO\n\n");
			
			}
			else{

				Resources.textBuffer.append("PORTRAIT MODE\n");
				Resources.textBuffer.append("#u 2 APUNTA HACIA ARRIBA\n");
				Resources.textBuffer.append("#d 8 APUNTA HACIA ABAJO\n");
				Resources.textBuffer.append("#5 TECLA CENTRAL DE NAVEGACI\u00D3N\nCONFIGURA LA FUERZA Y EL DISPARO, EJECUTA LA FUNCI\u00D3N DE LA MUNICI\u00D3N ESPECIAL\n\n");
				Resources.textBuffer.append("#* VOLVER A\u00A0TENER LA PANOR\u00C1MICA DEL TANQUE\n");
				Resources.textBuffer.append("## ALEJAMIENTO | ACERCAMIENTO DE LA PANOR\u00C1MICA\n\n");
			
				Resources.textBuffer.append("TECLA DE FUNCI\u00D3N IZQUIERDA: CAMBIA LA PANTALLA A\u00A0HORIZONTAL  (LANDSCAPE) O\u00A0A VERTICAL  (PORTRAIT), EMPEZAR JUEGO\n");
				Resources.textBuffer.append("TECLA DE FUNCI\u00D3N DERECHA: PAUSA DEL JUEGO, DE NUEVO EN EL MEN\u00DA, REINICIAR EL NIVEL\n\n");				
				Resources.textBuffer.append("MOVIMIENTO DE LA C\u00C1MARA: 4 | 6, TECLA DE NAVEGACI\u00D3N A LA IZQUIERDA | A LA DERECHA\n\n");
			
				Resources.textBuffer.append("LANDSCAPE MODE\n");
				Resources.textBuffer.append("#r 6 APUNTA HACIA ARRIBA\n");
				Resources.textBuffer.append("#l 4 APUNTA HACIA ABAJO\n\n");
			
				Resources.textBuffer.append("#5 TECLA CENTRAL DE NAVEGACI\u00D3N\nCONFIGURA LA FUERZA Y EL DISPARO, EJECUTA LA FUNCI\u00D3N DE LA MUNICI\u00D3N ESPECIAL\n\n");
				Resources.textBuffer.append("MOVIMIENTO DE LA C\u00C1MARA: 2 | 8, TECLA DE NAVEGACI\u00D3N HACIA ARRIBA | HACIA ABAJO\n\n");
		
			}
	
	}	

	// Portuguese controls, with the German block's layout and their own section headings.
	if (language == 5) {
		
			if(MyApplication.touchMode) {
				
		
				Resources.textBuffer.append("TOQUE PARA SELECIONAR OS ITENS DESEJADOS. TOQUE OU TOQUE DUPLO NA TELA PARA A ATIVIDADE DESEJADA (VISE, DEFINA A FOR\u00C7A DO TIRO, ATIRE, AFASTAMENTO | APROXIMA\u00C7AO)\n\n");
		
				Resources.textBuffer.append("MODO LARGURA\n");
				Resources.textBuffer.append("#LA ").append("4 ").append("C\u00C2MERA A ESQUERDA\n");
				Resources.textBuffer.append("#RA ").append("6 ").append("C\u00C2MERA A DIREITA\n");
				Resources.textBuffer.append("#TU ").append("2 ").append("VISE PARA CIMA\n");
				Resources.textBuffer.append("#TD ").append("8 ").append("VISE PARA BAIXO\n");
				Resources.textBuffer.append("#TF ").append("5 ").append("DEFINA A FOR\u00C7A DO TIRO E ATIRE, INICIE A FUN\u00C7AO DE MUNI\u00C7AO ESPECIAL\n\n");
				Resources.textBuffer.append("#BACK VOLTAR A VISTA PARA O TANQUE\n");
				Resources.textBuffer.append("#ZOOM AFASTAR | APROXIMAR A VISTA\n\n");
				Resources.textBuffer.append("#PORT MUDAN\u00C7A DO REGIME DE VISUALIZA\u00C7AO PARA LARGURA (HORIZONTAL) OU ALTURA (VERTICAL)\n\n");		
			
				Resources.textBuffer.append("MODO ALTURA\n");
				Resources.textBuffer.append("#LA 2 C\u00C2MERA A ESQUERDA\n");
				Resources.textBuffer.append("#RA 8 C\u00C2MERA A DIREITA\n");
				Resources.textBuffer.append("#TU 6 VISE PARA CIMA\n");
				Resources.textBuffer.append("#TD 4 VISE PARA BAIXO\n\n");
			
			}
			else{

				Resources.textBuffer.append("MODO LARGURA\n");
				Resources.textBuffer.append("#u 2 VISE PARA CIMA\n");
				Resources.textBuffer.append("#d 8 VISE PARA BAIXO\n");
				Resources.textBuffer.append("#5 TECLA DE NAVEGA\u00C7AO CENTRAL\nDEFINA A FOR\u00C7A DO TIRO E ATIRE, INICIE A FUN\u00C7AO DE MUNI\u00C7AO ESPECIAL\n\n");
				Resources.textBuffer.append("#* VOLTAR A VISTA PARA O TANQUE\n");
				Resources.textBuffer.append("## AFASTAR | APROXIMAR A VISTA\n\n");
			
				Resources.textBuffer.append("TECLA DE FUN\u00C7AO ESQUERDA: MUDAN\u00C7A DO REGIME DE VISUALIZA\u00C7AO PARA LARGURA (HORIZONTAL) OU ALTURA (VERTICAL), COME\u00C7AR DE JOGO\n");
				Resources.textBuffer.append("TECLA DE FUN\u00C7AO DIREITA: PAUSAR O JOGO, VOLTAR AO MENU, REINICIAR O N\u00CDVEL\n\n");				
				Resources.textBuffer.append("MOVER A C\u00C2MERA: 4 | 6, TECLA DE NAVEGA\u00C7AO A ESQUERDA | A DIREITA\n\n");
			
				Resources.textBuffer.append("MODO ALTURA\n");
				Resources.textBuffer.append("#r 6 VISE PARA CIMA\n");
				Resources.textBuffer.append("#l 4 VISE PARA BAIXO\n\n");
			
				Resources.textBuffer.append("#5 TECLA DE NAVEGA\u00C7AO CENTRAL\nDEFINA A FOR\u00C7A DO TIRO E ATIRE, INICIE A FUN\u00C7AO DE MUNI\u00C7AO ESPECIAL\n\n");
				Resources.textBuffer.append("MOVER A C\u00C2MERA: 2 | 8, TECLA DE NAVEGA\u00C7AO EM CIMA | ABAIXO\n\n");
		
			}
	
	}	
	

	// Turkish controls, laid out as in the German block.
	if (language == 4) {
		
			if(MyApplication.touchMode) {
				
				Resources.textBuffer.append("SE\u00C7ILEN \u00D6GEYI SE\u00C7MEK I\u00C7IN DOKUNUN. GEREKEN AKTIVASYON I\u00C7IN EKRANA TEK VEYA \u00C7IFT DOKUNU\u015e (NI\u015eAN AL, ATE\u015e ETME G\u00dcC\u00dcN\u00dc AYARLA, ATI\u015e, YAKINLA\u015eTIRMA | UZAKLA\u015eTIRMA)\n\n");
		
				Resources.textBuffer.append("PORTRAIT MODU\n");
				Resources.textBuffer.append("#LA ").append("4 ").append("KAMERAYLA TU\u015eU\n");
				Resources.textBuffer.append("#RA ").append("6 ").append("KAMERAYLA SAG\n");
				Resources.textBuffer.append("#TU ").append("2 ").append("YUKARI DOGRU NI\u015eAN AL\n");
				Resources.textBuffer.append("#TD ").append("8 ").append("A\u015eAGIYA DOGRU NI\u015eAN AL\n");
				Resources.textBuffer.append("#TF ").append("5 ").append("ATI\u015e VE G\u00dcC\u00dc AYARLA, \u00D6ZEL CEPHANENIN FONKSYONUNU \u00C7ALI\u015eTIR\n\n");
				Resources.textBuffer.append("#BACK TANKI G\u00D6RME G\u00D6R\u00dc\u015e\u00dcM\u00dcNE D\u00D6N\u00dc\u015e\n");
				Resources.textBuffer.append("#ZOOM \u00D6R\u00dcN\u00dcM\u00dc UZAKLA\u015eTIRMA | YAKINLA\u015eTIRMA\n\n");	
				Resources.textBuffer.append("#PORT (LANDSCAPE) YATAY VEYA (PORTRAIT) DIKEY EKRANA GE\u00C7I\u015e\n\n");		
			
				Resources.textBuffer.append("LANDSCAPE MODU\n");
				Resources.textBuffer.append("#LA 2 KAMERAYLA TU\u015eU\n");
				Resources.textBuffer.append("#RA 8 KAMERAYLA SAG\n");
				Resources.textBuffer.append("#TU 6 YUKARI DOGRU NI\u015eAN AL\n");
				Resources.textBuffer.append("#TD 4 A\u015eAGIYA DOGRU NI\u015eAN AL\n\n");
			
			}
			else{

				Resources.textBuffer.append("PORTRAIT MODU\n");
				Resources.textBuffer.append("#u 2 YUKARI DOGRU NI\u015eAN AL\n");
				Resources.textBuffer.append("#d 8 A\u015eAGIYA DOGRU NI\u015eAN AL\n");
				Resources.textBuffer.append("#5 CENTRAL NAVIGASYON TU\u015eU\nATI\u015e VE G\u00dcC\u00dc AYARLA, \u00D6ZEL CEPHANENIN FONKSYONUNU \u00C7ALI\u015eTIR\n\n");
				Resources.textBuffer.append("#* TANKI G\u00D6RME G\u00D6R\u00dc\u015e\u00dcM\u00dcNE D\u00D6N\u00dc\u015e\n");
				Resources.textBuffer.append("## \u00D6R\u00dcN\u00dcM\u00dc UZAKLA\u015eTIRMA | YAKINLA\u015eTIRMA\n\n");

				Resources.textBuffer.append("SOL FONKSYON TU\u015eU: (LANDSCAPE) YATAY VEYA (PORTRAIT) DIKEY EKRANA GE\u00c7I\u015e, OYUNA BA\u015eLAMAK\n");
				Resources.textBuffer.append("SAG FONKSYON TU\u015eU: OYUNU DURAKLAMA, MEN\u00DCDE GERI, SEVIYE YENILEME\n\n");				
				Resources.textBuffer.append("OYUNDA KAMERAYLA: 4 | 6, SOL NAVIGASYON TU\u015eU | SAG DOGRU NAVIGASYON TU\u015eU\n\n");

				Resources.textBuffer.append("LANDSCAPE MODU\n");
				Resources.textBuffer.append("#r 6 YUKARI DOGRU NI\u015eAN AL\n");
				Resources.textBuffer.append("#l 4 A\u015eAGIYA DOGRU NI\u015eAN AL\n\n");

				Resources.textBuffer.append("#5 CENTRAL NAVIGASYON TU\u015eU\nATI\u015e VE G\u00dcC\u00dc AYARLA, \u00D6ZEL CEPHANENIN FONKSYONUNU \u00C7ALI\u015eTIR\n\n");
				Resources.textBuffer.append("OYUNDA KAMERAYLA: 2 | 8, YUKARIYA DOGRU NAVIGASYON TU\u015eU | A\u015eAGIYA DOGRU NAVIGASYON TU\u015eU\n\n");

		}

	}	
	
	
// Second pass: the shot types, then the key-only menu controls, then the menu item list, all
// appended after whatever the first pass wrote.
if (language == 0) {	
		
		// A line holding only "#" and a newline. No icon code follows the '#', so wrapText keeps
		// it as a one-character line without narrowing anything.
		Resources.textBuffer.append("#\n");
		Resources.textBuffer.append("SHOTS TYPES\n\n");
		
		// The codes CS, CL, ES and AS narrow the heading and the first rows of its description by
		// the shot icon's width.
		Resources.textBuffer.append("#CS CLASSIC SHOT\n");
		Resources.textBuffer.append("NO EXTRA FEATURES. STRONGER FIRE - STRONGER IMPACT.\n\n");

		Resources.textBuffer.append("#CL CLUSTER SHOT\n");
		Resources.textBuffer.append("PRESS FIRE IN AIR TO CREATE CLUSTER.\n\n");
		
		Resources.textBuffer.append("#ES EXPLODING SHOT\n");
		Resources.textBuffer.append("PRESS FIRE WHILE IN AIR TO EXPLODE.\n\n");

		Resources.textBuffer.append("#AS ANGLE SHOT\n");
		Resources.textBuffer.append("PRESS FIRE IN AIR TO CHANGE ITS TRAJECTORY.\n\n");
		
		
		// Menu key help is appended only when touch mode is off.
		if(!MyApplication.touchMode) {
			
			Resources.textBuffer.append("MENU\n");
			Resources.textBuffer.append("#5 CENTRAL NAVIGATION KEY\nSELECT IN MENU\n");
			Resources.textBuffer.append("#l 4 MOVE LEFT IN MENU\n");
			Resources.textBuffer.append("#r 6 MOVE RIGHT IN MENU\n");
			Resources.textBuffer.append("#u 2 MOVE UP IN MENU\n");
			Resources.textBuffer.append("#d 8 MOVE DOWN IN MENU\n\n");
		
		}
		
		Resources.textBuffer.append("MENU ITEMS DESCRIPTION\n");
		// Each item's second line begins with a space after the newline. wrapText keeps that
		// space, so the description line starts with it.
		Resources.textBuffer.append("1. PLAY OR CONTINUE GAME\n BEGIN NEW OR CONTINUE PREVIOUSLY PAUSED GAME\n");
		Resources.textBuffer.append("2. INSTRUCTIONS\n AIM OF THE GAME, CONTROLS, DESCRIPTION OF THE MAIN MENU ITEMS\n");
		Resources.textBuffer.append("3. OPTIONS\n SET SOUND AND VIBRATION ON OR OFF\n");
		Resources.textBuffer.append("4. ABOUT\n GAME DEVELOPER, NAME OF THE GAME AND VERSION\n");
		Resources.textBuffer.append("5. QUIT\n EXIT GAME\n\n");
		
}	
	
	
// German second pass. Its menu key line has no embedded newline, so the key name and the action
// share one segment.
if (language == 1) {	
	
		Resources.textBuffer.append("#\n");
		Resources.textBuffer.append("BOMBENTYPE\n\n");
		
		Resources.textBuffer.append("#CS DIE NORMALBOMBE\n");
		Resources.textBuffer.append("KEINE SPEZIELL EIGENSCHAFTEN. JE ST\u00C4RKER DER SCHUSS IST, DESTO GR\u00D6\u00DFER IST DER SCHADEN.\n\n");

		Resources.textBuffer.append("#CL DIE KASSETTENBOMBE\n");
		Resources.textBuffer.append("DR\u00DCCKE AUF SCHIE\u00DFEN W\u00C4HREND DES FLUGS UND DU ZERSCHMETTERST SIE.\n\n");
		
		Resources.textBuffer.append("#ES DIE EXPLOSIONSBOMBE\n");
		Resources.textBuffer.append("DR\u00DCCKE AUF SCHIE\u00DFEN W\u00C4HREND DES FLUGS UND SIE EXPLODIERT.\n\n");

		Resources.textBuffer.append("#AS DIE HALB LEITUNGSBOMBE\n");
		Resources.textBuffer.append("DR\u00DCCKE AUF SCHIE\u00DFEN W\u00C4HREND DES FLUGS UND DU \u00C4NDERST IHRE TRAJEKTORIE.\n\n");
		
		
		if(!MyApplication.touchMode) {
			
			Resources.textBuffer.append("MEN\u00DC\n");
			Resources.textBuffer.append("#5 ZENTRAL NAVIGATIONSTASTE, MEN\u00DC WAHL BEST\u00C4TIGEN\n");
			Resources.textBuffer.append("#l 4 BEWEGUNG NACH LINKS IM MEN\u00DC\n");
			Resources.textBuffer.append("#r 6 BEWEGUNG NACH RECHTS IM MEN\u00DC\n");
			Resources.textBuffer.append("#u 2 BEWEGUNG NACH OBEN IM MEN\u00DC\n");
			Resources.textBuffer.append("#d 8 BEWEGUNG NACH UNTEN IM MEN\u00DC\n\n");
		
		}
		
		Resources.textBuffer.append("MEN\u00DC ITEMS BESCHREIBUNG\n");
		Resources.textBuffer.append("1. SPIELEN, ODER IM SPIEL FORTSETZEN\n EIN NEUES SPIEL BEGINNEN, ODER DAS GESPEICHERTE SPIEL WEITER SPIELEN\n");
		Resources.textBuffer.append("2. INSTRUKTIONEN\n ZIEL DES SPIELS, STEUERUNG, HAUPT MEN\u00DCITEMS BESCHREIBUNG\n");
		Resources.textBuffer.append("3. EINSTELLUNGEN\n TON EIN | AUSSCHALTEN, VIBRATION EIN | AUSSCHALTEN\n");
		Resources.textBuffer.append("4. \u00DCBER DAS SPIEL\n SPIELAUTOR, SPIELTITEL UND SPIELVERSION\n");
		Resources.textBuffer.append("5. ENDE\n APPLIKATION AUSSCHALTEN\n\n");
		
}


// French second pass, with the same order of sections.
if (language == 3) {	
		
		Resources.textBuffer.append("#\n");
		Resources.textBuffer.append("TIR TYPES\n\n");
		
		Resources.textBuffer.append("#CS DE TIR CLASSIQUE\n");
		Resources.textBuffer.append("DE TIR CLASSIQUE. PAS DE FONCTIONS SUPPL\u00C9MENTAIRES. PLUS DE LA FORCE - PLUS D'IMPACT.\n\n");

		Resources.textBuffer.append("#CL DE TIR CLUSTER\n");
		Resources.textBuffer.append("APPUYEZ SUR TIRER DANS L'AIR POUR CR\u00C9ER LE CLUSTER.\n\n");
		
		Resources.textBuffer.append("#ES DU TIR EXPLOSIF\n");
		Resources.textBuffer.append("APPUYEZ SUR TIRER DANS L'AIR POUR EXPLOSER.\n\n");

		Resources.textBuffer.append("#AS DU TIR D'ANGLE\n");
		Resources.textBuffer.append("APPUYEZ SUR TIRER DANS L'AIR POUR CHANGER LA TRAJECTOIRE DU TIR.\n\n");
		
		
		if(!MyApplication.touchMode) {
			
			Resources.textBuffer.append("MENU\n");
			Resources.textBuffer.append("#5 TOUCHE DE NAVIGATION CENTRALE\nVALIDER LA S\u00C9LECTION AU MENU\n");
			Resources.textBuffer.append("#l 4 MOUVEMENT VERS LA GAUCHE DANS LE MENU\n");
			Resources.textBuffer.append("#r 6 MOUVEMENT VERS LA DROITE DANS LE MENU\n");
			Resources.textBuffer.append("#u 2 MOUVEMENT VERS LE HAUT DANS LE MENU\n");
			Resources.textBuffer.append("#d 8 MOUVEMENT VERS LE BAS DANS LE MENU\n\n");
		
		}
		
		Resources.textBuffer.append("DESCRIPTION DES OBJETS DU MENU \n");
		Resources.textBuffer.append("1. JOUER OU CONTINUER LE JEU\n COMMENCER UN NOUVEAU JEU OU CONTINUER LE JEU EN PAUSE\n");
		Resources.textBuffer.append("2. INSTRUCTIONS\n BUT DU JEU, LES CONTR\u00D4LES, LA DESCRIPTION DES \u00C9L\u00C9MENTS DU MENU PRINCIPAL\n");
		Resources.textBuffer.append("3. PARAMETRES\n ACTIVER | D\u00C9SACTIVER LE SON ET LA VIBRATION\n");
		Resources.textBuffer.append("4. A PROPOS\n D\u00C9VELOPPEUR DU JEU, LE NOM DU JEU ET LA VERSION\n");
		Resources.textBuffer.append("5. QUITTER\n SORTIE DE L\u2019APPLICATION\n\n");
		
}
	
	
// Spanish second pass, with the same order of sections.
if (language == 2) {	
		
		Resources.textBuffer.append("#\n");
		Resources.textBuffer.append("TIRO TIPOS\n\n");
		
		Resources.textBuffer.append("#CS DE TIRO CL\u00C1SICO\n");
		Resources.textBuffer.append("DE TIRO CL\u00C1SICO. NO HAY CARACTER\u00CDSTICAS ADICIONALES. M\u00C1S FUERTE FUEGO - FUERTE IMPACTO.\n\n");

		Resources.textBuffer.append("#CL DE TIRO CL\u00DASTER\n");
		Resources.textBuffer.append("PULSE FUEGO EN EL AIRE PARA CREAR CL\u00DASTER.\n\n");
		
		Resources.textBuffer.append("#ES LA EXPLOSI\u00D3N TIRO\n");
		Resources.textBuffer.append("PULSE FUEGO, MIENTRAS EN EL AIRE A PUNTO DE ESTALLAR.\n\n");

		Resources.textBuffer.append("#AS DE \u00C1NGULO DE DISPARO\n");
		Resources.textBuffer.append("PULSE FUEGO EN AIRE PARA CAMBIAR SU TRAYECTORIA.\n\n");
		
		
		if(!MyApplication.touchMode) {
			
			Resources.textBuffer.append("MEN\u00DA\n");
			Resources.textBuffer.append("#5 TECLA CENTRAL DE NAVEGACI\u00D3N\n CONFIRMA LA SELECCI\u00D3N EN EL MEN\u00DA\n");
			Resources.textBuffer.append("#l 4 MOVIMIENTO EN EL MEN\u00DA A LA IZQUIERDA\n");
			Resources.textBuffer.append("#r 6 MOVIMIENTO EN EL MEN\u00DA A\u00A0LA DERECHA\n");
			Resources.textBuffer.append("#u 2 MOVIMIENTO EN EL MEN\u00DA HACIA ARRIBA\n");
			Resources.textBuffer.append("#d 8 MOVIMIENTO EN EL MEN\u00DA HACIA ABAJO\n\n");
		
		}
		
		Resources.textBuffer.append("DESCRIPCI\u00D3N DE LOS \u00CDTEMS EN EL MEN\u00DA\n");
		Resources.textBuffer.append("1. JUGAR O\u00A0SEGUIR JUGANDO EN EL JUEGO\n EMPEZAR JUEGO NUEVO O\u00A0CONTINUAR EN EL JUEGO PREVIAMENTE DETENIDO\n");
		Resources.textBuffer.append("2. INSTRUCCIONES\n OBJETIVO DEL JUEGO, EL CONTROL, DESCRIPCI\u00D3N DE LOS \u00CDTEMS PRINCIPALES DEL MEN\u00DA\n");
		Resources.textBuffer.append("3. CONFIGURACI\u00D3N\n ACTIVAR O\u00A0DESACTIVAR EL SONIDO Y LA VIBRACI\u00D3N\n");
		Resources.textBuffer.append("4. SOBRE EL JUEGO\n AUTOR DEL JUEGO, NOMBRE Y LA VERSI\u00D3N DEL JUEGO\n");
		Resources.textBuffer.append("5. FIN\n APAGAR LA APLICACI\u00D3N\n\n");
		
}	
	
// Portuguese second pass. Its first menu item description has no leading space, unlike the other
// items.
if (language == 5) {	
	
	Resources.textBuffer.append("#\n");
	Resources.textBuffer.append("TIPOS DE TIRO\n\n");
	
	Resources.textBuffer.append("#CS TIRO CL\u00C1SSICO\n");
	Resources.textBuffer.append("TIRO CL\u00C1SSICO. NAO H\u00C1 RECURSOS EXTRAS. MAIS FORTE - FOGO FORTE IMPACTO.\n\n");

	Resources.textBuffer.append("#CL TIRO CLUSTER\n");
	Resources.textBuffer.append("PRESSIONE INCENDIO NO AR PARA CRIAR CLUSTER.\n\n");
	
	Resources.textBuffer.append("#ES EXPLODINDO TIRO\n");
	Resources.textBuffer.append("PRESSIONE FOGO, ENQUANTO NO AR PARA EXPLODIR.\n\n");

	Resources.textBuffer.append("#AS \u00C2NGULO DE TIRO\n");
	Resources.textBuffer.append("PRESSIONE FOGO NO AR PARA MUDAR SUA TRAJET\u00D3RIA.\n\n");
	
	
	if(!MyApplication.touchMode) {
		
		Resources.textBuffer.append("MENU\n");
		Resources.textBuffer.append("#5 TECLA DE NAVEGA\u00C7AO CENTRAL\nCONFIRME A SELE\u00C7AO NO MENU\n");
		Resources.textBuffer.append("#l 4 MOVIMENTO NO MENU PARA A ESQUERDA\n");
		Resources.textBuffer.append("#r 6 MOVIMENTO NO MENU PARA A DIREITA\n");
		Resources.textBuffer.append("#u 2 MOVIMENTO NO MENU PARA CIMA\n");
		Resources.textBuffer.append("#d 8 MOVIMENTO PARA BAIXO NO MENU\n\n");
	
	}
	
	Resources.textBuffer.append("DESCRI\u00C7AO DOS ITENS NO MENU\n");
	Resources.textBuffer.append("1. JOGAR OU CONTINUAR A JOGAR\nCOME\u00C7AR DE NOVO OU CONTINUAR O JOGO ANTERIORMENTE SUSPENSO\n");
	Resources.textBuffer.append("2. INSTRU\u00C7OES\n OBJETIVO DO JOGO, CONTROLE, DESCRI\u00C7AO DOS ITENS PRINCIPAIS DO MENU\n");
	Resources.textBuffer.append("3. DEFINI\u00C7OES\n LIGAR OU DESLIGAR SOM E VIBRA\u00C7OES\n");
	Resources.textBuffer.append("4. SOBRE O JOGO\n O AUTOR DO JOGO, NOME E VERSAO DO JOGO\n");
	Resources.textBuffer.append("5. FIM\n DESLIGAR APLICA\u00C7AO\n\n");
	
}	

// Turkish second pass, with the same order of sections.
if (language == 4) {	
	
	Resources.textBuffer.append("#\n");
	Resources.textBuffer.append("ATI\u015e T\u00dcRLERI\n\n");
	
	Resources.textBuffer.append("#CS KLASIK ATI\u015e\n");
	Resources.textBuffer.append("KLASIK ATI\u015e. HI\u00C7BIR EKSTRA \u00D6ZELLIKLER. G\u00dc\u00C7L\u00dc YANGIN - G\u00dc\u00C7L\u00dc ETKISI.\n\n");

	Resources.textBuffer.append("#CL K\u00DCME SHOT\n");
	Resources.textBuffer.append("K\u00DCME OLU\u015eTURMAK I\u00C7IN HAVAYA ATE\u015e BASIN.\n\n");
	
	Resources.textBuffer.append("#ES ATI\u015e PATLAYAN\n");
	Resources.textBuffer.append("HAVA PATLAMAYA ISE ATE\u015e BASIN.\n\n");

	Resources.textBuffer.append("#AS A\u00C7I \u00C7EKIMI\n");
	Resources.textBuffer.append("Y\u00D6R\u00DcNGESINI DEGI\u015eTIRMEK I\u00C7IN HAVAYA ATE\u015e BASIN.\n\n");
	
	
	if(!MyApplication.touchMode) {
		
		Resources.textBuffer.append("MEN\u00DC\n");
		Resources.textBuffer.append("#5 CENTRAL NAVIGASYON TU\u015eU\nMEN\u00DCDE SE\u00C7IMI ONAYLAYIN\n");
		Resources.textBuffer.append("#l 4 MEN\u00DCDE SOLA DOGRU ILERLEME\n");
		Resources.textBuffer.append("#r 6 MEN\u00DCDE SAGA DOGRU ILERLEME\n");
		Resources.textBuffer.append("#u 2 MEN\u00DCDE YUKARI DOGRU ILERLEME\n");
		Resources.textBuffer.append("#d 8 MEN\u00DCDE A\u015eAGIYA DOGRU ILERLEME\n\n");
	
	}
	
	Resources.textBuffer.append("MEN\u00DCDEKI \u00D6GELERIN A\u00C7IKLAMASI\n");
	Resources.textBuffer.append("1. OYUNDA OYNAMAK VEYA DEVAM ETMEK\n YENI OYUNU BA\u015ELATMAK VEYA \u00D6NCEDEN DURDURULMU\u015e OYUNDA DEVAM ETMEK\n");
	Resources.textBuffer.append("2. TALIMATLAR\n OYUN G\u00D6REVI, KULLANMA, ANA MEN\u00DC \u00D6GELERININ A\u00C7IKLAMASI\n");
	Resources.textBuffer.append("3. AYARLAR\n SES VE TITRE\u015eIMI KAPAMA VE A\u00C7MA\n");
	Resources.textBuffer.append("4. OYUN HAKKINDA\n OYUN YAZARI, OYUNUN ISMI VE VERSYONU\n");
	Resources.textBuffer.append("5. SON\n UYGULAMANIN KAPANMASI\n\n");
	
}			
		
	// Returns the buffer's content as a String. The buffer keeps this text until the next
	// helpText, aboutText or matched getMessage call clears it.
	return Resources.textBuffer.toString();
		
	}
	
	
	public static String aboutText () {

		// Clears the shared buffer so that only these three lines are returned.
		Resources.textBuffer.setLength(0);
		Resources.textBuffer.append("SUPER ANGRY SOLDIERS\n");
		Resources.textBuffer.append("V 1.0.1\n");
		
		Resources.textBuffer.append("\u00A9 SAMPLE STUDIO 2012\n");

		return Resources.textBuffer.toString();
		
	}

	
	/**
	 * Only act 1 has messages. Any other act, or a level without text, returns null and leaves
	 * the buffer untouched. For a handled level with a language outside 0 to 5, the result is an
	 * empty string. Every message ends in a space, which gives wrapText a break point after the
	 * last word.
	 */
	public static String getMessage(final int act, final int level) {
		
		
		if (act == 1) {
			
			
			// Each level block clears the buffer, appends the one sentence for the current
			// language and returns at once, so the later level checks are not reached.
			if (level == 1) {
				
				// Cleared only after a level has matched, so a null return keeps whatever the buffer
				// held.
				Resources.textBuffer.setLength(0);
				
				if (language == 0) {	
					Resources.textBuffer.append("DESTROY ALL ALIENS IN THE LEVEL. YOU HAVE LIMITED AMMUNITION. ");
				}
				if (language == 1) {	
					Resources.textBuffer.append("DAS ZIEL IST ALLE AU\u00DFERIRDISCHE IN EINER RUNDE ZU VERNICHTEN. DU HAST BEGRENZTE MUNITION. ");
				}
				if (language == 2) {	
					Resources.textBuffer.append("DESTRUIR TODOS LOS EXTRATERRESTRES DE LA RONDA. TIENES LA MUNICI\u00D3N LIMITADA. ");
				}
				if (language == 3) {	
					Resources.textBuffer.append("D\u00C9TRUIRE TOUS LES EXTRATERRESTRES PR\u00C9SENTENT DANS LE NIVEAU. LES PROJECTILES SONT EN QUANTIT\u00C9 LIMIT\u00C9E. ");
				}
				if (language == 4) {	
					Resources.textBuffer.append("SENIN HEDEFIN TUR\u2019DA B\u00DCT\u00DCN UZAYLILARI YOK ETMEKTIR. KISITLI CEPHANEYE SAHIPSIN. ");
				}
				if (language == 5) {	
					Resources.textBuffer.append("DESTRUIR TODOS OS ALIEN\u00CDGENAS NA RODADA. A SUA MUNI\u00C7AO \u00C9 LIMITADA. ");
				}
					
				return Resources.textBuffer.toString();
				
			}		
			
			
			if (level == 2) {
				
				Resources.textBuffer.setLength(0);
				
				if (language == 0) {	
					Resources.textBuffer.append("YOU WILL BE AWARDED UP TO THREE STARS BASED ON HOW MUCH DESTRUCTION YOU CAUSE. ");
				}
				if (language == 1) {	
					Resources.textBuffer.append("JE MEHR SCHADEN DU VERURSACHST, DESTO WAHRSCHEINLICHER IST, DASS DU IN DER SCORE PERFEKTE DREI STERNE BEKOMMST. ");
				}
				if (language == 2) {	
					Resources.textBuffer.append("CU\u00C1NTO M\u00C1S DANO PRODUCES, TANTO M\u00C1S PROBABILIDAD TENDRAS DE CONSEGUIR EN LA PUNTUACI\u00D3N TRES ESTRELLAS PERFECTAS. ");
				}
				if (language == 3) {	
					Resources.textBuffer.append("VOTRE R\u00C9USSITE EST REPR\u00C9SENT\u00C9E PAR DES \u00C9TOILES (DE UNE A TROIS). ");
				}
				if (language == 4) {	
					Resources.textBuffer.append("NE KADAR \u00C7OK ZARAR YARATIRSAN OKADAR SKOR\u2018DA M\u00DCKEMMEL \u00DC\u00C7 YILDIZI KAZANMA IHTIMALINE SAHIPSINDIR. ");
				}
				if (language == 5) {	
					Resources.textBuffer.append("QUANTO MAIS DANO OCORRIDO, MAIS PROV\u00C1VEL \u00C9 QUE VOCE VAI OBTER A PONTUA\u00C7AO PERFEITA DE TRES ESTRELAS. ");
				}
				
				
				return Resources.textBuffer.toString();
				
			}		
			
		
			
			// Levels 6, 9 and 13 introduce the cluster, exploding and angle shots, repeating the
			// wording of the matching helpText entries.
			if (level == 6) {	
				
				Resources.textBuffer.setLength(0);
				
				if (language == 0) {	
					Resources.textBuffer.append("INTRODUCING CLUSTER SHOT. PRESS FIRE IN AIR TO CREATE CLUSTER. ");
				}
				if (language == 1) {	
					Resources.textBuffer.append("WIR STELLEN IHNEN DIE KASSETTENBOMBE VOR. DR\u00DCCKE AUF SCHIE\u00DFEN W\u00C4HREND DES FLUGS UND DU ZERSCHMETTERST SIE. ");
				}
				if (language == 2) {	
					Resources.textBuffer.append("PRESENTACI\u00D3N DE TIRO CL\u00DASTER. PULSE FUEGO EN EL AIRE PARA CREAR CL\u00DASTER. ");
				}
				if (language == 3) {	
					Resources.textBuffer.append("PR\u00C9SENTATION DE TIR CLUSTER. APPUYEZ SUR TIRER DANS L'AIR POUR CR\u00C9ER LE CLUSTER. ");
				}
				if (language == 4) {	
					Resources.textBuffer.append("K\u00DCME SHOT. K\u00DCME OLU\u015eTURMAK I\u00C7IN HAVAYA ATE\u015e BASIN. ");
				}
				if (language == 5) {	
					Resources.textBuffer.append("APRESENTANDO TIRO CLUSTER. PRESSIONE INCENDIO NO AR PARA CRIAR CLUSTER. ");
				}
					
				return Resources.textBuffer.toString();
				
			}	
			
			
			if (level == 9) {	
				
				Resources.textBuffer.setLength(0);
				
				if (language == 0) {	
					Resources.textBuffer.append("INTRODUCING EXPLODING SHOT. PRESS FIRE WHILE IN AIR TO EXPLODE. ");
				}
				if (language == 1) {	
					Resources.textBuffer.append("WIR STELLEN IHNEN DIE EXPLOSIONSBOMBE VOR. DR\u00DCCKE AUF SCHIE\u00DFEN W\u00C4HREND DES FLUGS UND SIE EXPLODIERT. ");
				}
				if (language == 2) {	
					Resources.textBuffer.append("PRESENTACI\u00D3N DE LA EXPLOSI\u00D3N TIRO. PULSE FUEGO, MIENTRAS EN EL AIRE A PUNTO DE ESTALLAR. ");
				}
				if (language == 3) {	
					Resources.textBuffer.append("PR\u00C9SENTATION DU TIR EXPLOSIF. APPUYEZ SUR TIRER DANS L'AIR POUR EXPLOSER. ");
				}
				if (language == 4) {	
					Resources.textBuffer.append("ATI\u015e PATLAYAN TANITIMI. HAVA PATLAMAYA ISE ATE\u015e BASIN. ");
				}
				if (language == 5) {	
					Resources.textBuffer.append("APRESENTANDO EXPLODINDO TIRO. PRESSIONE FOGO, ENQUANTO NO AR PARA EXPLODIR. ");
				}
					
				return Resources.textBuffer.toString();
				
			}				
			
			
			if (level == 13) {
				
				Resources.textBuffer.setLength(0);
				
				if (language == 0) {	
					Resources.textBuffer.append("INTRODUCING ANGLE SHOT. PRESS FIRE IN AIR TO CHANGE ITS TRAJECTORY. ");
				}
				if (language == 1) {	
					Resources.textBuffer.append("WIR STELLEN IHNEN DEN HALB LEITUNGSBOMBE VOR. DR\u00DCCKE AUF SCHIE\u00DFEN W\u00C4HREND DES FLUGS UND DU \u00C4NDERST IHRE TRAJEKTORIE. ");
				}
				if (language == 2) {	
					Resources.textBuffer.append("PRESENTACI\u00D3N DE \u00C1NGULO DE DISPARO. PULSE FUEGO EN AIRE PARA CAMBIAR SU TRAYECTORIA. ");
				}
				if (language == 3) {	
					Resources.textBuffer.append("PR\u00C9SENTANT DU TIR D'ANGLE. APPUYEZ SUR TIRER DANS L'AIR POUR CHANGER LA TRAJECTOIRE DU TIR. ");
				}
				if (language == 4) {	
					Resources.textBuffer.append("A\u00C7I \u00C7EKIMI TANITIMI. Y\u00D6R\u00DcNGESINI DEGI\u015eTIRMEK I\u00C7IN HAVAYA ATE\u015e BASIN. ");
				}
				if (language == 5) {	
					Resources.textBuffer.append("APRESENTANDO \u00C2NGULO DE TIRO. PRESSIONE FOGO NO AR PARA MUDAR SUA TRAJET\u00D3RIA. ");
				}
				
				return Resources.textBuffer.toString();
				
			} 
			
			
			// One message serves three levels. A level between them, such as 21, falls through to
			// null.
			if (level == 20 || level == 40 || level == 60) {	
				
				Resources.textBuffer.setLength(0);

				if (language == 0) {	
					Resources.textBuffer.append("KEEP ON GOING, SOLDIER! ");
				}
				if (language == 1) {	
					Resources.textBuffer.append("WEITER SO, SOLDAT! ");
				}
				if (language == 2) {	
					Resources.textBuffer.append("!SIGUE AS\u00CD! ");
				}
				if (language == 3) {	
					Resources.textBuffer.append("CONTINUEZ COMME \u00C7A SOLDAT! ");
				}
				if (language == 4) {	
					Resources.textBuffer.append("AFERIN, B\u00D6YLE DEVAM ET! ");
				}
				if (language == 5) {	
					Resources.textBuffer.append("CONTINUE ASSIM! ");
				}
					
				return Resources.textBuffer.toString();
				
			} 

				
		} 

			
			
		// Callers must check for null before wrapping the result, since wrapText calls toCharArray
		// on its argument.
		return null;

}
	
	
}
