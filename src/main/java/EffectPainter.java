public class EffectPainter {
    public static void drawLinks(ItemList a0, Point a1, Object a2) {}
}
