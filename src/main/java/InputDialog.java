/*
 * Passes text entry between the lcdui UI thread and the game loop through volatile fields.
 * showInput builds the box and parks it in pending, and the next update() shows it. commandAction,
 * on the UI thread, either records OK in confirmed or closes the box. A later update() then
 * presses that button on the game thread. hide returns the display to GameCanvas2.instance, and
 * isOpen stays true until a confirmed press has been handled.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text entry over the game: an lcdui TextBox takes the screen until OK or Back. The box is shown on
 * the game's next frame, after the caller has set its text. OK fires the given button in the game's
 * own frame (GameCore gives this dialog the frame while it is open).
 */
public class InputDialog implements CommandListener {
    public TextInput textField = new TextInput();
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command back = new Command("Hủy", Command.BACK, 2);
    private Button okButton;
    /** Set on the UI thread (commandAction), read by the game's frame. */
    private volatile Button confirmed;
    private volatile boolean open;
    /** Made by showInput, shown by the next update. */
    private volatile TextBox pending;

    /** Mode 1 takes digits, 2 a password, any other any text. */
    public void showInput(String title, Button okButton, int mode) {
        // Holds at most 240 characters. Mode 1 gives NUMERIC, mode 2 PASSWORD, and any other mode
        // ANY.
        TextBox box = new TextBox(title, "", 240,
                mode == 1 ? TextField.NUMERIC : (mode == 2 ? TextField.PASSWORD : TextField.ANY));
        box.addCommand(ok);
        box.addCommand(back);
        box.setCommandListener(this);
        textField.box = box;
        this.okButton = okButton;
        open = true;
        pending = box;
    }

    public void commandAction(Command c, Displayable d) {
        // Commands from any other displayable, such as an older box, are ignored.
        if (d == textField.box) {
            if (c == ok) {
                confirm();
            } else {
                hide();
            }
        }
    }

    /** OK: the text stays readable in textField; the button fires on the next frame. */
    void confirm() {
        // Set before hide clears open, so isOpen never reads false between the two.
        confirmed = okButton;
        hide();
    }

    void hide() {
        // Clearing pending means a box cancelled before the next frame is never shown.
        pending = null;
        if (open) {
            open = false;
            setCurrent(GameCanvas2.instance);
        }
    }

    /** Shown, or confirmed and not yet handled. */
    boolean isOpen() {
        return open || confirmed != null;
    }

    void update() {
        // Read once into a local and cleared before press, so the button fires only once.
        Button b = confirmed;
        if (b != null) {
            confirmed = null;
            b.press();
        }
        // Runs after the press, so a box opened by the pressed button is shown in the same frame.
        if (pending != null) {
            setCurrent(pending);
            pending = null;
        }
    }

    private static void setCurrent(Displayable d) {
        if (GameMidlet.instance != null && d != null) {
            Display.getDisplay(GameMidlet.instance).setCurrent(d);
        }
    }
}
