// One item definition with a display name.
public final class ItemInfo {
    /**
     * Selects the range width in ItemEntry.toRangeString.
     */
    public int typeId;
    // Category 9 shows its value as a decimal number.
    public int category;
    // Name with a "#" placeholder for the level.
    public String displayName;
}
