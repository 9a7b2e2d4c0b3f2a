public class AutoControl {
    public static boolean alarmOn;
    public static boolean busy;
    public static void advance() {}
    public static void alarm() {}
    public static boolean isLeaderReady() { return false; }
    public static boolean isPickDone() { return false; }
    public static void resume() {}
    public static void suspend() {}
}
