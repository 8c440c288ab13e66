/*
 * Static 2D drawing helpers for a fixed 176×208 screen: screen transitions (checkerboard, blinds,
 * radial wipe, alpha fade), menu backgrounds with framed soft-key labels, and bitmap-font numbers.
 * Most helpers work by setting a clip rectangle and drawing a whole image, so only one region of a
 * sprite strip shows; drawClipped is the basic step that the others build on. Because clipping is
 * left changed after drawing, the larger routines reset the clip to the full screen when they
 * finish.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Painter implements AudioSource {

	/**
	 * It is filled from the image given on the first call only and is never refreshed, so later
	 * calls redraw those cached pixels whatever image they pass.
	 */
	public static int[] pixelBuffer;// pixel cache used by drawWithAlpha

	/**
	 * Draws the tile image only in cells whose row and column parity match, giving a checkerboard.
	 * With steps of 16, cell (16,0) is skipped and cell (16,16) is drawn.
	 */
	public static void drawCheckerTiles(Graphics g, Image bg, Image tile,
			int stepX, int stepY, int tileWidth, int tileHeight) {
		if (bg != null) {
			g.drawImage(bg, 0, 0, 0);
		}
		int y = 0;
		// Only the first row starts at -stepX. That column gives a parity of -1, which never
		// matches, so it is never drawn; later rows start at 0.
		for (int x = -stepX; y < tile.getHeight(); x = 0) {
			while (x < tile.getWidth()) {
				if (((y / stepY) % 2) == ((x / stepX) % 2)) {
					g.setClip(x, y, tileWidth, tileHeight);
					g.drawImage(tile, 0, 0, 0);
				}
				x += stepX;
			}
			y += stepY;
		}
	}

	public static void drawBlinds(Graphics g, Image image,
			int segments, int spacing, int color) {
		g.drawImage(image, 0, 0, 0);
		g.setColor(color);
		// Each bar advances 176/segments pixels and is spacing pixels narrower; with 8 segments
		// and spacing 4, 18-pixel bars start at 0, 22, 44 and so on.
		for (int i = 0; i < segments; i++) {
			g.fillRect(i * (176 / segments), 0, 176 / segments
					- spacing, 208);
		}
	}

	public static void drawRadialWipe(Graphics g, Image image, int progress,
			int color, int angleStep) {
		g.drawImage(image, 0, 0, 0);
		g.setColor(color);
		// The angle grows with progress and is clamped at 360, where the covered arc shrinks to
		// nothing. For example, progress 10 with step 9 covers 270 degrees starting at 90.
		int angle = progress * angleStep;
		if (angle > 360) {
			angle = 360;
		}
		// The arc's box is 80 pixels larger on every side, so the filled sector reaches the image
		// corners.
		g.fillArc(-80, -80, image.getWidth() + 80 * 2,
				image.getHeight() + 80 * 2, angle, 360 - angle);
	}

	public static void drawWithAlpha(Graphics g, Image image, int alpha) {
		if (pixelBuffer == null) {
			pixelBuffer = new int[image.getWidth() * image.getHeight()];
			image.getRGB(pixelBuffer, 0, image.getWidth(), 0, 0,
					image.getWidth(), image.getHeight());
		}
		if (alpha > 255) {
			alpha = 255;
		}
		// Replaces only the alpha byte; the mask keeps the low 8 bits, so a negative alpha wraps
		// rather than clamping to 0.
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = ((alpha << 24) & 0xFF000000)
					| (pixelBuffer[i] & 0xFFFFFF);
		}
		g.drawRGB(pixelBuffer, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight(), true);
	}

	public static void drawBackground(Graphics g, boolean softKeys) {
		g.setColor(10066329);
		g.fillRect(0, 0, 176, 208);
		// One extra tile covers the remainder when 176 is not a multiple of the strip width; the
		// strip is drawn along the top and bottom edges.
		for (int x = 0; x < 176 / GameCanvas.imgProgressBase.getWidth() + 1; x++) {
			drawClipped(g,
					GameCanvas.imgProgressBase,
					x * GameCanvas.imgProgressBase.getWidth(),
					0,
					GameCanvas.imgProgressBase.getWidth(),
					GameCanvas.imgProgressBase.getHeight(),
					0, 0, 0);
			drawClipped(g,
					GameCanvas.imgProgressBase,
					x * GameCanvas.imgProgressBase.getWidth(),
					208 - GameCanvas.imgProgressBase.getHeight(),
					GameCanvas.imgProgressBase.getWidth(),
					GameCanvas.imgProgressBase.getHeight(),
					0, 0, 0);
		}
		// The left and right frames hold the confirm and escape labels; each frame is 20 pixels
		// wider than its label and sits 10 pixels above it.
		if (softKeys) {
			int footerHeight = GameCanvas.imgSure.getHeight();
			int footerWidth = GameCanvas.imgSure.getWidth();
			int footerTop = 208 - footerHeight;
			int textTop = footerTop - 5;
			int rightX = 176 - footerWidth;
			drawFrame(g, GameCanvas.imgBarFrame, 0, footerTop - 10, footerWidth
					+ 10 * 2, footerHeight + 10);
			drawFrame(g, GameCanvas.imgBarFrame, rightX - 20, footerTop - 10,
					footerWidth + 10 * 2, footerHeight + 10);
			drawClipped(g, GameCanvas.imgSure, 10, textTop, footerWidth,
					footerHeight, 0, 0, 0);
			drawClipped(g, GameCanvas.imgEsc, rightX - 10, textTop, footerWidth,
					footerHeight, 0, 0, 0);
		}
		// drawClipped leaves its own clip set, so the full-screen clip is restored here.
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Fills the box, draws 1-pixel inset edge lines shortened by the corner size, then places one
	 * corner image at all four corners, mirrored or rotated for each.
	 */
	public static void drawFrame(Graphics g, Image frameImage, int x, int y,
			int width, int height) {
		g.setClip(x, y, width, height);
		g.setColor(3355443);
		g.fillRect(x, y, width, height);
		g.setColor(13421823);
		g.drawLine(x + frameImage.getWidth(), y + 1, x + width
				- frameImage.getWidth(), y + 1);
		g.drawLine(x + frameImage.getWidth(), y + height - 2, x + width
				- frameImage.getWidth(), y + height - 2);
		g.drawLine(x + 1, y + frameImage.getHeight(), x + 1,
				y + height - frameImage.getHeight());
		g.drawLine(x + width - 2, y + frameImage.getHeight(), x + width - 2,
				y + height - frameImage.getHeight());
		g.drawRegion(frameImage, 0, 0, frameImage.getWidth(),
				frameImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage(frameImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(frameImage, 0, 0, frameImage.getWidth(),
				frameImage.getHeight(), Sprite.TRANS_ROT180, x + width, y, Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(frameImage, 0, 0, frameImage.getWidth(),
				frameImage.getHeight(), Sprite.TRANS_MIRROR, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Shows only the clip rectangle, with the image shifted so that point (offsetX, offsetY) of
	 * the image lands at the clip origin; this is how one cell of a strip is picked.
	 */
	public static void drawClipped(Graphics g, Image image, int clipX,
			int clipY, int clipW, int clipH, int offsetX, int offsetY,
			int anchor) {
		g.setClip(clipX, clipY, clipW, clipH);
		g.drawImage(image, clipX - offsetX, clipY - offsetY, anchor);
	}

	/**
	 * Draws up to 7 digits right-aligned, the units digit at x - spacing and each higher digit one
	 * spacing further left. numberPos[0] gives each digit's width and numberPos[1] its offset in
	 * the strip. A digit is drawn only if it or a higher digit is nonzero, so 305 shows 3, 0, 5
	 * with no leading zeros.
	 */
	public static void drawNumber(Graphics g, Image numberImage, int value,
			int[][] numberPos, int x, int y, int spacing, int height, int maxValue) {
		if (value > maxValue) {
			value = maxValue;
		}
		if (value / 1000000 != 0) {
			drawClipped(g, numberImage, x - spacing * 7, y, numberPos[0][value
					/ 1000000], height, numberPos[1][value / 1000000], 0, 0);
		}
		if (value / 1000000 != 0 || value % 1000000 / 100000 != 0) {
			drawClipped(g, numberImage, x - spacing * 6, y,
					numberPos[0][(value % 1000000) / 100000], height,
					numberPos[1][(value % 1000000) / 100000], 0, 0);
		}
		if (value / 1000000 != 0 || value % 1000000 / 100000 != 0
				|| value % 100000 / 10000 != 0) {
			drawClipped(g, numberImage, x - spacing * 5, y,
					numberPos[0][(value % 100000) / 10000], height,
					numberPos[1][(value % 100000) / 10000], 0, 0);
		}
		if (value / 1000000 != 0 || value % 1000000 / 100000 != 0
				|| value % 100000 / 10000 != 0 || value % 10000 / 1000 != 0) {
			drawClipped(g, numberImage, x - spacing * 4, y,
					numberPos[0][(value % 10000) / 1000], height,
					numberPos[1][(value % 10000) / 1000], 0, 0);
		}
		if (value / 1000000 != 0 || value % 1000000 / 100000 != 0
				|| value % 100000 / 10000 != 0 || value % 10000 / 1000 != 0
				|| value % 1000 / 100 != 0) {
			drawClipped(g, numberImage, x - spacing * 3, y,
					numberPos[0][(value % 1000) / 100], height,
					numberPos[1][(value % 1000) / 100], 0, 0);
		}
		if (value / 1000000 != 0 || value % 1000000 / 100000 != 0
				|| value % 100000 / 10000 != 0 || value % 10000 / 1000 != 0
				|| value % 1000 / 100 != 0 || value % 100 / 10 != 0) {
			drawClipped(g, numberImage, x - spacing * 2, y,
					numberPos[0][(value % 100) / 10], height,
					numberPos[1][(value % 100) / 10], 0, 0);
		}
		// The units digit is always drawn, so a value of 0 still shows "0".
		drawClipped(g, numberImage, x - spacing * 1, y,
				numberPos[0][value % 10], height, numberPos[1][value % 10], 0, 0);
	}
}
