public class TouchHandler {
    public static int focusedIndex;
    public static boolean isTapped(Button a0) { return false; }
    public static void reset() {}
}
