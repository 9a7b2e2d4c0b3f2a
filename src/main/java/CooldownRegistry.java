/**
 * Static table keyed by each Cooldown's id, so a cooldown can be looked up again by its id.
 */
public final class CooldownRegistry {
    private static SyncHashtable registry = new SyncHashtable();

    public static void register(Cooldown cd) {
        registry.put(new Short(cd.id), cd);
    }

    public static Cooldown find(short id) {
        return (Cooldown) registry.get(new Short(id));
    }
}
