/*
 * Checks MathUtil's 256-step angles, polar conversions and distances, with plain integers and with
 * values shifted by 12 bits, and checks Rect overlap at the edges. The assertions fix angle 0
 * along +x, 64 along +y, 128 along -x and 192 along -y.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void axesAndDiagonals() {
        assertEquals(0, MathUtil.angleOf(10, 0));
        assertEquals(64, MathUtil.angleOf(0, 10));
        assertEquals(128, MathUtil.angleOf(-10, 0));
        assertEquals(192, MathUtil.angleOf(0, -10));
        assertEquals(32, MathUtil.angleOf(7, 7));
        assertEquals(96, MathUtil.angleOf(-7, 7));
        assertEquals(160, MathUtil.angleOf(-7, -7));
        assertEquals(224, MathUtil.angleOf(7, -7));
        // A zero vector yields angle 0.
        assertEquals(0, MathUtil.angleOf(0, 0));
        assertEquals(MathUtil.angleOf(-30, 11), MathUtil.angleTo(-30, 11));
    }

    @Test
    public void everyAngleBackThroughPolar() {
        // The lengths are 100 plain, 100 shifted by 12 bits, and 3 shifted by 12 bits.
        int[] lengths = {100, 100 << 12, 3 << 12};
        for (int i = 0; i < lengths.length; i++) {
            for (int a = 0; a < 256; a++) {
                int x = MathUtil.polarX(lengths[i], a);
                int y = MathUtil.polarY(lengths[i], a);
                assertEquals("angle " + a + " length " + lengths[i], a, MathUtil.angleOf(x, y));
                assertEquals(x, MathUtil.projectX(lengths[i], a));
                assertEquals(y, MathUtil.offsetY(lengths[i], a));
                int d = MathUtil.distance(x, y);
                // The tolerance grows with length: for 100 << 12 (409600) it is 1 + 819 = 820.
                assertTrue(Math.abs(d - lengths[i]) <= 1 + lengths[i] / 500);
            }
        }
    }

    @Test
    public void fixedPointInputs() {
        assertEquals(MathUtil.angleOf(170, -200), MathUtil.angleOf(170 << 12, -200 << 12));
        assertEquals(5 << 12, MathUtil.distance(3 << 12, -(4 << 12)));
        assertEquals(MathUtil.distance(3, 4), MathUtil.distanceAngle(3, 4));
        // Extreme components must still give a positive distance.
        assertTrue(MathUtil.distance(Integer.MAX_VALUE, Integer.MIN_VALUE) > 0);
        // Angle 128 is a half turn, so x flips sign at full length.
        assertEquals(-(7 << 12), MathUtil.polarX(7 << 12, 128));
        assertEquals(0, MathUtil.distance(0, 0));
    }

    @Test
    public void waveOffset() {
        // waveOffset follows a sine with amplitude equal to the first argument over a 256-step
        // period: 0 at 0, the peak at 64, the trough at 192, and 0 again at 256.
        assertEquals(0, MathUtil.waveOffset(100, 0));
        assertEquals(100, MathUtil.waveOffset(100, 64));
        assertEquals(-100, MathUtil.waveOffset(100, 192));
        assertEquals(0, MathUtil.waveOffset(100, 256));
    }

    /** 像 EnemyPattern.computeVector / Unit.computeStep 那样：瞄准一次，然后直线飞行 */
    @Test
    public void aimedShotReachesTarget() {
        // From (88,100), a shot aimed once moves 3 pixels per step in 12-bit fixed point. It must
        // close in for the first five steps and pass within 3 pixels of the target within 100
        // steps.
        int[][] targets = {{150, 40}, {-160, 30}, {-120, -90}, {20, -170}, {-3, 140}, {-175, 0}};
        for (int i = 0; i < targets.length; i++) {
            int x = 88 << 12;
            int y = 100 << 12;
            int tx = x + (targets[i][0] << 12);
            int ty = y + (targets[i][1] << 12);
            int angle = MathUtil.angleOf(tx - x, ty - y);
            int stepX = MathUtil.projectX(3 << 12, angle);
            int stepY = MathUtil.projectY(3 << 12, angle);
            int last = MathUtil.distance(tx - x, ty - y);
            int best = last;
            for (int n = 0; n < 100; n++) {
                x += stepX;
                y += stepY;
                int d = MathUtil.distance(tx - x, ty - y);
                if (d < best) {
                    best = d;
                }
                if (n < 5) {
                    assertTrue(d < last);
                }
                last = d;
            }
            // Shifting right by 12 turns the miss distance back into pixels.
            assertTrue("target " + i + " missed by " + (best >> 12), best < (3 << 12));
        }
    }

    @Test
    public void rectOverlapAtEdges() {
        // Rects behave as half-open: (0,0,10,10) ends at x 10, so a rect starting at 10 does not
        // touch it. After set(20,20,4,4), a 20-wide rect from 0 stops at 20 and misses, while a
        // 21-wide one overlaps by one pixel.
        Rect a = new Rect(0, 0, 10, 10);
        assertFalse(a.intersects(new Rect(10, 0, 5, 5)));
        assertFalse(a.intersects(new Rect(-5, 0, 5, 5)));
        assertFalse(a.intersects(new Rect(0, 10, 5, 5)));
        assertFalse(a.intersects(new Rect(0, -5, 5, 5)));
        assertTrue(a.intersects(new Rect(9, 9, 5, 5)));
        assertTrue(a.intersects(new Rect(-4, -4, 5, 5)));
        assertTrue(a.intersects(new Rect(2, 2, 3, 3)));
        assertTrue(new Rect(2, 2, 3, 3).intersects(a));
        a.set(20, 20, 4, 4);
        assertFalse(a.intersects(new Rect(0, 0, 20, 20)));
        assertTrue(a.intersects(new Rect(0, 0, 21, 21)));
    }
}
