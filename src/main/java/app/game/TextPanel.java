/*
 * A scrollable text box. setText stores the text, geometry and style. draw clips to the box and
 * lays out paragraphs shifted down by offset, which is zero or negative. scroll moves offset one
 * step at a time within limits taken from getScrollRange. Those limits only match what draw shows
 * when step equals font.getHeight() + 2 * padding, the line height draw uses.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 帮助、关于画面的滚动文字面板
 */
public final class TextPanel {

    private String text = "";
    private int x;
    private int y;
    private int width;
    private int height;
    // 行上下的留白，行距 = 字高 + 2 * padding
    private int padding;
    // 滚动位置（像素，<= 0）
    private int offset;
    private char separator;
    private Font font;
    // -1 表示使用画笔当前颜色
    private int color;

    public final void setText(String text, int x, int y, int width, int height, int padding, int offset,
            char separator, Font font, int color) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.offset = offset;
        this.separator = separator;
        this.font = font;
        this.color = color;
    }

    // 可滚动的位置数；文字能全部显示时为 0
    public final int getScrollRange(int step) {
        int textHeight = TextUtil.measureWrappedHeight(text, font, width, step, separator);
        if (textHeight <= height) {
            return 0;
        }
        // The result is the overflow in steps, rounded up, plus one. With textHeight 100, height
        // 60 and step 15: (40 + 14) / 15 + 1 = 4 positions, namely offsets 0, -15, -30 and -45.
        return (textHeight - height + step - 1) / step + 1;
    }

    // 向上或向下滚动一行
    public final void scroll(boolean up, int step) {
        if (up) {
            offset += step;
            if (offset > 0) {
                offset = 0;
            }
        } else {
            offset -= step;
            // The lowest offset is -(range - 1) * step, so -45 for the example above. A range of 0
            // clamps to 0, so text that fits cannot scroll down.
            int min = -Math.max(getScrollRange(step) - 1, 0) * step;
            if (offset < min) {
                offset = min;
            }
        }
    }

    // 两个开关（底色、边框）帮助和关于画面都不用，由 drawPanel 的边框代替
    public final void draw(Graphics g, int dx, int dy, boolean background, boolean border) {
        g.setClip(x + dx, y + dy, width, height);
        if (color != -1) {
            g.setColor(color);
        }
        TextUtil.drawParagraphs(g, text, font, x + dx, y + dy + padding + offset, width,
                font.getHeight() + 2 * padding, separator, 0);
        // Afterwards the clip is set to a fixed 176 by 208 area for later drawing.
        g.setClip(0, 0, 176, 208);
    }
}
