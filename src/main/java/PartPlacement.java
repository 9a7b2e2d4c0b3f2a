/**
 * Where a frame of a skill effect draws one of its parts: an offset from the effect's point,
 * mirrored when mirror is 1; layer 0 is drawn behind (primaryParts), others in front.
 */
public class PartPlacement {
    public short offsetX;
    public short offsetY;
    public int partIndex;
    /**
     * Only 1 mirrors the part; other values draw it as is.
     */
    public byte mirror;
    public byte layer;

    /**
     * mirror and layer stay 0, so the part is drawn unmirrored and behind until they are set.
     */
    public PartPlacement(short offsetX, short offsetY, int partIndex) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.partIndex = partIndex;
    }
}
