import java.util.Hashtable;

public class EffectStore {
    public static Hashtable dataCache;
    public static EffectImage getImage(short a0, int a1) { return null; }
}
