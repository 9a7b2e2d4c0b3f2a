public class ItemList extends java.util.Vector {
    public ItemList() {
    }
}
