public class ConfigStore {
    public static ItemFilterConfig get() { return null; }
    public static short[] read(int a0) { return null; }
    public static void save() {}
    public static void setEditing(boolean a0) {}
    public static void store(ItemFilterConfig a0) {}
}
