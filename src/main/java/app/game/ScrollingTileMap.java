/*
 * Loads a layered tile map from a level resource and keeps it drawn into a 176 by 208 off-screen
 * image, which `render` copies to the screen each frame. Callers move the view with `scrollTo`,
 * which clamps to the range set by `setBounds`. `render` compares that view with
 * `drawnX`/`drawnY`, the position the image last showed. The first frame, or a jump of a full
 * screen or more, repaints the whole image through `redrawAll`. Smaller moves use `scrollBuffer`,
 * which treats the image as wrap-around storage, paints only the strips that came into view and
 * shifts `wrapX`/`wrapY`; `render` then stitches the four quadrants back together. Much of the
 * state is static, so it is shared by every instance and reset by each constructor.
 */
package app.game;

import game.main.Mid;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTileMap implements AudioSource
{
    /**
     * Requested top-left world pixel of the view, written by `reset` and by `scrollTo` after
     * clamping.
     */
    public static int viewX;
    public static int viewY;
    /**
     * World position the buffer image currently holds; `render` subtracts it from `viewX`/`viewY`
     * to get the scroll delta, and it is updated only after a full redraw or a wrap-mode scroll.
     */
    public static int drawnX;
    public static int drawnY;
    /**
     * Map size in pixels (tiles times tile size), truncated to a short when loaded.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Static copy of the map pixel size, used by `setBounds` to derive the default scroll range.
     */
    public static int worldWidth;
    public static int worldHeight;
    /**
     * One 4-bit value per cell in row-major order, unpacked from the end of the level data.
     */
    public byte[] cellFlags;
    /**
     * Map size in tiles; each row of `cellFlags` and of every layer array holds `columns` cells.
     */
    public static short columns;
    public static short rows;
    /**
     * Length of each layer array, `columns * rows`.
     */
    private int cellCount;
    /**
     * Tile-set number for each layer, in layer order; a negative number loads no sheet for that
     * layer.
     */
    private byte[] layerTileSets;
    /**
     * Zero-based tile frame per `[layer][cell]`; -1 marks an empty cell, which `drawTiles` skips.
     */
    public static short[][] tileIndices;
    /**
     * Transform code per `[layer][cell]`, taken from the top 4 bits of each stored cell.
     */
    public static byte[][] tileTransforms;
    /**
     * Sprite sheet per layer; layers with the same tile-set number share one sheet object.
     */
    public SpriteSheet[] tileSets;
    public BattleScene scene;
    /**
     * Set by `scrollTo` and cleared by `render` once the move has been handled.
     */
    public static boolean scrolled;
    /**
     * The off-screen map image; in wrap mode its content is rotated by `wrapX`/`wrapY` relative to
     * the screen.
     */
    public static Image image = null;
    /**
     * Second image, created by the constructor only if `useBackBuffer` or `debugRegions` is
     * already true there.
     */
    public static Image backBuff = null;
    public int width;
    public int height;
    public static Graphics bufferGraphics = null;
    public static Graphics backGraphics = null;
    /**
     * Forces `redrawAll` on the next `render`; set by the constructor and by `drawCell` when
     * drawing a tile throws.
     */
    public static boolean fullRedraw = true;
    /**
     * World origin of the last full redraw: one tile left of and above the tile that holds the
     * view corner.
     */
    public int redrawX;
    public int redrawY;
    public int tileWidth;
    public int tileHeight;
    public int levelIndex;
    public static boolean customBounds;
    public int layerCount = 0;
    /**
     * When true, `render` shifts the old image into `backBuff` instead of wrapping, and presents
     * the image directly or through a transition.
     */
    public boolean useBackBuffer = false;
    /**
     * Buffer column and row that hold the view's left and top edge; `scrollBuffer` keeps them in
     * `0..width-1` and `0..height-1`.
     */
    public int wrapX;
    public int wrapY;
    /**
     * Wrap position after the scroll in progress; the strip methods use it together with the old
     * `wrapX`/`wrapY`, which are only replaced at the end.
     */
    public int nextWrapX;
    public int nextWrapY;
    /**
     * Screen coordinate at which buffer column and row 0 appear, equal to size minus wrap; the
     * constructor sets them to the full size so the image is drawn unshifted.
     */
    public int splitX;
    public int splitY;
    public boolean debugRegions = false;
    /**
     * Scratch values shared by the strip-drawing methods; they mean something only during one
     * call.
     */
    public int startX;
    public int startY;
    public int drawOffsetX;
    public int drawOffsetY;
    public int clipX;
    public int clipY;
    public int limitX;
    public int limitY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Clamp range for the view's top-left corner, applied by `scrollTo`.
     */
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;
    /**
     * View movement since the buffer was last drawn; positive means right or down.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Horizontal offsets of the two parallax layers; they fall by their speed each frame and
     * return to 0 after a whole number of frame widths.
     */
    public int farScroll = 0;
    public int nearScroll = 0;
    public int farSpeed = 1;
    public int nearSpeed = 2;
    
    /**
     * Resets the shared view state, creates the buffer and loads the level. `setBounds` must run
     * after `reset`, because the default range is computed from `worldWidth`/`worldHeight`, which
     * `loadLevel` sets.
     */
    public ScrollingTileMap(final BattleScene scene, final int levelIndex) {
        ScrollingTileMap.fullRedraw = true;
        this.scene = scene;
        ScrollingTileMap.viewX = 0;
        ScrollingTileMap.viewY = 0;
        ScrollingTileMap.drawnX = 0;
        ScrollingTileMap.drawnY = 0;
        this.levelIndex = levelIndex;
        ScrollingTileMap.scrolled = false;
        ScrollingTileMap.image = Image.createImage(176, 208);
        if (this.useBackBuffer || this.debugRegions) {
            ScrollingTileMap.backBuff = Image.createImage(176, 208);
        }
        this.width = ScrollingTileMap.image.getWidth();
        this.height = ScrollingTileMap.image.getHeight();
        this.reset();
        setBounds(false, 0, 0, 0, 0);
        this.splitX = this.width;
        this.splitY = this.height;
    }
    
    /**
     * Drops the image, map arrays and sheets so they can be collected; `render` or `drawTiles` on
     * this instance afterwards would hit null references.
     */
    public final void release() {
        ScrollingTileMap.image = null;
        ScrollingTileMap.backBuff = null;
        this.cellFlags = null;
        ScrollingTileMap.tileIndices = null;
        ScrollingTileMap.tileTransforms = null;
        for (int i = 0; i < this.tileSets.length; ++i) {
            this.tileSets[i] = null;
        }
        this.tileSets = null;
    }
    
    /**
     * Without custom bounds, the range runs from 0 to the world size minus the 176 by 208 screen.
     * For example, 40 columns of 16 pixels give a maximum x of 640 - 176 = 464; a world smaller
     * than the screen gives a negative maximum.
     */
    public static void setBounds(final boolean custom, final int minX, final int maxX, final int minY, final int maxY) {
        ScrollingTileMap.customBounds = custom;
        if (custom) {
            ScrollingTileMap.scrollMinX = minX;
            ScrollingTileMap.scrollMaxX = maxX;
            ScrollingTileMap.scrollMinY = minY;
            ScrollingTileMap.scrollMaxY = maxY;
        }
        else {
            ScrollingTileMap.scrollMinX = 0;
            ScrollingTileMap.scrollMaxX = ScrollingTileMap.worldWidth - 176;
            ScrollingTileMap.scrollMinY = 0;
            ScrollingTileMap.scrollMaxY = ScrollingTileMap.worldHeight - 208;
        }
    }
    
    /**
     * Places the view at x, y clamped to the scroll range and flags it for `render`; it does
     * nothing at all when both ranges are a single point.
     */
    public static void scrollTo(final int x, final int y) {
        if (ScrollingTileMap.scrollMinX == ScrollingTileMap.scrollMaxX && ScrollingTileMap.scrollMinY == ScrollingTileMap.scrollMaxY) {
            return;
        }
        ScrollingTileMap.viewX = x;
        ScrollingTileMap.viewY = y;
        // The minimum is applied before the maximum, so when the maximum is below the minimum (a
        // world smaller than the screen), the maximum wins.
        if (ScrollingTileMap.viewX < ScrollingTileMap.scrollMinX) {
            ScrollingTileMap.viewX = ScrollingTileMap.scrollMinX;
        }
        if (ScrollingTileMap.viewY < ScrollingTileMap.scrollMinY) {
            ScrollingTileMap.viewY = ScrollingTileMap.scrollMinY;
        }
        if (ScrollingTileMap.viewX > ScrollingTileMap.scrollMaxX) {
            ScrollingTileMap.viewX = ScrollingTileMap.scrollMaxX;
        }
        if (ScrollingTileMap.viewY > ScrollingTileMap.scrollMaxY) {
            ScrollingTileMap.viewY = ScrollingTileMap.scrollMaxY;
        }
        // Set even when the clamped position equals the drawn one; `render` then finds a zero
        // delta and paints nothing new.
        ScrollingTileMap.scrolled = true;
    }
    
    /**
     * Puts the view at the origin before loading, so the first full redraw starts from the map's
     * top-left.
     */
    private void reset() {
        ScrollingTileMap.viewX = 0;
        ScrollingTileMap.viewY = 0;
        this.loadLevel(this.levelIndex);
    }
    
    /**
     * Reads `level<n>.map` as big-endian data: column and row counts as shorts, tile width and
     * height as signed bytes, a layer count byte, one tile-set byte per layer, one short per cell
     * per layer, then the packed cell flags. Any exception is printed and swallowed, leaving
     * whatever was read so far, and tile sheets are loaded regardless.
     */
    private void loadLevel(final int n) {
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("level" + n + ".map"));
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            ScrollingTileMap.columns = dataInputStream.readShort();
            ScrollingTileMap.rows = dataInputStream.readShort();
            this.tileWidth = dataInputStream.readByte();
            this.tileHeight = dataInputStream.readByte();
            // Pixel size is truncated to a short, e.g. 100 rows of 16 pixels give 1600, while
            // products above 32767 wrap negative.
            this.mapHeight = (short)(ScrollingTileMap.rows * this.tileHeight);
            this.mapWidth = (short)(ScrollingTileMap.columns * this.tileWidth);
            ScrollingTileMap.worldWidth = this.mapWidth;
            ScrollingTileMap.worldHeight = this.mapHeight;
            this.cellFlags = new byte[ScrollingTileMap.columns * ScrollingTileMap.rows];
            this.cellCount = ScrollingTileMap.columns * ScrollingTileMap.rows;
            // With a count already set, the count byte is not read from the stream.
            if (this.layerCount == 0) {
                this.layerCount = dataInputStream.readByte();
            }
            this.layerTileSets = new byte[this.layerCount];
            for (int i = 0; i < this.layerCount; ++i) {
                this.layerTileSets[i] = dataInputStream.readByte();
            }
            ScrollingTileMap.tileIndices = new short[this.layerCount][this.cellCount];
            ScrollingTileMap.tileTransforms = new byte[this.layerCount][this.cellCount];
            for (int layer = 0; layer < this.layerCount; ++layer) {
                for (int cell = 0; cell < this.cellCount; ++cell) {
                    // low 12 bits: tile index + 1, high 4 bits: transform
                    final short value = dataInputStream.readShort();
                    // For example, a stored 0x3005 gives tile 5 - 1 = 4 with transform 3, and a
                    // stored 0 gives tile -1, an empty cell.
                    ScrollingTileMap.tileIndices[layer][cell] = (short)((value & 0xFFF) - 1);
                    ScrollingTileMap.tileTransforms[layer][cell] = (byte)(value >> 12 & 0xF);
                    // Codes 5 and 6 are swapped on load; `drawCell` swaps them again, so only its
                    // 4/7 exchange changes what is drawn.
                    if (ScrollingTileMap.tileTransforms[layer][cell] == 5) {
                        ScrollingTileMap.tileTransforms[layer][cell] = 6;
                    }
                    else if (ScrollingTileMap.tileTransforms[layer][cell] == 6) {
                        ScrollingTileMap.tileTransforms[layer][cell] = 5;
                    }
                }
            }
            // two 4-bit cell flags per byte, low nibble first
            byte b = 0;
            // For example, a byte 0x3A gives flag 0xA to the even cell and 0x3 to the next odd
            // one; with an odd cell count, the high nibble of the last byte is ignored.
            for (int i = 0; i < this.cellFlags.length; ++i) {
                if (i % 2 == 0) {
                    b = dataInputStream.readByte();
                    this.cellFlags[i] = (byte)(b & 0xF);
                }
                else {
                    this.cellFlags[i] = (byte)(b >>> 4 & 0xF);
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.loadTileSets();
    }
    
    /**
     * Builds one sheet per layer from the tile-set numbers and the tile size. A number below 10 is
     * zero-padded, so set 3 with 16 by 16 tiles loads `tileSet03_16X16` and set 12 loads
     * `tileSet12_16X16`. An exception stops the loop and leaves later layers without a sheet.
     */
    private void loadTileSets() {
        try {
            this.tileSets = new SpriteSheet[this.layerCount];
            for (int i = 0; i < this.layerCount; ++i) {
                if (this.layerTileSets[i] >= 0) {
                    // Checks earlier layers for the same set number and reuses their sheet, so
                    // each set is loaded at most once per map.
                    for (int j = 0; j < i; ++j) {
                        if (this.layerTileSets[i] == this.layerTileSets[j]) {
                            this.tileSets[i] = this.tileSets[j];
                        }
                    }
                    if (this.tileSets[i] == null) {
                        if (this.layerTileSets[i] < 10) {
                            this.tileSets[i] = ResourceCache.loadSprite("tileSet0" + this.layerTileSets[i] + "_" + this.tileWidth + "X" + this.tileHeight);
                        }
                        else {
                            this.tileSets[i] = ResourceCache.loadSprite("tileSet" + this.layerTileSets[i] + "_" + this.tileWidth + "X" + this.tileHeight);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs once per frame. It brings the buffer up to date (full repaint, incremental scroll or
     * nothing), presents it in the mode in use, then draws the optional parallax and the
     * full-screen black fill over it.
     */
    public final void render(final Graphics graphics) {
        BattleScene.updateShake();
        if (ScrollingTileMap.fullRedraw) {
            ScrollingTileMap.fullRedraw = false;
            this.redrawAll();
        }
        else if (ScrollingTileMap.scrolled) {
            this.deltaX = ScrollingTileMap.viewX - ScrollingTileMap.drawnX;
            this.deltaY = ScrollingTileMap.viewY - ScrollingTileMap.drawnY;
            ScrollingTileMap.scrolled = false;
            if (this.deltaX != 0 || this.deltaY != 0) {
                // A move of a full width or height or more shares no pixels with the old image, so
                // only smaller moves are scrolled incrementally.
                if (Math.abs(this.deltaX) < this.width && Math.abs(this.deltaY) < this.height) {
                    ScrollingTileMap.bufferGraphics = ScrollingTileMap.image.getGraphics();
                    // In back-buffer mode, the old image is copied shifted by the delta onto a
                    // black `backBuff`, while `drawnX`/`drawnY` are left as they were.
                    if (this.useBackBuffer) {
                        ScrollingTileMap.backGraphics = ScrollingTileMap.backBuff.getGraphics();
                        ScrollingTileMap.backGraphics.setColor(0);
                        ScrollingTileMap.backGraphics.fillRect(0, 0, this.width, this.height);
                        ScrollingTileMap.backGraphics.drawImage(ScrollingTileMap.image, -this.deltaX, -this.deltaY, 0);
                    }
                    if (!this.useBackBuffer) {
                        // Repaints only the uncovered strips in place and rotates the wrap, then
                        // records that the image now matches the view.
                        this.scrollBuffer(ScrollingTileMap.bufferGraphics);
                        ScrollingTileMap.drawnX = ScrollingTileMap.viewX;
                        ScrollingTileMap.drawnY = ScrollingTileMap.viewY;
                    }
                }
                else {
                    this.redrawAll();
                }
            }
        }
        // In scene state 6 with a back buffer, `scene.transitionMode` picks one of four `Painter`
        // effects to present the image; any other mode draws nothing here.
        if (BattleScene.sceneState == 6 && this.useBackBuffer) {
            switch (this.scene.transitionMode) {
                case 0: {
                    Painter.drawCheckerTiles(graphics, null, ScrollingTileMap.image, this.scene.transitionX, this.scene.transitionY, this.scene.transitionProgress, this.scene.transitionStep);
                    break;
                }
                case 1: {
                    Painter.drawWithAlpha(graphics, ScrollingTileMap.image, this.scene.transitionProgress);
                    break;
                }
                case 2: {
                    Painter.drawRadialWipe(graphics, ScrollingTileMap.image, this.scene.transitionProgress, 0, this.scene.transitionStep);
                    break;
                }
                case 3: {
                    Painter.drawBlinds(graphics, ScrollingTileMap.image, this.scene.transitionStep, this.scene.transitionProgress, 0);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (this.useBackBuffer) {
            // Back-buffer mode draws the image in one piece at the scene's shake offset.
            graphics.drawImage(ScrollingTileMap.image, BattleScene.offsetX - 0, BattleScene.offsetY - 0, 0);
        }
        else {
            // the buffer wraps around; draw its four quadrants in screen order
            graphics.setClip(this.width - this.wrapX - 0, 0, this.width - this.splitX, this.splitY - 0);
            // For example, with width 176 and `wrapX` 40, `splitX` is 136: buffer columns 40 to
            // 175 land on screen 0 to 135, and columns 0 to 39 on screen 136 to 175. Rows work the
            // same way with `wrapY`/`splitY`.
            graphics.drawImage(ScrollingTileMap.image, 0 + this.splitX, -this.wrapY - 0, 0);
            graphics.setClip(this.width - this.wrapX - 0, this.splitY - 0, this.width - this.splitX, this.wrapY - 0);
            graphics.drawImage(ScrollingTileMap.image, this.splitX - 0, this.splitY - 0, 0);
            graphics.setClip(0, this.splitY - 0, this.splitX - 0, this.wrapY - 0);
            graphics.drawImage(ScrollingTileMap.image, -this.wrapX - 0, this.splitY - 0, 0);
            graphics.setClip(0, 0, this.splitX - 0, this.splitY - 0);
            graphics.drawImage(ScrollingTileMap.image, -this.wrapX - 0, -this.wrapY - 0, 0);
            // Region mode marks the wrap seams with lines on screen and copies the raw, unrotated
            // buffer with its seam lines into `backBuff`.
            if (this.debugRegions) {
                graphics.setClip(0, 0, this.width, this.height);
                graphics.setColor(0);
                graphics.drawLine(0, this.height - this.wrapY - 0, this.width, this.height - this.wrapY - 0);
                graphics.drawLine(this.width - this.wrapX - 0, 0, this.width - this.wrapX - 0, this.height);
                ScrollingTileMap.backGraphics = ScrollingTileMap.backBuff.getGraphics();
                ScrollingTileMap.backGraphics.setColor(0);
                ScrollingTileMap.backGraphics.setClip(0, 0, this.width, this.height);
                ScrollingTileMap.backGraphics.drawImage(ScrollingTileMap.image, 0, 0, 0);
                ScrollingTileMap.backGraphics.drawLine(0, this.wrapY, this.width, this.wrapY);
                ScrollingTileMap.backGraphics.drawLine(this.wrapX, 0, this.wrapX, this.height);
            }
        }
        // Parallax layers are drawn over the map only when the scene reports level 4.
        if (this.scene.getLevel() == 4) {
            this.drawParallax(graphics, this.farSpeed, this.nearSpeed);
        }
        // The black fill covers the whole 176 by 208 screen after everything else, either when
        // `Entity.blackScreen` is set or on one frame of the player's phase 9.
        if (Entity.blackScreen || (BattleScene.player.phase == 9 && BattleScene.player.frame == 11 + BattleScene.frameBase)) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
    }
    
    /**
     * Advances both parallax offsets by their steps and draws the far layer, then the near one,
     * from `BattleScene.mapImage`. Far frame width 100 gives 4 copies, and the offset wraps to 0
     * once it reaches -(4 >> 1) * 100 = -200, exactly two frame widths, so the repeat lines up.
     */
    private void drawParallax(final Graphics graphics, final int farStep, final int nearStep) {
        this.farScroll -= farStep;
        this.nearScroll -= nearStep;
        final long time = BattleScene.getPlayTime();
        graphics.setClip(0, 0, 176, 208);
        final int farCount = repeatCount(BattleScene.mapImage, 0);
        if (this.farScroll <= -(farCount >> 1) * BattleScene.mapImage.primaryRects[0][2]) {
            this.farScroll = 0;
        }
        // The far layer sits at the screen bottom raised by half the height of frame 1, the near
        // layer's frame.
        drawLayer(graphics, this.farScroll, farCount, BattleScene.mapImage, BattleScene.mapAnimA, 0, time, 208 - (BattleScene.mapImage.primaryRects[1][3] >> 1));
        final int nearCount = repeatCount(BattleScene.mapImage, 1);
        // The near threshold is one pixel earlier; with a 200-pixel frame (2 copies), it wraps at
        // -199 instead of -200.
        if (this.nearScroll <= -(nearCount >> 1) * BattleScene.mapImage.primaryRects[1][2] + 1) {
            this.nearScroll = 0;
        }
        drawLayer(graphics, this.nearScroll, nearCount, BattleScene.mapImage, BattleScene.mapAnimB, 1, time, 208);
    }
    
    /**
     * Draws `count` copies of one frame side by side; x starts at half the frame width plus the
     * offset and steps by a frame width, and every copy uses the same y and animation time.
     */
    private static void drawLayer(final Graphics graphics, final int offset, final int count, final SpriteSheet sheet, final Animator layer, final int frame, final long time, final int y) {
        for (int i = 0; i < count; ++i) {
            layer.draw(graphics, frame, time, (sheet.primaryRects[frame][2] >> 1) + i * sheet.primaryRects[frame][2] + offset, y, true);
        }
    }
    
    /**
     * Number of copies that cover 352 pixels, twice the screen width, plus one: width 100 gives
     * 352 / 100 + 1 = 4. Frames wider than 352 use 2.
     */
    private static int repeatCount(final SpriteSheet spriteSheet, final int n) {
        final short frameWidth = spriteSheet.primaryRects[n][2];
        if (frameWidth > 352) {
            return 2;
        }
        return 352 / frameWidth + 1;
    }
    
    /**
     * Works out the new wrap position from the delta, then has the four strip methods paint the
     * newly visible bands. The methods read `wrapX`/`wrapY` as the old values, so the wrap is
     * committed only after all four have run.
     */
    private void scrollBuffer(final Graphics graphics) {
        if (this.deltaX > 0) {
            this.nextWrapX = this.wrapX + this.deltaX;
        }
        else {
            // Moving left, the sum can drop below zero. Since the delta is smaller than the width,
            // adding one width is enough: `wrapX` 3 with delta -10 gives -7 + 176 = 169.
            this.nextWrapX = this.wrapX + this.deltaX;
            if (this.nextWrapX < 0) {
                this.nextWrapX += this.width;
            }
        }
        if (this.deltaY > 0) {
            this.nextWrapY = this.wrapY + this.deltaY;
        }
        else {
            this.nextWrapY = this.wrapY + this.deltaY;
            if (this.nextWrapY < 0) {
                this.nextWrapY += this.height;
            }
        }
        // Handles overflow on the positive side: `wrapX` 170 with delta 10 gives 180 % 176 = 4.
        this.nextWrapX %= this.width;
        this.nextWrapY %= this.height;
        this.splitX = this.width - this.nextWrapX;
        this.splitY = this.height - this.nextWrapY;
        this.drawLeftDown(graphics);
        this.drawRightDown(graphics);
        this.drawRightUp(graphics);
        this.drawLeftUp(graphics);
        this.wrapX = this.nextWrapX;
        this.wrapY = this.nextWrapY;
    }
    
    /**
     * Paints the band uncovered by moving right, in the buffer rows above the old `wrapY` (the
     * bottom part of the screen), then the rows uncovered by moving down. A world x maps to buffer
     * x as x - `viewX` + offset. With offset `wrapX` + `deltaX` - width, the old right edge,
     * `drawnX` + width, lands exactly at the old `wrapX`.
     */
    private void drawRightDown(final Graphics graphics) {
        if (this.deltaX > 0) {
            this.startX = (ScrollingTileMap.drawnX - 0 + this.width) / this.tileWidth * this.tileWidth;
            this.startY = (ScrollingTileMap.drawnY - 0 + this.height - this.wrapY) / this.tileHeight * this.tileHeight;
            this.drawOffsetX = -(this.width - (this.wrapX + this.deltaX));
            this.drawOffsetY = -(this.height - (this.wrapY + this.deltaY));
            this.clipX = this.wrapX;
            graphics.setClip(this.clipX, 0, this.deltaX, this.wrapY + this.deltaY);
            if (this.debugRegions) {
                graphics.setColor(16711680);
                graphics.fillRect(this.wrapX, 0, this.deltaX, this.wrapY + this.deltaY);
            }
            else {
                this.drawTiles(graphics, this.startX, this.startY, ScrollingTileMap.viewX - 0 + this.width - this.startX, ScrollingTileMap.viewY + this.height - 0 - this.startY, this.drawOffsetX, this.drawOffsetY);
            }
            // If the band runs past the buffer's right edge, the same tiles are drawn again one
            // width further left, so the overflowing part lands at buffer column 0.
            if (this.wrapX + this.deltaX > this.width) {
                this.clipX = -(this.width - this.wrapX);
                graphics.setClip(this.clipX, 0, this.deltaX, this.nextWrapY);
                this.drawOffsetX = -(this.width - this.nextWrapX);
                if (this.debugRegions) {
                    graphics.setColor(16711680);
                    graphics.fillRect(-(this.width - this.wrapX), 0, this.deltaX, this.nextWrapY);
                }
                else {
                    this.drawTiles(graphics, this.startX, this.startY, ScrollingTileMap.viewX - 0 + this.width - this.startX, ScrollingTileMap.viewY + this.height - 0 - this.startY, this.drawOffsetX, this.drawOffsetY);
                }
            }
            // When the rows also wrap, the corner piece is drawn with the y offset moved up by one
            // more height and tiles starting from the row that maps to buffer row 0.
            if (this.wrapY + this.deltaY > this.height) {
                graphics.setClip(this.clipX, 0, this.wrapX + this.deltaX - this.width, this.wrapY + this.deltaY - this.height);
                this.drawOffsetY = -(2 * this.height - this.wrapY - this.deltaY);
                this.startY = ScrollingTileMap.viewY - 0 + this.height - this.nextWrapY;
                this.drawTiles(graphics, this.startX, this.startY, ScrollingTileMap.viewX - 0 + this.width - this.startX, ScrollingTileMap.viewY + this.height - 0 - this.startY, this.drawOffsetX, this.drawOffsetY);
            }
        }
        // The clip spans the buffer columns before the old wrap column, minus any columns the
        // horizontal band above already painted, and the `deltaY` rows starting at the old
        // `wrapY`.
        if (this.deltaY > 0) {
            this.startX = (ScrollingTileMap.drawnX - 0 + this.width - this.wrapX) / this.tileWidth * this.tileWidth;
            this.startY = (ScrollingTileMap.drawnY - 0 + this.height) / this.tileHeight * this.tileHeight;
            this.drawOffsetX = -(this.width - (this.wrapX + this.deltaX));
            this.drawOffsetY = -(this.height - (this.wrapY + this.deltaY));
            graphics.setClip(Math.max(0, this.wrapX + this.deltaX - this.width), this.wrapY, Math.min(this.wrapX, this.wrapX + this.deltaX) - Math.max(0, this.wrapX + this.deltaX - this.width), this.deltaY);
            if (this.debugRegions) {
                graphics.setColor(255);
                graphics.fillRect(Math.max(0, this.wrapX + this.deltaX - this.width), this.wrapY, Math.min(this.wrapX, this.wrapX + this.deltaX) - Math.max(0, this.wrapX + this.deltaX - this.width), this.deltaY);
            }
            else {
                this.drawTiles(graphics, this.startX, this.startY, ScrollingTileMap.viewX - 0 + this.width - this.startX, ScrollingTileMap.viewY + this.height - this.startY, this.drawOffsetX, this.drawOffsetY);
            }
            if (this.wrapY + this.deltaY > this.height) {
                graphics.setClip(Math.max(0, this.wrapX + this.deltaX - this.width), -(this.height - this.wrapY), Math.min(this.wrapX, this.wrapX + this.deltaX) - Math.max(0, this.wrapX + this.deltaX - this.width), this.deltaY);
                this.drawOffsetY = -(2 * this.height - this.wrapY - this.deltaY);
                if (this.debugRegions) {
                    graphics.setColor(255);
                    graphics.fillRect(Math.max(0, this.wrapX + this.deltaX - this.width), -(this.height - this.wrapY), Math.min(this.wrapX, this.wrapX + this.deltaX) - Math.max(0, this.wrapX + this.deltaX - this.width), this.deltaY);
                    // In region mode the method returns here, after filling the wrapped rectangle.
                    return;
                }
                this.drawTiles(graphics, this.startX, this.startY, ScrollingTileMap.viewX - 0 + this.width - this.startX, ScrollingTileMap.viewY + this.height - this.startY, this.drawOffsetX, this.drawOffsetY);
            }
        }
    }
    
    /**
     * Mirror of `drawRightDown` for a left move: the new columns start at the view's left tile,
     * and the offset `wrapX` + `deltaX` puts `viewX` at the buffer column just left of the old
     * wrap. The move-down case in this method covers the columns from the wrap to the buffer's
     * right edge.
     */
    private void drawLeftDown(final Graphics graphics) {
        if (this.deltaX < 0) {
            final int fromX = (ScrollingTileMap.viewX - 0) / this.tileWidth * this.tileWidth;
            final int fromY = (ScrollingTileMap.drawnY - 0 + this.height - this.wrapY) / this.tileHeight * this.tileHeight;
            int offsetX = this.wrapX + this.deltaX;
            final int offsetY = -(this.height - (this.wrapY + this.deltaY));
            this.clipX = this.wrapX + this.deltaX;
            graphics.setClip(this.clipX, 0, Math.abs(this.deltaX), this.wrapY + this.deltaY);
            if (this.debugRegions) {
                graphics.setColor(65280);
                graphics.fillRect(this.wrapX + this.deltaX, 0, Math.abs(this.deltaX), this.wrapY + this.deltaY);
            }
            else {
                this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.drawnX - 0 - fromX, ScrollingTileMap.viewY - 0 + this.height - fromY, offsetX, offsetY);
            }
            // When the band starts before column 0, it is drawn a second time against the buffer's
            // right end. `nextWrapX` equals `wrapX` + `deltaX` + width, so `viewX` lands there.
            if (this.wrapX + this.deltaX < 0) {
                this.clipX = this.width + this.wrapX + this.deltaX;
                graphics.setClip(this.clipX, 0, Math.abs(this.deltaX), this.nextWrapY);
                offsetX = this.nextWrapX;
                if (this.debugRegions) {
                    graphics.setColor(65280);
                    graphics.fillRect(this.width + this.wrapX + this.deltaX, 0, Math.abs(this.deltaX), this.nextWrapY);
                }
                else {
                    this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.drawnX - 0 - fromX, ScrollingTileMap.viewY - 0 + this.height - fromY, offsetX, offsetY);
                }
            }
            if (this.wrapY + this.deltaY > this.height) {
                graphics.setClip(this.clipX, 0, Math.abs(this.deltaX), this.nextWrapY);
                final int wrappedOffsetY = -(2 * this.height - this.wrapY - this.deltaY);
                final int wrappedFromY = ScrollingTileMap.viewY - 0 + this.height - this.nextWrapY;
                this.drawTiles(graphics, fromX, wrappedFromY, ScrollingTileMap.drawnX - 0 - fromX, ScrollingTileMap.viewY - 0 + this.height - wrappedFromY, offsetX, wrappedOffsetY);
            }
        }
        // Rows uncovered by moving down, for the buffer columns from the old wrap (or the new one,
        // if larger) to the right edge, which `drawRightDown` does not paint.
        if (this.deltaY > 0) {
            final int fromX = Math.max(ScrollingTileMap.drawnX - 0, ScrollingTileMap.drawnX - 0 + this.deltaX) / this.tileWidth * this.tileWidth;
            final int fromY = (ScrollingTileMap.drawnY - 0 + this.height) / this.tileHeight * this.tileHeight;
            final int offsetX = this.wrapX + this.deltaX;
            final int offsetY = -(this.height - (this.wrapY + this.deltaY));
            graphics.setClip(Math.max(this.wrapX, this.wrapX + this.deltaX), this.wrapY, this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), this.deltaY);
            if (this.debugRegions) {
                graphics.setColor(16776960);
                graphics.fillRect(Math.max(this.wrapX, this.wrapX + this.deltaX), this.wrapY, this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), this.deltaY);
            }
            else {
                this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.viewX - 0 + this.width - (this.wrapX + this.deltaX) - fromX, ScrollingTileMap.viewY - 0 + this.height - fromY, offsetX, offsetY);
            }
            if (this.wrapY + this.deltaY > this.height) {
                graphics.setClip(Math.max(this.wrapX, this.wrapX + this.deltaX), -(this.height - this.wrapY), this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), this.deltaY);
                final int wrappedOffsetY = -(2 * this.height - this.wrapY - this.deltaY);
                if (this.debugRegions) {
                    graphics.setColor(16776960);
                    graphics.fillRect(Math.max(this.wrapX, this.wrapX + this.deltaX), -(this.height - this.wrapY), this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), this.deltaY);
                    return;
                }
                this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.viewX - 0 + this.width - (this.wrapX + this.deltaX) - fromX, ScrollingTileMap.viewY - 0 + this.height - fromY, offsetX, wrappedOffsetY);
            }
        }
    }
    
    /**
     * Paints the bands whose buffer rows run from the new top row, `wrapY` + `deltaY`, to the
     * bottom (the upper part of the screen): first the columns uncovered by moving right, then the
     * rows uncovered by moving up. `Mid.log` records entry to and exit from the method.
     */
    private void drawRightUp(final Graphics graphics) {
        Mid.log("\u66f4\u65b0\u5de6\u4e0b");
        // `drawnY` + `deltaY` is the new view top; the y offset `wrapY` + `deltaY` places that
        // world row at the buffer's new top row.
        this.startY = (ScrollingTileMap.drawnY - 0 + this.deltaY) / this.tileHeight * this.tileHeight;
        if (this.deltaX > 0) {
            this.startX = (ScrollingTileMap.drawnX - 0 + this.width) / this.tileWidth * this.tileWidth;
            this.drawOffsetX = -(this.width - this.wrapX - this.deltaX);
            this.drawOffsetY = this.wrapY + this.deltaY;
            this.clipX = this.wrapX;
            this.clipY = this.wrapY + this.deltaY;
            this.clipWidth = this.deltaX;
            this.clipHeight = this.height - this.clipY;
            this.limitX = ScrollingTileMap.viewX - 0 + this.width;
            this.limitY = ScrollingTileMap.drawnY - 0 + this.height - this.wrapY;
            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            if (this.debugRegions) {
                graphics.setColor(16711935);
                graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            }
            else {
                this.drawTiles(graphics, this.startX, this.startY, this.limitX - this.startX, this.limitY - this.startY, this.drawOffsetX, this.drawOffsetY);
            }
            if (this.wrapX + this.deltaX > this.width) {
                this.clipX = -(this.width - this.wrapX);
                graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                this.drawOffsetX = -(this.width - this.nextWrapX);
                if (this.debugRegions) {
                    graphics.setColor(16711935);
                    graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                }
                else {
                    this.drawTiles(graphics, this.startX, this.startY, this.limitX - this.startX, this.limitY - this.startY, this.drawOffsetX, this.drawOffsetY);
                }
            }
            // If the new top row is above buffer row 0, the rows that wrap to the bottom are drawn
            // again with the y offset at `nextWrapY`.
            if (this.wrapY + this.deltaY < 0) {
                this.drawOffsetY = this.nextWrapY;
                graphics.setClip(this.clipX, this.nextWrapY, this.wrapX + this.deltaX - this.width, Math.abs(this.deltaY));
                this.limitY = ScrollingTileMap.viewY + Math.abs(this.deltaY) - 0;
                this.drawTiles(graphics, this.startX, this.startY, this.limitX - this.startX, this.limitY - this.startY, this.drawOffsetX, this.drawOffsetY);
            }
        }
        // New top rows over the buffer columns left of the old wrap; the clip leaves out columns
        // that the right-move band has already painted.
        if (this.deltaY < 0) {
            this.startX = (ScrollingTileMap.viewX - 0 + this.width - this.wrapX) / this.tileWidth * this.tileWidth;
            this.drawOffsetX = -(this.width - this.wrapX - this.deltaX);
            this.drawOffsetY = this.wrapY + this.deltaY;
            this.clipX = Math.max(0, this.wrapX + this.deltaX - this.width);
            this.clipY = this.wrapY + this.deltaY;
            this.clipWidth = Math.min(this.wrapX, this.wrapX + this.deltaX) - Math.max(0, this.wrapX + this.deltaX - this.width);
            this.clipHeight = Math.abs(this.deltaY);
            this.limitX = ScrollingTileMap.viewX - 0 + this.width;
            this.limitY = ScrollingTileMap.viewY - 0 + Math.abs(this.deltaY);
            graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            if (this.debugRegions) {
                graphics.setColor(65535);
                graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            }
            else {
                this.drawTiles(graphics, this.startX, this.startY, this.limitX - this.startX, this.limitY - this.startY, this.drawOffsetX, this.drawOffsetY);
            }
            if (this.wrapY + this.deltaY < 0) {
                this.clipY = this.nextWrapY;
                graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                this.drawOffsetY = this.nextWrapY;
                if (this.debugRegions) {
                    graphics.setColor(65535);
                    graphics.fillRect(Math.max(0, this.wrapX + this.deltaX - this.width), this.nextWrapY, Math.min(this.wrapX, this.wrapX + this.deltaX) - Math.max(0, this.wrapX + this.deltaX - this.width), Math.abs(this.deltaY));
                }
                else {
                    this.drawTiles(graphics, this.startX, this.startY, this.limitX - this.startX, this.limitY - this.startY, this.drawOffsetX, this.drawOffsetY);
                }
            }
        }
        Mid.log("\u66f4\u65b0\u5de6\u4e0b\u7ed3\u675f");
    }
    
    /**
     * Paints the top-left bands for moves left and moves up, into the same upper buffer rows as
     * `drawRightUp` but to the left of, and from, the wrap column. Any part that falls before row
     * or column 0 is drawn again at `nextWrapX`/`nextWrapY` on the far side.
     */
    private void drawLeftUp(final Graphics graphics) {
        if (this.deltaX < 0) {
            final int fromX = (ScrollingTileMap.viewX - 0) / this.tileWidth * this.tileWidth;
            final int fromY = (ScrollingTileMap.viewY - 0) / this.tileHeight * this.tileHeight;
            int offsetX = this.wrapX + this.deltaX;
            final int offsetY = this.wrapY + this.deltaY;
            graphics.setClip(this.wrapX + this.deltaX, this.wrapY + this.deltaY, -this.deltaX, this.height - (this.wrapY + this.deltaY));
            if (this.debugRegions) {
                graphics.setColor(16711680);
                graphics.fillRect(this.wrapX + this.deltaX, this.wrapY + this.deltaY, -this.deltaX, this.height - (this.wrapY + this.deltaY));
            }
            else {
                this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.viewX - 0 - this.deltaX - fromX, ScrollingTileMap.drawnY - 0 + this.height - this.wrapY - fromY, offsetX, offsetY);
            }
            if (this.wrapX + this.deltaX < 0) {
                graphics.setClip(this.nextWrapX, this.wrapY + this.deltaY, -this.deltaX, this.height - (this.wrapY + this.deltaY));
                offsetX = this.nextWrapX;
                if (this.debugRegions) {
                    graphics.setColor(16711680);
                    graphics.fillRect(this.nextWrapX, this.wrapY + this.deltaY, -this.deltaX, this.height - (this.wrapY + this.deltaY));
                }
                else {
                    this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.viewX - 0 - this.deltaX - fromX, ScrollingTileMap.drawnY - 0 + this.height - this.wrapY - fromY, offsetX, offsetY);
                }
            }
            // Both axes wrapped, so the corner piece is drawn at the new wrap position on both
            // axes.
            if (this.wrapY + this.deltaY < 0) {
                graphics.setClip(this.nextWrapX, this.nextWrapY, Math.abs(this.deltaX), Math.abs(this.deltaY));
                final int wrappedOffsetY = this.nextWrapY;
                this.limitY = ScrollingTileMap.viewY - 0 + Math.abs(this.deltaY);
                this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.viewX - 0 - this.deltaX - fromX, ScrollingTileMap.drawnY - 0 + this.height - this.wrapY - fromY, offsetX, wrappedOffsetY);
            }
        }
        // Rows uncovered by moving up, for the columns from the wrap to the buffer's right edge.
        if (this.deltaY < 0) {
            final int fromX = Math.max(ScrollingTileMap.drawnX - 0, ScrollingTileMap.drawnX - 0 + this.deltaX) / this.tileWidth * this.tileWidth;
            final int fromY = (ScrollingTileMap.drawnY - 0 + this.deltaY) / this.tileHeight * this.tileHeight;
            final int offsetX = this.wrapX + this.deltaX;
            final int offsetY = this.wrapY + this.deltaY;
            this.limitX = ScrollingTileMap.drawnX - 0 + this.width - this.wrapX;
            this.limitY = ScrollingTileMap.viewY - 0 + Math.abs(this.deltaY);
            graphics.setClip(Math.max(this.wrapX, this.wrapX + this.deltaX), this.wrapY + this.deltaY, this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), -this.deltaY);
            if (this.debugRegions) {
                graphics.setColor(255);
                graphics.fillRect(Math.max(this.wrapX, this.wrapX + this.deltaX), this.wrapY + this.deltaY, this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), -this.deltaY);
            }
            else {
                this.drawTiles(graphics, fromX, fromY, this.limitX - fromX, this.limitY - fromY, offsetX, offsetY);
            }
            if (this.wrapY + this.deltaY < 0) {
                graphics.setClip(Math.max(this.wrapX, this.wrapX + this.deltaX), this.nextWrapY, this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), -this.deltaY);
                final int wrappedOffsetY = this.nextWrapY;
                if (this.debugRegions) {
                    graphics.setColor(255);
                    graphics.fillRect(Math.max(this.wrapX, this.wrapX + this.deltaX), this.nextWrapY, this.width - Math.max(this.wrapX, Math.abs(this.deltaX)), -this.deltaY);
                    return;
                }
                this.drawTiles(graphics, fromX, fromY, ScrollingTileMap.drawnX - 0 + this.width - this.wrapX - fromX, ScrollingTileMap.viewY - 0 + Math.abs(this.deltaY) - fromY, offsetX, wrappedOffsetY);
            }
        }
    }
    
    /**
     * Clears the image to black and paints every tile from one tile before the view corner through
     * its far edge, with no wrap offset. For example, `viewX` 37 with 16-pixel tiles starts at 32
     * - 16 = 16; drawn world x then becomes buffer x minus `viewX`.
     */
    private void redrawAll() {
        ScrollingTileMap.bufferGraphics = ScrollingTileMap.image.getGraphics();
        ScrollingTileMap.bufferGraphics.setColor(0);
        ScrollingTileMap.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.redrawX = ScrollingTileMap.viewX / this.tileWidth * this.tileWidth - (0 + this.tileWidth) / this.tileWidth * this.tileWidth;
        this.redrawY = ScrollingTileMap.viewY / this.tileHeight * this.tileHeight - (0 + this.tileHeight) / this.tileHeight * this.tileHeight;
        this.drawTiles(ScrollingTileMap.bufferGraphics, this.redrawX, this.redrawY, ScrollingTileMap.viewX - 0 + this.width - this.redrawX, ScrollingTileMap.viewY - 0 + this.height - this.redrawY);
        ScrollingTileMap.drawnX = ScrollingTileMap.viewX;
        ScrollingTileMap.drawnY = ScrollingTileMap.viewY;
    }
    
    /**
     * Walks tile positions from `fromX`/`fromY` through `from` + span inclusive and draws every
     * layer of each cell, bottom layer first. Negative positions are skipped one tile at a time.
     * Positions are reduced modulo the map size, so the map repeats past its edge: x 650 on a
     * 640-pixel map with 16-pixel tiles reads column 0.
     */
    private void drawTiles(final Graphics graphics, final int fromX, final int fromY, final int spanX, final int spanY, final int offsetX, final int offsetY) {
        int x = fromX;
        while (x - fromX <= spanX) {
            if (x < 0) {
                x += this.tileWidth;
                continue;
            }
            int y = fromY;
            while (y - fromY <= spanY) {
                if (y < 0) {
                    y += this.tileHeight;
                    continue;
                }
                final int cell = y % this.mapHeight / this.tileHeight * ScrollingTileMap.columns + x % this.mapWidth / this.tileWidth;
                // A cell index at or beyond the array length skips that tile.
                if (cell >= ScrollingTileMap.tileIndices[0].length) {
                    y += this.tileHeight;
                    continue;
                }
                for (int layer = 0; layer < this.layerCount; ++layer) {
                    final short tile = ScrollingTileMap.tileIndices[layer][cell];
                    if (tile >= 0) {
                        this.drawCell(graphics, x + offsetX, y + offsetY, layer, tile, ScrollingTileMap.tileTransforms[layer][cell]);
                    }
                }
                y += this.tileHeight;
            }
            x += this.tileWidth;
        }
    }
    
    /**
     * Draws with zero offsets, so buffer coordinates are world coordinates minus the view.
     */
    private void drawTiles(final Graphics graphics, final int fromX, final int fromY, final int spanX, final int spanY) {
        this.drawTiles(graphics, fromX, fromY, spanX, spanY, 0, 0);
    }
    
    /**
     * Draws one frame of the sheet with the given transform code at buffer coordinates.
     */
    private static void drawTile(final Graphics graphics, final SpriteSheet sheet, final int tile, final int x, final int y, final int transform) {
        sheet.drawFrame(graphics, tile, x, y, transform);
    }
    
    /**
     * Turns the world position into a buffer position by subtracting the view, then draws the tile
     * from this layer's sheet. If drawing throws, the error is printed and a full redraw is
     * requested for the next frame.
     */
    private void drawCell(final Graphics graphics, final int x, final int y, final int layer, final int tile, int transform) {
        // swap transform codes 4/7 and 5/6 before drawing
        if (transform == 7) {
            transform = 4;
        }
        else if (transform == 4) {
            transform = 7;
        }
        else if (transform == 5) {
            transform = 6;
        }
        else if (transform == 6) {
            transform = 5;
        }
        try {
            drawTile(graphics, this.tileSets[layer], tile, x - ScrollingTileMap.viewX + 0, y - ScrollingTileMap.viewY + 0, transform);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ScrollingTileMap.fullRedraw = true;
        }
    }
}
