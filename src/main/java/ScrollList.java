public class ScrollList {
    public ScrollList() {
    }
    public void reset() {}
    public void setup(int a0, int a1, int a2, int a3, int a4, int a5, boolean a6, int a7) {}
    public ListClick getClick() { return null; }
    public void update() {}
    public void scrollTo(int a0) {}
    public void render(ScaledGraphics a0) {}
}
