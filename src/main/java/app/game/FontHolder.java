/*
 * Holds one shared small, plain system font that any implementing class can use as a constant.
 */
package app.game;

import javax.microedition.lcdui.Font;

public abstract interface FontHolder {
    public final static Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
