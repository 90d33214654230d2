// Integer trigonometry: angles in degrees, sin and cos in 16.16, angle() in tenths of a degree.
public final class Trig {
    /**
     * Sine in 16.16 for each whole degree from 0 to 90, rounded to nearest, where 65536 is 1.0.
     */
    private static final int[] SIN = new int[91];
    /**
     * Tangent in 16.16 for each tenth of a degree from 0 to 45.0, ascending, for angle()'s binary
     * search.
     */
    private static final int[] TAN = new int[451];

    static {
        for (int i = 0; i <= 90; i++) {
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 65536.0 + 0.5);
        }
        for (int i = 0; i <= 450; i++) {
            TAN[i] = (int) (Math.tan(Math.toRadians(i / 10.0)) * 65536.0 + 0.5);
        }
    }

    static int sin(int degrees) {
        // Folds any degree count into 0 to 359 and reflects it onto the table: -90 becomes 270,
        // giving -SIN[90] = -65536.
        int a = degrees % 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 90) {
            return SIN[a];
        }
        if (a <= 180) {
            return SIN[180 - a];
        }
        if (a <= 270) {
            return -SIN[a - 180];
        }
        return -SIN[360 - a];
    }

    static int cos(int degrees) {
        return sin(degrees + 90);
    }

    // tangent of an angle below 90 degrees, in 16.16
    static int scaleOf(int degrees) {
        // At 45 degrees, both sine and cosine are SIN[45], so the quotient is 65536.
        return (int) (((long) sin(degrees) << 16) / cos(degrees));
    }

    // direction of (dx, dy) in tenths of a degree, 0 to 3599
    static int angle(int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int small = ax < ay ? ax : ay;
        int big = ax < ay ? ay : ax;
        // The smaller component over the larger is at most 1.0, so the search finds the first
        // tenth from 0 to 450 whose tangent reaches the ratio.
        int ratio = (int) (((long) small << 16) / big);
        int lo = 0;
        int hi = 450;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (TAN[mid] < ratio) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Steep vectors take 900 minus the angle, then left and lower halves are mirrored: (-10,
        // -10) gives 450, then 1350, then 2250.
        int a = ax < ay ? 900 - lo : lo;
        if (dx < 0) {
            a = 1800 - a;
        }
        if (dy < 0) {
            a = 3600 - a;
        }
        return a % 3600;
    }

    static int distance(int dx, int dy) {
        // Squares and their sum are taken in long so large components do not overflow; the root is
        // truncated toward zero.
        return (int) Math.sqrt((double) ((long) dx * dx + (long) dy * dy));
    }
}
