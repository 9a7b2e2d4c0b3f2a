public class ScreenManager {
    public static Object current;
}
