/*
 * Integer trigonometry on a 256-step circle with sines scaled by 4096. A quarter-wave table is
 * mirrored into sin, and cos is sin shifted by 64. scale multiplies a length by a scaled sine and
 * rounds. angleOf recovers a direction by binary search over the same functions, and distance uses
 * an integer square root. The projectX/offsetX/angleTo/distanceAngle style methods only forward to
 * these.
 */
package app.game;

/**
 * 整数三角函数：一圈 256 步，0 = 右(+x)，64 = 下(+y)，128 = 左，192 = 上。
 * 正弦值放大 4096 倍（<<12）；长度与坐标可以是 <<12 的定点数，中间结果用 long 防止溢出。
 */
public final class MathUtil {

    /** 0..64 步（四分之一圈）的正弦表，4096 = 1.0 */
    private static final int[] SIN_TABLE = {
        0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1285, 1380, 1474,
        1567, 1660, 1751, 1842, 1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520, 2598, 2675, 2751, 2824,
        2896, 2967, 3035, 3102, 3166, 3229, 3290, 3349, 3406, 3461, 3513, 3564, 3612, 3659, 3703, 3745,
        3784, 3822, 3857, 3889, 3920, 3948, 3973, 3996, 4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095,
        4096
    };

    /** 正弦 * 4096，角度任意（按 256 取模） */
    private static int sin(int angle) {
        // The mask wraps any int, negatives included: -1 becomes 255 and 256 becomes 0.
        angle &= 255;
        if (angle <= 64) {
            return SIN_TABLE[angle];
        }
        if (angle <= 128) {
            // The second quadrant mirrors the first: sin(96) reads SIN_TABLE[32] = 2896.
            return SIN_TABLE[128 - angle];
        }
        if (angle <= 192) {
            // The third quadrant negates the first: sin(160) = -SIN_TABLE[32] = -2896.
            return -SIN_TABLE[angle - 128];
        }
        return -SIN_TABLE[256 - angle];
    }

    /** 余弦 * 4096 */
    private static int cos(int angle) {
        return sin(angle + 64);
    }

    /** length * sin / 4096，四舍五入 */
    private static int scale(int length, int sine) {
        long v = (long) length * sine;
        // Adding 2048 before shifting by 12 rounds: length 3 with sine 2896 gives (8688 + 2048) >>
        // 12 = 2.
        return (int) ((v + 2048) >> 12);
    }

    /** 极坐标转 x：length * cos(angle) */
    public static int polarX(int length, int angle) {
        return scale(length, cos(angle));
    }

    /** 极坐标转 y：length * sin(angle) */
    public static int polarY(int length, int angle) {
        return scale(length, sin(angle));
    }

    public static int projectX(int length, int angle) {
        return polarX(length, angle);
    }

    public static int projectY(int length, int angle) {
        return polarY(length, angle);
    }

    public static int offsetX(int length, int angle) {
        return polarX(length, angle);
    }

    public static int offsetY(int length, int angle) {
        return polarY(length, angle);
    }

    /** 向量 (dx, dy) 的方向，0..255；(0,0) 返回 0 */
    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long ax = dx < 0 ? -(long) dx : (long) dx;
        long ay = dy < 0 ? -(long) dy : (long) dy;
        // 第一象限内二分查找：f(a) = ay*cos(a) - ax*sin(a) 随 a 递减，符号变化处即为角度
        int lo = 0;
        int hi = 64;
        // f(lo) stays >= 0 throughout, since f(0) = ay * 4096. The loop halves [lo, hi] until the
        // two are adjacent. For (1, 1) the zero sits at 32, so lo ends at 32 and hi at 33.
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (ay * cos(mid) - ax * sin(mid) >= 0) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        long fLo = ay * cos(lo) - ax * sin(lo);
        long fHi = ay * cos(hi) - ax * sin(hi);
        if (fLo < 0) {
            fLo = -fLo;
        }
        if (fHi < 0) {
            fHi = -fHi;
        }
        // Picks whichever endpoint has the smaller |f|, i.e. the closer table step.
        int a = fHi < fLo ? hi : lo;
        // Maps the first-quadrant angle back using the signs. (1, -1) gives (256 - 32) & 255 =
        // 224, and (-1, 1) gives 128 - 32 = 96. The mask turns 256 into 0 when a is 0.
        if (dx >= 0) {
            return dy >= 0 ? a : (256 - a) & 255;
        }
        return dy >= 0 ? 128 - a : 128 + a;
    }

    public static int angleTo(int dx, int dy) {
        return angleOf(dx, dy);
    }

    /** 向量长度，取整；超出 int 时返回 Integer.MAX_VALUE */
    public static int distance(int dx, int dy) {
        long ax = dx < 0 ? -(long) dx : (long) dx;
        long ay = dy < 0 ? -(long) dy : (long) dy;
        int shift = 0;
        // Both components are halved until each fits in 30 bits, so the sum of squares (at most
        // 2^61) fits in a long. The root is then shifted back up, which loses the low bits.
        while (ax > 0x3fffffffL || ay > 0x3fffffffL) {
            ax >>= 1;
            ay >>= 1;
            shift++;
        }
        long r = sqrt(ax * ax + ay * ay) << shift;
        return r > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) r;
    }

    public static int distanceAngle(int dx, int dy) {
        return distance(dx, dy);
    }

    /** amp * sin(phase)，phase 可以是 256（等于 0） */
    public static int waveOffset(int amp, int phase) {
        return scale(amp, sin(phase));
    }

    /** 非负 long 的整数平方根（向下取整） */
    private static long sqrt(long n) {
        long root = 0;
        // Bit-by-bit root: bit starts at the largest power of four not above n, and each step
        // decides one bit of the root. For n = 10, bit starts at 4, root becomes 4 and then 3, and
        // 3 is returned.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
