import java.util.Vector;

public class ItemStore {
    public Vector items;
    public static ItemStore getInstance() { return null; }
    public boolean containsName(String a0) { return false; }
    public StoredItem findByName(String a0) { return null; }
    public void removeByName(String a0) {}
}
