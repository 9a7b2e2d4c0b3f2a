import java.util.Hashtable;

// Images received from the server.
public class ResourceCache {
    /**
     * Item icons keyed by the item id as a String (ItemIcon's key); filled by GameListener from the
     * item templates message.
     */
    public static Hashtable imageCache = new Hashtable();
}
