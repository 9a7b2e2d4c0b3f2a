public class Item {
    public ItemTemplate template;
    public int index;
}
