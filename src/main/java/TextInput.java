/*
 * Wraps an optional LCDUI TextBox so that callers can read and write its text without checking for
 * a missing box.
 */
import javax.microedition.lcdui.TextBox;

/**
 * The text of the input dialog's box.
 */
public class TextInput {
    TextBox box;

    /**
     * With no box it gives an empty string, never null.
     */
    public String getText() {
        return box == null ? "" : box.getString();
    }

    /** Text the box does not take (too long, not a number where one is asked) leaves it empty. */
    public void setText(String s) {
        if (box != null) {
            try {
                box.setString(s);
            } catch (IllegalArgumentException e) {
                // The second call sets the one value every box accepts, so the box never keeps its
                // old text after a rejected value.
                box.setString("");
            }
        }
    }
}
