/*
 * Holds one image of a skill effect's parts, empty until its message arrives.
 */
import javax.microedition.lcdui.Image;

/**
 * An image of a skill effect's parts (EffectStore.getImage); null until message 67 brings it.
 */
public class EffectImage {
    public Image image;
}
