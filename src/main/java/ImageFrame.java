/**
 * A rectangle of an auto effect's image (AutoEffect's layout).
 */
public class ImageFrame {
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * All four fields start at 0 until the caller sets them.
     */
    public ImageFrame() {
    }
}
