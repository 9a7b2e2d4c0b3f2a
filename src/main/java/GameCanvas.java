import javax.microedition.lcdui.Image;

public class GameCanvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int animTick;
    public static int frameCounter;
    public static int tickCounter;
    public static int state;
    public static boolean clicked;
    public static boolean pendingClick;
    public static boolean deviceSide;
    public static boolean networkOverride;
    public static boolean iconsDisabled;
    public static boolean isTouch;
    public static boolean needsRelogin;
    public static boolean pointerDown;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static boolean pointerMoved;
    public static int pointerX;
    public static int mouseY;
    public static boolean[] keyDown;
    public static boolean[] keyPressed;
    public static boolean[] keyStates;
    public static MessageDialog dialog;
    public static InputDialog inputDialog;
    public static Renderer renderer;
    public static MenuScreen mainScreen;
    public static MenuScreen languageScreen;
    public static MenuScreen currentScreen;
    public static void advanceFrame() {}
    public static void clear() {}
    public static void clearKeys() {}
    public static void clearPointer() {}
    public static void closeMenu() {}
    public static void drawCursor(int a0, int a1, ScaledGraphics a2) {}
    public static void flushInput() {}
    public static void hideInput() {}
    public static boolean hit(int a0, int a1, int a2, int a3) { return false; }
    public static boolean pointerInside(int a0, int a1, int a2, int a3) { return false; }
    public static Image loadImage(String a0) { return null; }
    public static void onDialogClosed() {}
    public static void repaint() {}
    public static void showAlert(String a0) {}
    public static void showMessage(String a0) {}
    public static void showStatus(String a0) {}
}
