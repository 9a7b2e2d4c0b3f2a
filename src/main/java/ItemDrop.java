// An item template with an amount and a label.
public final class ItemDrop {
    /**
     * All fields are final and set only by the constructor.
     */
    public final ItemTemplate template;
    public final int amount;
    public final String label;

    public ItemDrop(
        ItemTemplate template, int amount, String label) {
        this.template = template;
        this.amount = amount;
        this.label = label;
    }
}
