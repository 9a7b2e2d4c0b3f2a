/**
 * A picture of an auto effect: image rectangles (ImageFrame indices) at offsets from its point.
 */
public class Clip {
    /**
     * Entry i of each array describes one placed image rectangle.
     */
    public short[] offsetsX;
    public short[] offsetsY;
    public byte[] imageIndices;
    public Clip() {
    }
}
