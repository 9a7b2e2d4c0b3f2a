/*
 * Stores each setting in its own RMS store named by its key, using the first record only: load
 * reads it and save overwrites or adds it. Each call opens and closes the store, so none stays
 * open between calls.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The one record store: one record per store name, replaced on save.
 */
public class RecordStorage {
    /** The stored record, or null when there is none or it cannot be read. */
    public static byte[] load(String name) {
        RecordStore rs = null;
        try {
            // false: a store that does not exist throws, which the catch turns into null instead
            // of creating one.
            rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // Only the first enumerated record is read.
            return e.hasNextElement() ? rs.getRecord(e.nextRecordId()) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, the returns included.
            close(rs);
        }
    }

    /** Stores the record in place of the old one; a failure is printed and leaves the old one. */
    public static void save(String name, byte[] data) {
        RecordStore rs = null;
        try {
            // true creates the store on the first save.
            rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                // Overwrites the first record in place; any later records stay as they are.
                rs.setRecord(e.nextRecordId(), data, 0, data.length);
            } else {
                // Null data throws on data.length; the catch prints it and nothing is stored.
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("record store " + name + ": " + e);
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
