/**
 * Settings kept in the record store, each under its own name ("acc", "pass", "indLanguage", ...).
 */
public class Preferences {
    /** The record as UTF-8 text, or null. */
    public static String get(String key) {
        byte[] d = RecordStorage.load(key);
        try {
            // A missing record gives null; UTF-8 is always supported on Java, so the catch is not
            // expected to run.
            return d == null ? null : new String(d, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    /** The record as a number written as text (or a single byte); 0 when absent or not a number. */
    public static int getInt(String key) {
        byte[] d = RecordStorage.load(key);
        if (d == null || d.length == 0) {
            return 0;
        }
        try {
            // trim drops spaces around a number before parsing.
            return Integer.parseInt(new String(d, "UTF-8").trim());
        } catch (Exception e) {
            // A one-byte record that is not a number is read as that signed byte, so 0xFF gives
            // -1.
            return d.length == 1 ? d[0] : 0;
        }
    }

    /** Stores text as UTF-8. */
    static void put(String key, String value) {
        // A null value throws NullPointerException here, since getBytes is called on it.
        try {
            RecordStorage.save(key, value.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
        }
    }

    public static byte[] readRecord(String key) {
        // Raw bytes, same as loadRecord.
        return RecordStorage.load(key);
    }

    public static byte[] loadRecord(String key) {
        return RecordStorage.load(key);
    }

    public static void saveRecord(String key, byte[] data) {
        RecordStorage.save(key, data);
    }

    public static void writeRecord(String key, byte[] data) {
        // Same as saveRecord.
        RecordStorage.save(key, data);
    }
}
