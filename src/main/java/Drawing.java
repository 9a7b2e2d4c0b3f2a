public class Drawing {
    public static int fontHeight;
    public static void drawPanel(int a0, int a1, int a2, int a3, ScaledGraphics a4) {}
}
