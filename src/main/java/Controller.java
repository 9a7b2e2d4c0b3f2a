/*
 * The single game screen and the handler of its menu buttons. getInstance makes it lazily, and the
 * static gameScreen field triggers that as the class loads. Buttons without an owner reach
 * handleAction, which opens the menu, uses a stored item, opens the filter panel, swaps in the
 * auto-play list or passes the action to AutoControl.onMenu; the mic toggle is checked apart from
 * that chain. update applies the item filter every 40 frames while a behavior runs, and paint
 * draws background, world, effects, voice status and soft keys in that order.
 */
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * The game screen (gameScreen). It paints the world and its lines; its left command opens the game
 * menu (HorizontalMenu): the bag's stored items, ITEM_FILTER (the item filter panel) and AUTO_PLAY (the
 * auto-play behaviors); its right command is the voice microphone. handleAction runs the menu's
 * buttons, which have no owner.
 */
public class Controller extends MenuScreen implements ActionListener {
    /** GameCanvas.state once the character is in the game. */
    public static final int IN_GAME = 1;
    /** The left command: open the game menu. */
    static final int OPEN_MENU = 12000;
    /** Stored item i (data: Integer i), the item filter panel, the auto-play behaviors. */
    static final int USE_ITEM = 12001, FILTER_PANEL = 12006, BEHAVIORS = 12008;
    /** The right command: the voice microphone flag on or off. */
    static final int MIC = 12010;

    private static Controller instance;
    /**
     * Initialized as the class loads, so instance is set the first time Controller is touched.
     */
    public static MenuScreen gameScreen = getInstance();
    /** Item infos of ItemEntry, from the server's item info message. */
    public static ItemInfo[] itemInfos;
    /** The item filter panel is open (GameCanvas.settingsPanel gets the input). */
    public static boolean settingsOpen;
    /** Set when the game menu opens: stored item names blink and a type-2 item offers "Use". */
    public static boolean touchInput;
    /** Sprites of the game screen (HomingMissile); IconSheets loads it. */
    public static Image spriteSheet;

    /** Frames between two runs of the item filter while auto-play runs. */
    private static final int FILTER_PERIOD = 40;

    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    private Controller() {
        setCommands();
    }

    /** The game screen's own soft keys (the filter panel puts its own while open). */
    private void setCommands() {
        leftCommand = new Button("Menu", this, OPEN_MENU, null);
        centerCommand = null;
        rightCommand = new Button("Micro", this, MIC, null);
    }

    /** A message with a close soft key; its close timer closes it after about three seconds. */
    public static void showMessage(String text) {
        GameCanvas.showMessage(text);
        // The close timer is set only when showMessage left a dialog open.
        if (GameCanvas.dialog != null) {
            GameCanvas.dialog.closeTimer = 60;
        }
    }

    /** Closes the game menu and the filter panel; the game screen's commands come back. */
    public void closeMenu() {
        GameCanvas.closeMenu();
        // The panel and flag are cleared after the menu closes so input stops going to the panel,
        // then the game screen's soft keys replace the panel's.
        GameCanvas.settingsPanel = null;
        settingsOpen = false;
        setCommands();
        GameCanvas.repaint();
    }

    public void onAction(int action, Object data) {
        handleAction(action, data);
    }

    public void handleAction(int action, Object data) {
        if (action == OPEN_MENU) {
            openMenu();
        } else if (action == USE_ITEM) {
            // Missing or non-Integer data falls back to item 0.
            int i = data instanceof Integer ? ((Integer) data).intValue() : 0;
            ItemStore store = ItemStore.getInstance();
            // Checked against the current list, which may have shrunk since the menu was built.
            if (i < store.items.size()) {
                // Sends the StoredItem's own index, not its menu position.
                Service.getInstance().useItem(((StoredItem) store.items.elementAt(i)).index);
            }
        } else if (action == FILTER_PANEL) {
            SettingsPanel panel = new SettingsPanel(this);
            GameCanvas.settingsPanel = panel;
            panel.open();
        } else if (action == BEHAVIORS) {
            // Replaces the open strip's items in place with the behavior list, without making a
            // new menu.
            GameCanvas.menu.setItems(AutoControl.menuItems());
        } else if (AutoControl.onMenu(action)) {
            // a behavior of that menu started, or "stop" stopped auto-play
        }
        // Checked apart from the chain above: MIC is none of those actions, and onMenu has
        // returned false for it before this runs.
        if (action == MIC) {
            VoiceChat.getInstance().toggleMic();
        }
    }

    /** The game menu: one button per stored item (action USE_ITEM, data its index), ITEM_FILTER, AUTO_PLAY. */
    private void openMenu() {
        Vector list = new Vector();
        ItemStore store = ItemStore.getInstance();
        for (int i = 0; i < store.items.size(); i++) {
            // Each button carries its list position, which USE_ITEM looks up again.
            list.addElement(new Button(((StoredItem) store.items.elementAt(i)).name, null, USE_ITEM, new Integer(i)));
        }
        list.addElement(new Button(Strings.ITEM_FILTER, null, FILTER_PANEL, null));
        list.addElement(new Button(Strings.AUTO_PLAY, null, BEHAVIORS, null));
        // The strip is made once and reused.
        if (GameCanvas.menu == null) {
            GameCanvas.menu = new HorizontalMenu();
        }
        touchInput = true;
        GameCanvas.menu.setItems(list);
        // The release of the tap that opened it lands outside the strip: it must not close it.
        GameCanvas.menu.cooldown = 10;
    }

    public void update() {
        super.update();
        // While auto-play runs, the item filter runs in its mode (AK, or Tàn sát for the sweep).
        if (Settings.currentBehavior != null && GameCanvas.tickCounter % FILTER_PERIOD == 0) {
            ItemStore.getInstance().applyFilter(ConfigStore.get(),
                    Settings.currentBehavior instanceof ZoneSweepBehavior ? 2 : 1);
        }
    }

    public void paint(ScaledGraphics g) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
        // Undoes any translation left on g so drawing starts at the screen's corner.
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.setClip(0, 0, w, h);
        g.setColor(0x10202a);
        g.fillRect(0, 0, w, h);
        GameScene.paint(g);
        EffectPainter.paint(g); // the queued effects, the skill effects and the skill bar
        if (Notifier.text != null && Notifier.text.length() > 0) { // the voice status (VoiceChat)
            // Drawn one line high, just above the soft key margin.
            Fonts.valueFont.drawString(g, Notifier.text, 2, h - MARGIN - Fonts.valueFont.getLineHeight(), 0);
        }
        // The commands come last so they sit on top of everything.
        paintCommands(g);
    }
}
