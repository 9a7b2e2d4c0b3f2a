public class ScreenPainter {
    public static void paintBackground(ScaledGraphics a0) {}
    public static void paintSoftKeys(ScaledGraphics a0, Button a1, Button a2, Button a3) {}
}
