/**
 * The bottom soft-key bar and its keys. A key is drawn at its button's x and y.
 */
public class ScreenPainter {
    /**
     * Keys are 22 px tall, placed 2 px into the 26 px bar.
     */
    static final int KEY_HEIGHT = 22;

    /** The bar behind the soft keys. */
    public static void paintBackground(ScaledGraphics g) {
        // The bar fills the bottom MARGIN pixels, with a one-pixel line along its top.
        int top = GameCanvas.screenHeight - MenuScreen.MARGIN;
        g.setColor(0x2a160c);
        g.fillRect(0, top, GameCanvas.screenWidth, MenuScreen.MARGIN);
        g.setColor(0x7e5a3c);
        g.drawLine(0, top, GameCanvas.screenWidth, top);
    }

    public static void paintSoftKeys(ScaledGraphics g, Button left, Button middle, Button right) {
        paintKey(g, left);
        paintKey(g, middle);
        paintKey(g, right);
    }

    private static void paintKey(ScaledGraphics g, Button b) {
        if (b == null) {
            return;
        }
        int w = width(b);
        // Lit only while the pointer is down inside the key's rectangle.
        boolean held = GameCanvas.pointerDown && GameCanvas.hit(b.x, b.y, w, KEY_HEIGHT);
        g.setColor(held ? 0xc86414 : 0x923c04);
        g.fillRoundRect(b.x, b.y, w, KEY_HEIGHT, 6, 6);
        g.setColor(0xffcc88);
        g.drawRoundRect(b.x, b.y, w, KEY_HEIGHT, 6, 6);
        // Centred by half the spare height: line height 14 puts the label (22 - 14) / 2 = 4 px
        // below the key's top.
        Fonts.normal.draw(g, b.text, b.x + w / 2, b.y + (KEY_HEIGHT - Fonts.normal.getLineHeight()) / 2, 2);
    }

    /** A key's width: its label and a margin, at least 40. */
    static int width(Button b) {
        // 6 px each side of the label; a 20 px label gives 32, raised to 40.
        int w = Fonts.normal.width(b.text) + 12;
        return w < 40 ? 40 : w;
    }
}
