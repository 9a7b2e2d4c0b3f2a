/*
 * Static state that the whole game reads and writes each frame: screen size, key and pointer
 * flags, the single dialog slot, the text entry, the screens and the quick menu. GameCore sets the
 * input flags when a frame starts and clears the one-frame flags at its end with flushInput, while
 * pointerDown and the pointer position last across frames. The dialog helpers replace the one
 * dialog and ask for a repaint through GameCanvas2.instance, which does nothing before that
 * instance exists.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's shared screen state: size, input, the frame counter, dialogs and screens. GameCore
 * fills it every frame; GameCanvas2 is the real Canvas.
 */
public class GameCanvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    /** The one frame counter (Cooldown, HorizontalMenu and HomingMissile read it). */
    public static int tickCounter;
    public static int state;
    /** The pointer went down this frame. */
    public static boolean clicked;
    /** The pointer came up this frame without a drag: a tap for a list. */
    public static boolean pendingClick;
    public static boolean deviceSide;
    public static boolean networkOverride;
    public static boolean iconsDisabled;
    /** The device has a pointer. */
    public static boolean isTouch;
    public static boolean needsRelogin;
    /** The pointer is held down. */
    public static boolean pointerDown;
    public static boolean pointerReleased;
    public static boolean pointerMoved;
    public static int pointerX;
    /** The pointer's y. */
    public static int pointerY;
    /**
     * Keys pressed this frame, one array under three names; cleared when handled or at the end of the frame.
     * Slots: 0-9 digits (2/4/6/8 arrows, 5 fire), 10 '*', 11 '#', 12 left soft, 13 right soft.
     */
    public static boolean[] keyPressed = new boolean[14];
    public static boolean[] keyDown = keyPressed;
    public static boolean[] keyStates = keyPressed;
    public static MessageDialog dialog;
    public static InputDialog inputDialog = new InputDialog();
    public static Renderer renderer;
    public static MenuScreen mainScreen;
    public static MenuScreen languageScreen;
    public static MenuScreen currentScreen;
    /** The open item-filter panel (while Controller.settingsOpen) and the quick menu (while active). */
    public static SettingsPanel settingsPanel;
    public static HorizontalMenu menu;
    /** Gives the close soft key of alerts and messages its action. */
    static ActionListener core;
    /**
     * The action code that core receives when the close key of an alert is pressed;
     * GameCore.onAction answers it with onDialogClosed.
     */
    static final int CLOSE_DIALOG = 1;

    /** The frame is done: ask for it to be painted. */
    public static void advanceFrame() {
        // Only asks for a paint; the frame counter is advanced by GameCore.tick, not here.
        repaint();
    }

    /** Drops every dialog and the text entry. */
    public static void clear() {
        dialog = null;
        // The text entry is kept apart from dialog, so it has to be hidden on its own.
        hideInput();
        repaint();
    }

    public static void clearKeys() {
        // Clears slot by slot, so the one array shared by all three names stays the same object.
        for (int i = 0; i < keyPressed.length; i++) {
            keyPressed[i] = false;
        }
    }

    public static void clearPointer() {
        clicked = false;
        pendingClick = false;
        // pointerDown is not touched, so a held pointer stays down into the next frame.
        pointerReleased = false;
    }

    public static void flushInput() {
        clearKeys();
        clearPointer();
    }

    /** Closes the quick menu. */
    public static void closeMenu() {
        if (menu != null) {
            menu.active = false;
        }
    }

    /** A turning wait mark of three dots, centred on x. */
    public static void drawCursor(int x, int y, ScaledGraphics g) {
        // The lit dot moves every 3 frames and cycles through 3 dots; for example, tickCounter 7
        // gives 7/3 = 2 and 2 % 3 = 2, so the third dot is lit.
        int lit = (tickCounter / 3) % 3;
        for (int i = 0; i < 3; i++) {
            g.setColor(i == lit ? 0xffcc88 : 0x7e5a3c);
            // Dots are 5 pixels wide at an 8-pixel pitch, covering x-10 to x+11.
            g.fillRect(x - 10 + i * 8, y, 5, 5);
        }
    }

    public static void hideInput() {
        inputDialog.hide();
    }

    public static boolean hit(int x, int y, int w, int h) {
        // The left and top edges are inside and the right and bottom are not; a 10-wide box at x =
        // 0 takes pointerX 0 to 9.
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    public static boolean pointerInside(int x, int y, int w, int h) {
        return hit(x, y, w, h);
    }

    /** A resource image, or null when it is missing or broken. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("image missing: " + path);
            return null;
        }
    }

    public static void onDialogClosed() {
        dialog = null;
        repaint();
    }

    public static void repaint() {
        // Before the canvas exists there is nothing to paint, so the request is dropped.
        if (GameCanvas2.instance != null) {
            GameCanvas2.instance.repaint();
        }
    }

    /** A message with one close soft key. */
    public static void showAlert(String text) {
        showMessage(text);
    }

    public static void showMessage(String text) {
        MessageDialog d = new MessageDialog();
        // The button sends CLOSE_DIALOG to core, so the close key works only once GameCore's
        // constructor has set core.
        d.setup(text, new Button("Đóng", core, CLOSE_DIALOG, null), null, null);
        // Replaces any dialog already shown, since only one is kept.
        dialog = d;
        repaint();
    }

    /** A message with no keys and the wait mark, until something replaces or clears it. */
    public static void showStatus(String text) {
        MessageDialog d = new MessageDialog();
        d.setup(text, null, null, null);
        d.showCursor = true;
        dialog = d;
        repaint();
    }
}
