/**
 * An item in the own bag; index is what the use request names.
 */
public class Item {
    public ItemTemplate template;
    public int index;
}
