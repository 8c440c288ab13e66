/*
 * Loads a bitmap font from a byte array and draws text with it. parse reads a header, a character
 * table and 24 glyph bytes per character, then sorts both arrays together so indexOf can
 * binary-search the table, and the resulting index doubles as the TileImage frame. drawString
 * shifts the pen for the anchor and draws each character, advancing by a width that charWidth
 * derives from spaceWidth alone.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	private char[] charTable;
	public byte[][] glyphData;
	public TileImage glyphs;
	public int lineHeight;
	public int ascent;
	public int charSpacing;
	public int spaceWidth;

	public static BitmapFont load(byte[] font) {
		return parse(font);
	}

	/**
	 * If the stream runs short or the data is malformed, the exception is only printed and the
	 * partly filled font is still returned.
	 */
	private static BitmapFont parse(byte[] data) {
		BitmapFont font = new BitmapFont();
		DataInputStream stream;
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			stream = new DataInputStream(byteStream);
			stream.readByte(); // first header byte is not used
			font.lineHeight = stream.readByte();
			// The header's line height is read, then replaced by a fixed 14; charSpacing below is
			// likewise forced to 0 after being read.
			font.lineHeight = 14;
			font.ascent = stream.readByte();
			font.charSpacing = stream.readByte();
			font.charSpacing = 0;
			font.spaceWidth = stream.readByte();
			// The count is a 4-byte int, and each table entry is a 2-byte char, stored in the same
			// order as the glyph records that follow.
			int charCount = stream.readInt();
			font.charTable = new char[charCount];
			font.glyphData = new byte[charCount][24];
			for (int i = 0; i < charCount; i++) {
				font.charTable[i] = stream.readChar();
			}
			for (int i = 0; i < charCount; i++) {
				for (int j = 0; j < 24; j++) {
					font.glyphData[i][j] = stream.readByte();
				}
			}
			// Sorting must happen before the TileImage is built, so that frame numbers match the
			// sorted positions indexOf returns.
			font.sortChars();
			TileImage t = new TileImage(font.glyphData);
			font.glyphs = t;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return font;
	}

	private void sortChars() {
		quicksort(0, this.charTable.length - 1);
	}

	/**
	 * Hoare-style partition around the middle element; every swap moves a char and its glyph
	 * record together, so each character keeps its own bitmap.
	 */
	private void quicksort(int lo, int hi) {
		int i = lo;
		int j = hi;
		char pivot = this.charTable[(lo + hi) / 2];
		do {
			while (this.charTable[i] < pivot && i < hi) {
				i++;
			}
			while (pivot < this.charTable[j] && j > lo) {
				j--;
			}
			if (i <= j) {
				char tmpChar = this.charTable[i];
				byte[] tmpGlyph = this.glyphData[i];
				this.charTable[i] = this.charTable[j];
				this.glyphData[i] = this.glyphData[j];
				this.charTable[j] = tmpChar;
				this.glyphData[j] = tmpGlyph;
				i++;
				j--;
			}
		} while (i <= j);
		if (lo < j) quicksort(lo, j);
		if (i < hi) quicksort(i, hi);
	}

	public final int drawString(Graphics g, String text, int x, int y, int anchor) {
		return drawChars(g, text.toCharArray(), x, y, anchor);
	}

	/**
	 * Returns the advance width. For left anchors it is accumulated while drawing and includes a
	 * trailing charSpacing. For RIGHT or HCENTER it is the measured width without that trailing
	 * spacing, e.g. HCENTER with width 20 at x 100 starts drawing at 90.
	 */
	private int drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
		if ((anchor & Graphics.TOP) != 0) {
			y += this.lineHeight;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.ascent;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y += this.lineHeight / 2;
		}
		int totalWidth = 0;
		if ((anchor & Graphics.RIGHT) != 0) {
			totalWidth = measureChars(chars);
			x -= totalWidth;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			totalWidth = measureChars(chars);
			x -= totalWidth / 2;
		}
		// A zero here means either no measuring was needed or every character measured zero; both
		// cases build the width while drawing.
		if (totalWidth == 0) {
			for (int i = 0; i < chars.length; i++) {
				totalWidth += drawChar(g, chars[i], x + totalWidth, y);
				totalWidth += this.charSpacing;
			}
		} else {
			for (int i = 0; i < chars.length; i++) {
				x += drawChar(g, chars[i], x, y);
				x += this.charSpacing;
			}
		}
		return totalWidth;
	}

	private int drawChar(Graphics g, char c, int x, int y) {
		int idx;
		// A space draws nothing but still advances by spaceWidth; a character missing from the
		// table draws nothing and advances 0.
		if (c == 0x20) return this.spaceWidth;
		if ((idx = indexOf(c, 0, this.charTable.length - 1)) == -1) {
			return 0;
		}
		this.glyphs.drawFrame(idx, g, x, y);
		return charWidth(c);
	}

	private int measureChars(char[] chars) {
		if (chars.length < 1) return 0;
		int width = charWidth(chars[0]);
		for (int i = 1; i < chars.length; i++) {
			width += charWidth(chars[i]);
			width += this.charSpacing;
		}
		return width;
	}

	/**
	 * Widths come from spaceWidth, not from the glyphs. Digits, ASCII letters, the listed
	 * punctuation and U+3002 get half of it, and other found characters get all of it, e.g.
	 * spaceWidth 12 gives 'A' 6 and ':' 12.
	 */
	private int charWidth(char c) {
		if (c == 0x20) return this.spaceWidth;
		int idx = indexOf(c, 0, this.charTable.length - 1);
		if (idx < 0) return 0;

		boolean half = false;
		if (c >= 0x30 && c <= 0x39) {
			half = true;
		} else if (c >= 0x61 && c <= 0x7a) {
			half = true;
		} else if (c >= 0x41 && c <= 0x5a) {
			half = true;
		} else {
			switch (c) {
				case '!': case '#': case '$': case '%': case '&':
				case '(': case ')': case '*': case '+': case ',':
				case '-': case '.': case '/': case ';': case '<':
				case '=': case '>': case '?': case '@': case '[':
				case '\\': case ']': case '^': case '_': case '{':
				case '|': case '}': case '~': case '\u3002':
					half = true;
					break;
			}
		}

		return half ? (this.spaceWidth / 2) : this.spaceWidth;
	}

	/**
	 * Recursive binary search that is only correct on the sorted table; an empty range returns -1.
	 */
	private int indexOf(char c, int lo, int hi) {
		if (hi < lo) return -1;
		int mid = (lo + hi) / 2;
		if (this.charTable[mid] == c) return mid;
		if (c < this.charTable[mid]) return indexOf(c, lo, mid - 1);
		return indexOf(c, mid + 1, hi);
	}
}
