// Static item definition stored by the client.
public final class ItemTemplate {
    // Item id, the key in ItemRegistry.
    public short id;
    public byte category;
    // Subtype 2 matches every type in ItemRegistry.findByName.
    public byte subtype;
    public String name;
    public String description;
    public byte grade;
    /**
     * Being a short, the price is at most 32767.
     */
    public short sellPrice;
    public short maxStack;
    public boolean tradable;

    public ItemTemplate(
        short id, byte category, byte subtype, String name,
        String description, byte grade, short sellPrice,
        short maxStack, boolean tradable) {
        this.id = id;
        this.category = category;
        this.subtype = subtype;
        this.name = name;
        this.description = description;
        this.grade = grade;
        this.sellPrice = sellPrice;
        this.maxStack = maxStack;
        this.tradable = tradable;
    }

    // Categories 0 to 15.
    public boolean isEquipment() {
        // category is a signed byte, so negative values fail both of these checks.
        return category >= 0 && category <= 15;
    }

    // Categories 23 to 25.
    public boolean isSpecial() {
        return category >= 23 && category <= 25;
    }
}
