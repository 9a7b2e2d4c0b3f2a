public class Clip {
    public short[] offsetsX;
    public short[] offsetsY;
    public byte[] imageIndices;
    public Clip() {
    }
}
