public class Preferences {
    public static String get(String a0) { return null; }
    public static int getInt(String a0) { return 0; }
    public static byte[] readRecord(String a0) { return null; }
    public static byte[] loadRecord(String a0) { return null; }
    public static void saveRecord(String a0, byte[] a1) {}
    public static void writeRecord(String a0, byte[] a1) {}
}
