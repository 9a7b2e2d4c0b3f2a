/**
 * A part of a skill effect: a rectangle of one of its images (EffectStore.getImage).
 */
public class SpritePart {
    public int imageId;
    /**
     * Size of the rectangle cut from the image.
     */
    public int width;
    public int height;
    /**
     * The source corner in the image is narrowed to short by the constructor, so values beyond the
     * short range wrap.
     */
    public short srcX;
    public short srcY;

    /** The version 1 layout; id is the part's number in the file, not kept. */
    public SpritePart(int id, int imageId, int srcX, int srcY, int width, int height) {
        // Drops id and delegates, so both layouts build identical parts.
        this(imageId, srcX, srcY, width, height);
    }

    /** The older layout, one byte each. */
    public SpritePart(int imageId, int srcX, int srcY, int width, int height) {
        this.imageId = imageId;
        this.srcX = (short) srcX;
        this.srcY = (short) srcY;
        this.width = width;
        this.height = height;
    }
}
