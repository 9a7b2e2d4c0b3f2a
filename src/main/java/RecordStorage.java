public class RecordStorage {
    public static byte[] load(String a0) { return null; }
    public static void save(String a0, byte[] a1) {}
}
