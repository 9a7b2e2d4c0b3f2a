public class PartPlacement {
    public short offsetX;
    public short offsetY;
    public int partIndex;
    public byte mirror;
    public byte layer;
    public PartPlacement(short a0, short a1, int a2) {
    }
}
