/*
 * Keeps one shared MobTemplate per template id in a static table that forId fills on demand.
 * Mob.getTemplate goes through it, so all mobs of an id share one object.
 */
import java.util.Hashtable;

/**
 * What all mobs of one template share. The mob message brings it with each mob.
 */
public class MobTemplate {
    public int baseHp;
    public String name = "";

    private static Hashtable templates = new Hashtable();

    /** The template of that id, created empty the first time it is asked for. */
    public static MobTemplate forId(int id) {
        // Lookup and insert under one lock, so two threads asking for a new id get the same
        // instance.
        synchronized (templates) {
            Integer key = new Integer(id);
            MobTemplate t = (MobTemplate) templates.get(key);
            if (t == null) {
                t = new MobTemplate();
                templates.put(key, t);
            }
            return t;
        }
    }
}
