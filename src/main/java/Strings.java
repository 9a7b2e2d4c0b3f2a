public class Strings {
    public static String BACK;
    public static String ENTERING_GAME;
    public static String EXTRA_A;
    public static String EXTRA_B;
    public static String HOME;
    public static String USE;
    public static String message;
}
