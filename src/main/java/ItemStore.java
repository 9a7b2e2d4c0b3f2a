/*
 * Keeps the bag as a Vector of StoredItem, which read() replaces whole from a bag message, and
 * lets the item filter act on it. applyFilter walks the bag and asks decide() about each item. For
 * each match it sends the delete or throw request and removes the item at once. read and
 * applyFilter both synchronize on the one instance, so a bag message never lands in the middle of
 * a filter pass. Lookups by name return the first match in bag order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The bag's items (StoredItem) in bag order, found by name for the game menu. Filled from the bag
 * message; the item filter deletes or throws from here.
 */
public class ItemStore {
    /** Filter decisions, which are also the request codes. */
    static final int KEEP = 0, DELETE = 50, THROW = 51;
    /** Template categories the filter names beside ItemTemplate.isEquipment/isSpecial. */
    static final int WEAPON = 1, STONE = 26;

    private static final ItemStore instance = new ItemStore();

    /**
     * read() replaces this Vector rather than changing it, so a reader holding the old one keeps
     * the old bag.
     */
    public Vector items = new Vector();
    /** Number of bag slots. */
    public int slots;

    public static ItemStore getInstance() { return instance; }

    public boolean containsName(String name) { return findByName(name) != null; }

    /** The first stored item of that name, or null. */
    public StoredItem findByName(String name) {
        Vector v = items;
        // A null name never enters the loop and gives null.
        for (int i = 0; name != null && i < v.size(); i++) {
            StoredItem it = (StoredItem) v.elementAt(i);
            if (name.equals(it.name)) return it;
        }
        return null;
    }

    /** Drops the first stored item of that name. */
    public void removeByName(String name) { items.removeElement(findByName(name)); }

    /**
     * The slot count from the last bag message, less the items held; it grows as applyFilter
     * removes items.
     */
    public int freeSlots() { return slots - items.size(); }

    /**
     * Replaces the store with the bag of a bag message (README: 19). An unknown template id gets a
     * template of no category, so only the Del/Throw lists can match it.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        Vector list = new Vector();
        // Two header bytes: the slot count, then the item count. Each item follows in 10 bytes:
        // index, a short id, level, upgrade, a locked flag and an int expiry.
        int size = in.readUnsignedByte(), n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            StoredItem it = new StoredItem();
            it.index = in.readUnsignedByte();
            short id = in.readShort();
            it.level = in.readUnsignedByte();
            it.upgrade = in.readUnsignedByte();
            it.locked = in.readBoolean();
            it.expires = in.readInt();
            // An unknown id gets a template named "#" and the id, for example "#305".
            if ((it.template = ItemRegistry.findById(id)) == null)
                it.template = new ItemTemplate(id, (byte) -1, (byte) 0, "#" + id, "", (byte) 0, (short) 0, (short) 1, false);
            it.name = it.template.name;
            it.type = it.template.subtype;
            list.addElement(it);
        }
        // Assigned only after every item has been read, so an IOException partway leaves the old
        // bag in place.
        slots = size;
        items = list;
    }

    /**
     * Deletes or throws every item the filter matches, each with its request (50 delete, 51 throw,
     * payload the bag slot), and drops it from the store at once so it is not sent twice before
     * the next bag arrives. run: 0 now (AirUnit.refresh), 1 during AK, 2 during Tàn sát; auto-play
     * waits while the panel edits. Returns the number of requests sent.
     */
    public synchronized int applyFilter(ItemFilterConfig c, int run) {
        // run 0 ignores ConfigStore.editing; the other runs send nothing while it is set.
        if (!c.enabled || run != 0 && ConfigStore.editing) return 0;
        // run 1 needs useTanSat and run 2 needs useTanSatOther; any other non-zero run passes this
        // check.
        if (run == 1 && !c.useTanSat || run == 2 && !c.useTanSatOther) return 0;
        // "Only when nearly full": nothing until the free slots fall to the threshold, then every match.
        if (c.onlyWhenNearlyFull && freeSlots() > c.freeSlotThreshold) return 0;
        int sent = 0;
        for (int i = 0; i < items.size(); i++) {
            StoredItem it = (StoredItem) items.elementAt(i);
            int d = decide(c, it);
            if (d == KEEP) continue;
            Service.send(d, new int[] {it.index}, new int[] {1});
            // The i-- is needed because removing shifts the next item into i, which would
            // otherwise be skipped.
            items.removeElementAt(i--);
            sent++;
        }
        return sent;
    }

    /**
     * The filter's rules for one item. Del and Throw ids come first and win over every keep flag
     * (Del over Throw); the automatic rules keep locked, upgraded and expiring items unless allowed,
     * then delete stones up to the stone level and the items of an enabled level list.
     */
    static int decide(ItemFilterConfig c, StoredItem it) {
        ItemTemplate t = it.template;
        // The Del list is checked before the Throw list, so an id in both lists is deleted.
        if (contains(c.deleteIds, t.id)) return DELETE;
        if (contains(c.throwIds, t.id)) return THROW;
        // Any one disallowed flag keeps the item; each && binds before the ||.
        if (it.locked && !c.allowLocked || it.upgrade > 0 && !c.allowUpgraded || it.expires > 0 && !c.allowExpiring) return KEEP;
        // Example with maxStoneLevel 3: a level 0 stone is kept, level 2 is deleted and level 4 is
        // kept.
        if (t.category == STONE) return c.deleteStones && it.level >= 1 && it.level <= c.maxStoneLevel ? DELETE : KEEP;
        boolean on;
        String levels;
        // The weapon category is tested first, so a weapon uses the weapon list even if
        // isEquipment is also true.
        if (t.category == WEAPON) { on = c.useWeaponLevel; levels = c.weaponLevels; }
        else if (t.isEquipment()) { on = c.useEquipLevel; levels = c.equipLevels; }
        else if (t.isSpecial()) { on = c.useOtherLevel; levels = c.otherLevels; }
        else return KEEP;
        return on && ItemFilterConfig.isLevelInList(levels, it.level) ? DELETE : KEEP;
    }

    private static boolean contains(short[] ids, short id) {
        // A null list matches nothing.
        for (int i = 0; ids != null && i < ids.length; i++) if (ids[i] == id) return true;
        return false;
    }
}
