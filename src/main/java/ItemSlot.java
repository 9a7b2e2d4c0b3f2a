/**
 * Plain data holder for a category, row count, min and max value, and text.
 */
public final class ItemSlot {
    public ItemCategory type;
    public int rows;
    public int minValue;
    public int maxValue;
    public String text = "";
}
