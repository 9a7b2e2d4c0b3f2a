/**
 * A short status line (the voice chat's) that the game screen draws.
 */
public class Notifier {
    public static String text;

    public static void show(String s) {
        // Replaces any earlier line, then asks for a redraw.
        text = s;
        GameCanvas.repaint();
    }
}
