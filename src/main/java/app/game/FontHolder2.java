/*
 * Loads the default small plain system font once and caches its line height for drawing.
 */
package app.game;

import javax.microedition.lcdui.Font;

public final class FontHolder2 {
	
	public static final Font font;
	public static final int fontHeight;

	static {
		font = Font.getFont(0, 0, 8);
		fontHeight = font.getHeight();
		font.charWidth('好');
	}
	public static boolean ready = false;
}
