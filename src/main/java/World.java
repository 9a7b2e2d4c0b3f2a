import java.util.Vector;

public class World {
    public static Vector objects;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
}
