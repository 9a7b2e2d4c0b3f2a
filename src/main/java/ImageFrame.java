public class ImageFrame {
    public int x;
    public int y;
    public int width;
    public int height;
    public ImageFrame() {
    }
}
