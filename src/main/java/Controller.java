import javax.microedition.lcdui.Image;

public class Controller extends MenuScreen implements ActionListener {
    public void onAction(int action, Object data) {
        handleAction(action, data);
    }
    public static int IN_GAME;
    public static MenuScreen gameScreen;
    public static ItemInfo[] itemInfos;
    public static boolean settingsOpen;
    public static boolean touchInput;
    public static Image spriteSheet;
    public static Controller getInstance() { return null; }
    public static void showMessage(String a0) {}
    public void closeMenu() {}
    public void handleAction(int a0, Object a1) {}
}
