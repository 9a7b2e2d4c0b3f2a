import java.util.Hashtable;

public class ResourceCache {
    public static Hashtable imageCache;
}
