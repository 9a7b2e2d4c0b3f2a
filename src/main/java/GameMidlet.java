/*
 * Starts the game once: the first startApp makes the single GameCanvas2, gives it a GameCore
 * screen, shows it and runs it on a thread of its own. Later startApp calls return early, and
 * destroyApp stops the loop by clearing GameCanvas2.running. The static fields hold the server
 * address and other values that the rest of the client reads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static int CLIENT_TYPE;
    // The game server's address: the system properties game.host and game.port, else the client's own.
    public static String IP = property("game.host", "203.0.113.4");
    /**
     * parseInt throws NumberFormatException when game.port is not a number, which fails the
     * class's static initialisation.
     */
    public static int PORT = Integer.parseInt(property("game.port", "14444"));
    public static byte serverLogin;
    public static GameMidlet instance;

    /** CLDC has only the one-argument System.getProperty. */
    private static String property(String key, String def) {
        String v = System.getProperty(key);
        return v == null ? def : v;
    }

    protected void startApp() {
        // A resumed MIDlet gets startApp again, and this guard keeps it from making a second
        // canvas and loop thread.
        if (GameCanvas2.instance != null) {
            return;
        }
        // Set before the canvas is shown, because InputDialog switches screens through
        // GameMidlet.instance.
        instance = this;
        GameCanvas2 canvas = GameCanvas2.getInstance();
        canvas.setScreen(new GameCore());
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas2.running = false;
    }
}
