public class SpritePart {
    public int imageId;
    public int width;
    public int height;
    public short srcX;
    public short srcY;
    public SpritePart(int a0, int a1, int a2, int a3, int a4, int a5) {
    }
    public SpritePart(int a0, int a1, int a2, int a3, int a4) {
    }
}
