/**
 * One item of the bag as the game menu and the item filter see it: its slot, its template and the
 * values the filter's rules test.
 */
public class StoredItem {
    /** The template's subtype (ItemRegistry.findByName's type); type 2 gets a "Use" entry in the menu. */
    public int type;
    public String name;
    /** Bag slot, the index that use, delete and throw requests carry. */
    public int index;
    /**
     * The template the item was made from.
     */
    public ItemTemplate template;
    /**
     * The item's level, one of the values the filter's rules test.
     */
    public int level;
    /** Upgrade level (+N); 0 when not upgraded. */
    public int upgrade;
    /**
     * Whether the item is locked; a value the filter also sees.
     */
    public boolean locked;
    /** Seconds left before the item expires; 0 for an item without a time limit. */
    public int expires;
}
