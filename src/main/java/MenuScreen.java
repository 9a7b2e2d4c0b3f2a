/**
 * A full screen with a text and up to three soft-key commands in the bottom bar. show() makes it
 * the current screen; GameCore calls update() and paint(g) every frame while it is.
 */
public class MenuScreen {
    /** Height of the soft-key bar at the bottom of the screen. */
    public static final int MARGIN = 26;
    /**
     * Same value as MARGIN.
     */
    public static final int commandBarHeight = MARGIN;
    public Button leftCommand;
    public Button centerCommand;
    public Button rightCommand;
    private String text;
    /** text wrapped to wrapWidth, kept between frames. */
    private String[] lines;
    /**
     * Width lines was wrapped to; paint wraps again when the screen width changes.
     */
    private int wrapWidth;

    public MenuScreen() {
    }

    /**
     * Only the left command is set; center and right stay null, so update and paintCommands skip
     * them.
     */
    MenuScreen(String text, Button leftCommand) {
        this.text = text;
        this.leftCommand = leftCommand;
    }

    /** A tap on the button this frame. */
    public static boolean isPressed(Button b) {
        return TouchHandler.isTapped(b);
    }

    /**
     * Same test as isPressed.
     */
    public static boolean wasActivated(Button b) {
        return isPressed(b);
    }

    public void show() {
        // Becoming GameCanvas.currentScreen is what makes this screen the one updated and painted.
        GameCanvas.currentScreen = this;
        GameCanvas.repaint();
    }

    /** Fires at most one command: by its soft key (left, fire, right) or by a tap on it. */
    public void update() {
        // Tried in order left (key 12), centre (key 5), right (key 13); the first that fires stops
        // the others this frame.
        if (!command(leftCommand, 12) && !command(centerCommand, 5)) {
            command(rightCommand, 13);
        }
    }

    private static boolean command(Button b, int key) {
        // A null button never fires, even with its key down; otherwise either the key or a tap
        // fires it.
        if (b == null || !(GameCanvas.keyPressed[key] || isPressed(b))) {
            return false;
        }
        // Consumed, as Overlay does, so the press acts once.
        GameCanvas.keyPressed[key] = false;
        // Pointer and touch focus are cleared along with the key, so the same tap is not taken
        // again.
        GameCanvas.pointerDown = false;
        TouchHandler.focusedIndex = -1;
        b.press();
        return true;
    }

    public void paint(ScaledGraphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        // Cancels any translation left on g so drawing starts at screen 0,0, then clips to the
        // whole screen.
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.setClip(0, 0, w, h);
        g.setColor(0x1a0e06);
        g.fillRect(0, 0, w, h);
        if (text != null) {
            // Wraps only on the first paint or after a width change, leaving 8 px on each side.
            if (lines == null || wrapWidth != w - 16) {
                wrapWidth = w - 16;
                lines = Fonts.normal.wrap(text, wrapWidth);
            }
            int lh = Fonts.normal.getLineHeight();
            // Centres the text above the bar: h 320 and 4 lines of 16 give (320 - 26 - 64) / 2 =
            // 115.
            int y = (h - MARGIN - lines.length * lh) / 2;
            for (int i = 0; i < lines.length; i++) {
                Fonts.normal.draw(g, lines[i], GameCanvas.centerX, y + i * lh, 2);
            }
        }
        paintCommands(g);
    }

    /** The bar and the commands at the left, middle and right of it. */
    protected final void paintCommands(ScaledGraphics g) {
        // Keys sit 2 px into the bar; 26 - 2 - 22 leaves 2 px below them.
        int y = GameCanvas.screenHeight - MARGIN + 2;
        if (leftCommand != null) {
            leftCommand.x = 2;
            leftCommand.y = y;
        }
        if (centerCommand != null) {
            centerCommand.x = (GameCanvas.screenWidth - ScreenPainter.width(centerCommand)) / 2;
            centerCommand.y = y;
        }
        if (rightCommand != null) {
            rightCommand.x = GameCanvas.screenWidth - 2 - ScreenPainter.width(rightCommand);
            rightCommand.y = y;
        }
        // Positions are set before drawing, so each key is painted, and tapped, where its button
        // now is.
        ScreenPainter.paintBackground(g);
        ScreenPainter.paintSoftKeys(g, leftCommand, centerCommand, rightCommand);
    }
}
