import java.util.Enumeration;

public final class ItemRegistry {
    // Item templates keyed by their id.
    public static SyncHashtable registry =
        new SyncHashtable();

    public static void register(
        ItemTemplate template) {
        // Keys are boxed Short, so lookups must use a Short key. An Integer with the same value is
        // not equal to it and finds nothing.
        Short id =
            new Short(template.id);
        // A template with an id already present replaces the earlier one.
        registry.put(id, template);
    }

    // Finds a template by name whose subtype is 2 or the given type.
    public static ItemTemplate findByName(
        String name, byte type) {
        // Linear scan. When several templates match, the first in hashtable order wins, and that
        // order is not defined.
        Enumeration items =
            registry.elements();
        while(items.hasMoreElements()) {
            ItemTemplate template =
                (ItemTemplate) items.nextElement();
            if(!template.name.equals(name))
                continue;
            if(template.subtype == 2 ||
               template.subtype == type)
                return template;
        }
        return null;
    }

    // Looks up a template by item id; null when unknown.
    public static ItemTemplate findById(
        short id) {
        Short key = new Short(id);
        return(ItemTemplate)registry.get(key);
    }

    // Returns the sell price of a registered item.
    public static short sellPriceOf(
        short id) {
        // Throws NullPointerException when the id is not registered.
        return findById(id).sellPrice;
    }
}
