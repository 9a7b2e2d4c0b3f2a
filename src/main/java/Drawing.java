/**
 * Shared drawing: the panel behind dialogs and the item-filter panel.
 */
public class Drawing {
    /** The line height of Fonts.normal. */
    public static int fontHeight = Fonts.normal.getLineHeight();

    public static void drawPanel(int x, int y, int w, int h, ScaledGraphics g) {
        // Fills, then outlines the same rounded rectangle: a dark fill, a light border and corner
        // arcs of 8.
        g.setColor(0x2b1a10);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0xffcc88);
        g.drawRoundRect(x, y, w, h, 8, 8);
    }
}
