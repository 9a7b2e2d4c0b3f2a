public class GameFont {
    public String[] wrap(String a0, int a1) { return null; }
    public int getLineHeight() { return 0; }
    public int width(String a0) { return 0; }
    public void drawString(ScaledGraphics a0, String a1, int a2, int a3, int a4) {}
    public void draw(ScaledGraphics a0, String a1, int a2, int a3, int a4) {}
}
