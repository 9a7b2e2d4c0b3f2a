/**
 * Holds the item filter config in force: loaded from "ItemFilterV1" on first use, replaced by
 * store() once the panel's copy is saved. The Del and Throw id lists are read from it by key
 * (ConfigKeys.DELETE_IDS, THROW_IDS).
 */
public class ConfigStore {
    /**
     * Loaded lazily by current(); callers only ever get copies, never this object itself.
     */
    private static ItemFilterConfig config;
    /** True while the filter panel is open; auto-play then leaves the bag alone. */
    static boolean editing;

    private static synchronized ItemFilterConfig current() {
        if (config == null) config = ItemFilterConfig.load();
        return config;
    }

    /** A copy of the stored config, for editing. */
    public static ItemFilterConfig get() { return current().copy(); }

    /** A copy of one stored id list: the Del ids (DELETE_IDS) or the Throw ids (THROW_IDS). */
    public static short[] read(int key) {
        ItemFilterConfig c = current();
        // Any key other than DELETE_IDS yields the Throw list.
        return ItemFilterConfig.copyShorts(key == ConfigKeys.DELETE_IDS ? c.deleteIds : c.throwIds);
    }

    /** Writes the config in force again (on disconnect), if one was loaded; a failure is ignored. */
    public static synchronized void save() {
        // Every Throwable is swallowed, so disconnect handling goes on even if writing fails.
        try { if (config != null) config.copy().save(); } catch (Throwable t) { }
    }

    public static void setEditing(boolean on) { editing = on; }

    /** Saves c (ItemFilterConfig.save validates, writes and reads back) and makes it the config in force. */
    public static synchronized void store(ItemFilterConfig c) {
        // Saved first: if save throws, the old config stays in force.
        c.save();
        // A copy is kept, so later edits to c do not change the config in force.
        config = c.copy();
    }
}
