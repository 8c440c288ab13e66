/*
 * Draws small 14 by 14 glyphs from packed one-bit bitmaps, where each frame holds 12 rows of two
 * bytes. That gives 12 by 12 bits, placed inside a one-pixel transparent border of the pixel
 * buffer. Set bits take color, or palette[row] when shaded is true. When outlined is true, each
 * transparent pixel beside a coloured one gets outlineColor. The buffer is drawn with its bottom
 * edge at y.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class TileImage {
    // 颜色相关的数组
    public int[] palette = {-256, -67072, -133632, -134656, -267776, -335104, -402176, -470272, -670720, -738304, -739584, -806399};
    // 用来存储不同颜色值，指定具体的颜色。
    public int color = 0xffffffff;
    // 用来存储轮廓颜色。
    public int outlineColor = 0xff000000;
    // 一个布尔值，表示是否按行使用 palette 中的颜色。
    public boolean shaded = false;
    // 一个布尔值，表示是否启用轮廓效果。
    public boolean outlined = true;

    // 用来存储位掩码，用于操作图像中的位。
    public static final int[] BIT_MASKS = {0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};

    // 二维字节数组
    public byte[][] frames = null;


    // 这个构造函数接受一个二维字节数组作为参数，这个数组可能包含多个帧，每帧都是一个字节数组。构造函数将传入的数组赋给 frames 成员变量，以便在其他方法中使用。
    public TileImage(byte[][] frames) {
        this.frames = frames;
    }

    // 这个方法接受四个参数：index，表示要绘制的帧的索引；g，Graphics 对象，用于绘制图像；x，表示绘制帧的 x 坐标；y，表示绘制帧的 y 坐标
    public final void drawFrame(int index, Graphics g, int x, int y) {
        // 从成员变量 frames 数组中获取指定索引的帧，并将其传递给下面的 drawBitmap 方法。
        drawBitmap(frames[index], g, x, y);
    }

    // 将一个帧的位图数据绘制到图形上下文上
    private void drawBitmap(byte[] bitmap, Graphics g, int x, int y) {
        // 将一个 RGB 图像绘制到 Graphics 上下文中。
        // toPixels() 返回表示帧位图的像素数据的整型数组
        // 0 数组偏移量
        // 每行跨度为 14
        // 控制图片在屏幕上的 x 坐标
        // 控制图片在屏幕上的 y 坐标
        // 图片宽度为 14
        // 图片高度为 14
        // 启用透明度处理
        g.drawRGB(toPixels(bitmap), 0, 14, x, y - 14, 14, 14, true);
    }

    // 这个方法用于将一个帧的位图数据转换为一个表示像素值的数组（14 x 14）
    private int[] toPixels(byte[] bitmap) {
        // 用来存储转换后的像素值
        int[] pixels = new int[196];
        // 跳过第一行
        int i = 14;
        // 每行由两个字节描述：第一个字节 8 位，第二个字节的高 4 位
        for (int row = 0; row < 12; row++) {
            // 行首留一个空像素
            i++;
            // Row r fills from pixel 14(r + 1) + 1, high bit first. A first byte of 0x81 in row 0
            // colours pixels 15 and 22, and the second byte's high 4 bits fill pixels 23 to 26.
            for (int bit = 0; bit < 8; bit++) {
                // 位为 1 时写入颜色，否则写入透明
                pixels[i++] = ((bitmap[row * 2] & BIT_MASKS[bit]) == BIT_MASKS[bit]) ? (this.shaded ? this.palette[row] : this.color) : 0;
            }

            for (int bit = 0; bit < 4; bit++) {
                pixels[i++] = ((bitmap[row * 2 + 1] & BIT_MASKS[bit]) == BIT_MASKS[bit]) ? (this.shaded ? this.palette[row] : this.color) : 0;
            }

            // 行尾留一个空像素
            i++;
        }

        if (!this.outlined) {
            return pixels;
        }

        // 在有色像素的上、左、下、右四个透明邻点写入轮廓颜色
        for (int idx = 0; idx < pixels.length; idx++) {
            // Skipping outline pixels stops a freshly written outline from spreading as the scan
            // moves forward. The border keeps idx - 1 and idx + 1 of a coloured pixel within its
            // own row.
            if (pixels[idx] != 0 && pixels[idx] != this.outlineColor) {
                if (idx - 14 >= 0 && pixels[idx - 14] == 0) {
                    pixels[idx - 14] = this.outlineColor;
                }
                if (idx - 1 >= 0 && pixels[idx - 1] == 0) {
                    pixels[idx - 1] = this.outlineColor;
                }
                if (idx + 14 < pixels.length && pixels[idx + 14] == 0) {
                    pixels[idx + 14] = this.outlineColor;
                }
                if (idx + 1 < pixels.length && pixels[idx + 1] == 0) {
                    pixels[idx + 1] = this.outlineColor;
                }
            }
        }
        return pixels;
    }
}
