public class MenuScreen {
    public static int MARGIN;
    public static int commandBarHeight;
    public static int focusIndex;
    public Button leftCommand;
    public Button centerCommand;
    public Button rightCommand;
    public static boolean isPressed(Button a0) { return false; }
    public static boolean wasActivated(Button a0) { return false; }
    public void show() {}
}
