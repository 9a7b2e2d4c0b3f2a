/*
 * Holds one cached auto-effect image with two times: when it was requested and when it was last
 * drawn.
 */
import javax.microedition.lcdui.Image;

/**
 * An auto effect's image in AutoEffect's cache, with when it was requested and last drawn.
 */
public class AutoEffectImage {
    public Image image;
    public long requestedAt;
    public long lastAccess;
    public AutoEffectImage() {
    }
}
