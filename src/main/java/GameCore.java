/*
 * Runs one game frame and collects input between frames. The canvas's key and pointer callbacks
 * only record events under the keysPending lock. tick takes them at its start, gives input to the
 * topmost open layer, updates the queued screens, effects and reconnect, then clears the one-frame
 * input and asks for a paint. render draws the layers bottom to top, the reverse of the order in
 * which tick offers input. The constructor must run before any dialog is closed, because it sets
 * GameCanvas.core and builds the start screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of the game (GameCanvas2 runs tick about every ConfigKeys.frameDelay ms and paints
 * through render) and the sink of the canvas's keys and pointer. It also answers the commands of
 * the start screens and of message dialogs.
 */
public class GameCore implements ActionListener, Renderer {
    /**
     * Action codes for onAction; 1 is already taken by GameCanvas.CLOSE_DIALOG, so these start at
     * 2.
     */
    private static final int LOGIN = 2;
    private static final int ACCOUNT = 3;
    private static final int PASSWORD = 4;
    private static final int TO_MAIN = 5;
    /** A release waiting for the frame's end, so that a tap shorter than a frame is still seen as down. */
    private static boolean releasePending;
    /** Raw codes of the keys pressed since the last frame began; a frame takes them all at its start. */
    private static final Vector keysPending = new Vector();
    /** Pointer down, up, and up without a drag since the last frame began; taken with the keys. */
    private static boolean downPending, upPending, tapPending;
    /**
     * One wrapper reused for every paint; render points it at that call's Graphics.
     */
    private final ScaledGraphics sg = new ScaledGraphics();

    public GameCore() {
        // From here on this object receives dialog closes and paint calls; buttons built earlier
        // would hold a null listener.
        GameCanvas.core = this;
        GameCanvas.renderer = this;
        measure();
        GameCanvas.mainScreen = new MenuScreen("Chọn Đăng nhập để vào game.",
                new Button("Đăng nhập", this, LOGIN, null));
        GameCanvas.languageScreen = new MenuScreen("Ngôn ngữ: Tiếng Việt",
                new Button("Tiếp tục", this, TO_MAIN, null));
        // The first screen is the language check; tick calls checkLanguage on it instead of
        // update.
        GameCanvas.currentScreen = new LanguageCheckTask();
    }

    /**
     * Reads the size and touch support from the canvas on every call, so a size change shows up in
     * the next frame; with no canvas the old values stay.
     */
    private static void measure() {
        GameCanvas2 c = GameCanvas2.instance;
        if (c != null) {
            GameCanvas.screenWidth = c.getScreenWidth();
            GameCanvas.screenHeight = c.getScreenHeight();
            GameCanvas.isTouch = c.hasPointerEvents();
        }
        // Example: a width of 240 gives centerX 120.
        GameCanvas.centerX = GameCanvas.screenWidth / 2;
    }

    /**
     * Input goes to the top owner only: the text entry, a dialog, the item-filter panel, the quick
     * menu, else the current screen. Then the queued effects, the reconnect and the caches.
     */
    public void tick() {
        measure();
        // Keys are taken in the order they were pressed, all of them in this frame.
        synchronized (keysPending) {
            for (int i = 0; i < keysPending.size(); i++) {
                takeKey(((Integer) keysPending.elementAt(i)).intValue());
            }
            keysPending.removeAllElements();
            // OR-ing keeps flags that were already set; the pending flags are then cleared so that
            // each event is taken only once.
            GameCanvas.clicked |= downPending;
            GameCanvas.pointerReleased |= upPending;
            GameCanvas.pendingClick |= tapPending;
            downPending = upPending = tapPending = false;
        }
        // Dialog and menu are read once, so a replacement made during the chain below does not
        // switch layers partway through.
        MessageDialog dialog = GameCanvas.dialog;
        HorizontalMenu menu = GameCanvas.menu;
        // Only the first open layer gets update; for example, keys pressed while a dialog is open
        // never reach the menu or the screen.
        if (GameCanvas.inputDialog.isOpen()) {
            GameCanvas.inputDialog.update();
        } else if (dialog != null) {
            dialog.update();
        } else if (Controller.settingsOpen && GameCanvas.settingsPanel != null) {
            GameCanvas.settingsPanel.update();
        } else if (menu != null && menu.active) {
            menu.update();
        } else if (GameCanvas.currentScreen instanceof LanguageCheckTask) {
            ((LanguageCheckTask) GameCanvas.currentScreen).checkLanguage();
        } else if (GameCanvas.currentScreen != null) {
            GameCanvas.currentScreen.update();
        }
        // menu.tick runs even when the menu is inactive or another layer has the input.
        if (menu != null) {
            menu.tick();
        }
        // A snapshot, since an entry may remove itself while it updates.
        Object[] queue;
        // The queue is copied under its lock and then updated without holding the lock.
        synchronized (Screen.loadQueue) {
            queue = new Object[Screen.loadQueue.size()];
            Screen.loadQueue.copyInto(queue);
        }
        for (int i = 0; i < queue.length; i++) {
            ((Screen) queue[i]).update();
        }
        EffectPainter.update();
        ReconnectManager.tick();
        // Every 200 frames, frame 0 included, the auto effect caches are purged.
        if (GameCanvas.tickCounter % 200 == 0) {
            AutoEffect.purgeEffectData();
            AutoEffect.purgeTemplates();
        }
        // Incremented after the updates, so everything in this frame saw the same count.
        GameCanvas.tickCounter++;
        synchronized (keysPending) {
            // A press not yet taken keeps the pointer down for the frame that takes it.
            if (releasePending && !downPending) {
                // Example: if both a press and a release arrive while this frame is updating,
                // downPending is still set, so the pointer stays down until the next frame has
                // taken that press.
                releasePending = false;
                GameCanvas.pointerDown = false;
            }
        }
        // One-frame keys and taps end here; pointerDown and the position remain.
        GameCanvas.flushInput();
        GameCanvas.repaint();
    }

    /** Paints in the order of tick, the top owner last. */
    public void render(Graphics g) {
        sg.graphics = g;
        MenuScreen screen = GameCanvas.currentScreen;
        HorizontalMenu menu = GameCanvas.menu;
        SettingsPanel panel = GameCanvas.settingsPanel;
        MessageDialog dialog = GameCanvas.dialog;
        // The dialog is drawn last, which keeps it above the screen, the menu and the panel.
        if (screen != null) {
            screen.paint(sg);
        }
        if (menu != null && menu.active) {
            menu.paint(sg);
        }
        if (Controller.settingsOpen && panel != null) {
            panel.render(sg);
        }
        if (dialog != null) {
            dialog.paint(sg);
        }
    }

    /** The key waits for the next frame, which hands it on (takeKey). */
    public void keyDown(int code) {
        // Only queues the key under the lock, so it is handled at the start of a frame and never
        // in the middle of one.
        synchronized (keysPending) {
            keysPending.addElement(new Integer(code));
        }
    }

    /** An open dialog gets the raw code; otherwise the key's slot is pressed. */
    private static void takeKey(int code) {
        MessageDialog dialog = GameCanvas.dialog;
        if (dialog != null) {
            // With a dialog open the key goes only to the dialog and sets no slot, so the screen
            // below does not act on it.
            dialog.onKey(code);
            return;
        }
        int k = slot(code);
        if (k >= 0) {
            GameCanvas.keyPressed[k] = true;
        }
    }

    /** A press lasts one frame, so a release changes nothing. */
    public void keyUp(int code) {
    }

    /** Digits are their own slots; arrows 2/8/4/6, fire 5, '*' 10, '#' 11, soft keys 12 and 13. */
    private static int slot(int code) {
        if (code >= '0' && code <= '9') {
            // Example: '7' gives slot 7.
            return code - '0';
        }
        switch (code) {
            case '*': return 10;
            case '#': return 11;
            // Negative codes are device key codes, each folded into the digit slot of its
            // direction, so -1 and '2' both press slot 2.
            case -1: case -38: return 2;
            case -2: case -39: return 8;
            case -3: return 4;
            case -4: return 6;
            // Code 10 is the newline character, so Enter acts as fire.
            case -5: case 10: return 5;
            case -6: case -21: return 12;
            case -7: case -22: return 13;
        }
        // Any other code gives -1, which takeKey ignores.
        return -1;
    }

    public void pressAt(int x, int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        // A new press starts with no drag; dragTo sets the moved flag, and then the release does
        // not count as a tap.
        GameCanvas.pointerMoved = false;
        synchronized (keysPending) {
            GameCanvas.pointerDown = true;
            // A new press cancels a release that has not been applied yet, so down, up, down
            // within one frame leaves the pointer down.
            releasePending = false;
            downPending = true;
        }
    }

    public void dragTo(int x, int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        // Any move at all, even one pixel, stops the release from counting as a tap.
        GameCanvas.pointerMoved = true;
    }

    public void releaseAt(int x, int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        synchronized (keysPending) {
            // pointerDown is not cleared here; tick clears it at the end of the frame that took
            // the press.
            releasePending = true;
            upPending = true;
            tapPending = !GameCanvas.pointerMoved;
        }
    }

    public void flush() {
        GameCanvas.repaint();
    }

    /** Closes dialogs; logs in: the account, then the password, then the connection. */
    public void onAction(int action, Object data) {
        // The text is read for every action, but only ACCOUNT and PASSWORD use it; because of
        // trim, input of spaces alone counts as empty.
        String text = GameCanvas.inputDialog.textField.getText().trim();
        switch (action) {
            case GameCanvas.CLOSE_DIALOG:
                GameCanvas.onDialogClosed();
                break;
            case TO_MAIN:
                GameCanvas.mainScreen.show();
                break;
            case LOGIN:
                // Each step opens the entry with the next action code on its OK key, so the
                // account step leads to the password step.
                ask("Tài khoản", ACCOUNT, "acc", 0);
                break;
            case ACCOUNT:
                if (text.length() == 0) {
                    GameCanvas.showAlert("Chưa nhập tài khoản.");
                    break;
                }
                Credentials.account = text;
                ask("Mật khẩu", PASSWORD, "pass", 2);
                break;
            case PASSWORD:
                if (text.length() == 0) {
                    GameCanvas.showAlert("Chưa nhập mật khẩu.");
                    break;
                }
                Credentials.password = text;
                // Both values are saved before connecting, so the next ask fills them in even if
                // this login fails.
                Preferences.put("acc", Credentials.account);
                Preferences.put("pass", text);
                GameListener.logIn(Credentials.account, text);
                break;
        }
    }

    /** Opens the text entry prefilled from the stored value. */
    private void ask(String title, int action, String key, int mode) {
        GameCanvas.inputDialog.showInput(title, new Button("OK", this, action, null), mode);
        String stored = Preferences.get(key);
        // A missing stored value gives an empty field rather than null text.
        GameCanvas.inputDialog.textField.setText(stored == null ? "" : stored);
    }
}
