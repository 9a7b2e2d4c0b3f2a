public class Effects {
    public static void drawEffect(ScaledGraphics a0, int a1, int a2, int a3, int a4, int a5) {}
    public static void drawFrame(ScaledGraphics a0, int a1, int a2, int a3, int a4, int a5) {}
}
