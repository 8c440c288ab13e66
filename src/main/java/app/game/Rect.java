/*
 * A mutable axis-aligned rectangle whose intersects test uses strict comparisons, so rectangles
 * that only share an edge do not overlap; intersects(null) returns false.
 */
package app.game;

/** 矩形：左上角 (x, y)，宽 width，高 height */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** 是否相交（只有边相接不算相交） */
    public final boolean intersects(Rect other) {
        if (other == null) {
            return false;
        }
        // Example: (0,0,10,10) against (10,0,5,5) fails 10 < 10, so the two are not intersecting.
        return x < other.x + other.width && other.x < x + width
                && y < other.y + other.height && other.y < y + height;
    }
}
