public class StoredItem {
    public int type;
    public String name;
}
