/**
 * Works on the item the server points at through hook 16 (ItemTask.item): uses it once it is
 * handed over. It hunts, loots the items of that kind, and in mode 4 also collects every type-26
 * item.
 */
public class ItemTask extends BotBehavior {
    public static Item item;
    public static int mode;
    /**
     * Set by refresh and cleared by onTick, so each hand-over is used once; volatile so a set made
     * on another thread is seen by the next tick.
     */
    private static volatile boolean handed;

    /** A new item was handed over (hook 16). */
    public static void refresh() {
        handed = true;
    }

    protected void onTick() {
        if (isIdleNow()) {
            reviveOrReturn(true);
            return;
        }
        // Read once into a local, so an item swapped in mid-tick cannot split the use and the loot
        // between two items.
        Item it = item;
        if (handed && it != null) {
            handed = false;
            Service.getInstance().useItem(it.index);
            sleep(100L);
        }
        // With no item or no template, -1 is passed in place of a template id.
        lootItems(it != null && it.template != null ? it.template.id : -1);
        if (updateZoneRequest()) {
            return;
        }
        runCombatStep(-1, encodeFlags(true, Actor.huntElite, Actor.huntBoss));
    }

    public String toString() {
        return AutoControl.nameOf(4);
    }
}
