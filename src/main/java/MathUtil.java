/**
 * Integer maths for the game: angles in degrees (0..359), sine and cosine scaled by 1024.
 */
public class MathUtil {
    /**
     * SIN[d] is sin(d degrees) * 1024 for d = 0..359; cos reads the same table 90 degrees ahead.
     */
    private static final int[] SIN = new int[360];
    // TAN[d] is tan(d degrees) * 1024 for d = 0..45.
    private static final int[] TAN = new int[46];

    static {
        for (int d = 0; d < 360; d++) {
            // floor(v + 0.5) rounds to nearest, so sin 30 gives 512.
            SIN[d] = (int) Math.floor(Math.sin(Math.toRadians(d)) * 1024 + 0.5);
        }
        for (int d = 0; d <= 45; d++) {
            TAN[d] = (int) Math.floor(Math.tan(Math.toRadians(d)) * 1024 + 0.5);
        }
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    /** The angle of the vector (x, y), so that cos gives x and sin gives y. */
    public static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        int ax = abs(x);
        int ay = abs(y);
        // Smaller side over larger keeps the ratio in 0..1024, which the 0..45 table covers.
        // Example (10, 20): ratio 512 gives atanRatio 27, so a = 90 - 27 = 63.
        int a = ax >= ay ? atanRatio((long) ay * 1024 / ax) : 90 - atanRatio((long) ax * 1024 / ay);
        // Mirrors into the left half, then below the x axis: (-10, -20) goes 63, then 117, then
        // 243.
        if (x < 0) {
            a = 180 - a;
        }
        if (y < 0) {
            a = 360 - a;
        }
        // Needed because 360 - 0 gives 360, which normalize maps to 0.
        return normalize(a);
    }

    // Degrees 0..45 whose tangent (times 1024) is closest to r (0..1024).
    private static int atanRatio(long r) {
        int d = 0;
        // Stops at the largest d whose tangent does not exceed r.
        while (d < 45 && TAN[d + 1] <= r) {
            d++;
        }
        // Steps up only when the next tangent is strictly nearer; a tie keeps the lower degree.
        if (d < 45 && TAN[d + 1] - r < r - TAN[d]) {
            d++;
        }
        return d;
    }

    public static int cos(int angle) {
        return SIN[normalize(angle + 90)];
    }

    public static int sin(int angle) {
        return SIN[normalize(angle)];
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // Squares are summed in long so they do not overflow int; the root is truncated, so (0,0)
        // to (1,1) gives 1.
        long dx = x1 - x2;
        long dy = y1 - y2;
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }

    public static int normalize(int angle) {
        // % keeps the sign, so -90 stays -90 and then becomes 270.
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }
}
