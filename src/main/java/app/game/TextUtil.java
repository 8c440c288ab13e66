package app.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {

	// Draws 'str' wrapped to width 'w', one line every 'lineH' pixels,
	// and returns the y position below the last line.
	public static final int drawWrappedText(Graphics g, String str, Font font, int x, int y, int w, int lineH) {
		Font prevFont = g.getFont();
		g.setFont(font);

		int i = 0;
		int lineW = 0;
		int offset = 0;

		int lineY = y;
		for (i = 0; i < str.length(); ++i) {
			// Wraps at any character, not at word boundaries; the character that overflows opens
			// the next line.
			if (lineW + font.stringWidth(str.substring(i, i + 1)) > w) {
				g.drawString(str.substring(offset, i), x, lineY, 0);
				lineW = font.stringWidth(str.substring(i, i + 1));
				offset = i;
				lineY += lineH;
			} else {
				lineW += font.stringWidth(str.substring(i, i + 1));
			}
		}

		g.drawString(str.substring(offset, str.length()), x, lineY, 0);

		g.setFont(prevFont);

		return lineY + lineH;
	}

	// Height needed to draw 'str' wrapped to width 'w', with 'sep' forcing a new line.
	public static final int measureWrappedHeight(String str, Font font, int w, int lineH, char sep) {

		int h = 0;

		int i = 0;
		int offset = 0;

		for (i = 0; i < str.length(); ++i) {
			if (str.charAt(i) == sep) {
				offset = 0;
				h += lineH;
			} else if (offset + font.stringWidth(str.substring(i, i + 1)) > w) {
				offset = font.stringWidth(str.substring(i, i + 1));
				h += lineH;
			} else
				offset += font.stringWidth(str.substring(i, i + 1));
		}

		// The last line is always counted, so an empty string still measures lineH.
		h += lineH;

		return h;
	}

	// Draws 'str' wrapped to width 'w', with 'sep' forcing a new line,
	// and returns the y position below the last line.
	public static final int drawParagraphs(Graphics g, String str, Font font, int x, int y, int w, int lineH, char sep, int anchor) {
		Font prevFont = g.getFont();
		g.setFont(font);

		int i = 0;
		int offset = 0;
		int lineW = 0;

		int lineY = y;
		for (i = 0; i < str.length(); ++i) {
			if (str.charAt(i) == sep) {
				g.drawString(str.substring(offset, i), x, lineY, anchor);
				lineW = 0;
				// Skipping past the separator keeps it out of the drawn text.
				offset = i + 1;
				lineY += lineH;
			} else if (lineW + font.stringWidth(str.substring(i, i + 1)) > w) {
				g.drawString(str.substring(offset, i), x, lineY, anchor);
				lineW = font.stringWidth(str.substring(i, i + 1));
				offset = i;
				lineY += lineH;
			} else {
				lineW += font.stringWidth(str.substring(i, i + 1));
			}
		}

		g.drawString(str.substring(offset, str.length()), x, lineY, anchor);

		g.setFont(prevFont);

		return lineY + lineH;
	}

	// Splits 'in' at every 'sep' character.
	public static final String[] split(String in, char sep) {
		int offset = 0;
		int offset2 = 0;

		Vector v = new Vector();
		while ((offset2 = in.indexOf(sep, offset)) != -1) {
			v.addElement(in.substring(offset, offset2));
			offset = offset2 + 1;
		}
		// The trailing piece is always added, so "a,b," gives three pieces and a string without
		// 'sep' gives one.
		v.addElement(in.substring(offset, in.length()));

		String[] out = new String[v.size()];
		for (offset = 0; offset < v.size(); ++offset)
			out[offset] = (String) v.elementAt(offset);

		return out;
	}

	private static Random random = new Random();

	// Random number between 0 and ( max - 1 )
	public static final int nextRandom(int max) {
		// Shifting out the sign bit keeps the value non-negative before the modulo; max must be
		// positive.
		return (random.nextInt() >>> 1) % max;

	}

	// Random number between min and max
	public static final int randomRange(int min, int max) {
		// Both ends are included: min 3, max 5 gives nextRandom(3) + 3, so 3 to 5.
		return nextRandom((max - min) + 1) + min;
	}

	// Replace all occurances of 'find' with 'replace'
	// within 'str' and return the new string.
	public static final String replace(String str, String find, String replace) {
		int index = 0;
		while ((index = str.indexOf(find, index)) != -1) {
			str = str.substring(0, index) + replace + str.substring(index + find.length());
			// Searching resumes after the inserted text, so a replacement containing 'find' is not
			// matched again.
			index += replace.length();
		}

		return str;
	}
}
