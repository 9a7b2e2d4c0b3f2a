/**
 * Taps on buttons.
 */
public class TouchHandler {
    /** The focused soft key, -1 for none; a press clears it. */
    public static int focusedIndex = -1;

    /** The pointer went down on the button this frame. */
    public static boolean isTapped(Button b) {
        // Needs a click this frame, not just a held pointer, and tests against the button's
        // painted width and the fixed key height.
        return b != null && GameCanvas.clicked
                && GameCanvas.hit(b.x, b.y, ScreenPainter.width(b), ScreenPainter.KEY_HEIGHT);
    }

    /** Forgets the pointer, so a touch that opened something does not act in it as well. */
    public static void reset() {
        focusedIndex = -1;
        // Clears both the held flag and the stored pointer, so the next frame sees no touch at
        // all.
        GameCanvas.pointerDown = false;
        GameCanvas.clearPointer();
    }
}
