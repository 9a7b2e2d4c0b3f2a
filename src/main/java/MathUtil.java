public class MathUtil {
    public static int abs(int a0) { return 0; }
    public static int atan2(int a0, int a1) { return 0; }
    public static int cos(int a0) { return 0; }
    public static int sin(int a0) { return 0; }
    public static int distance(int a0, int a1, int a2, int a3) { return 0; }
    public static int normalize(int a0) { return 0; }
}
