/**
 * A labelled command: a soft key, a dialog key or an item of the quick menu. Pressing it hands its
 * action and data to its owner, or to the game screen when it has none.
 */
public class Button {
    public int x;
    public int y;
    public String text;
    /** The label wrapped to the item's width, or null for one line. */
    public String[] lines;
    public int action;
    public ActionListener owner;
    public Object data;

    /**
     * Keyed by action alone with no owner, so press sends it to the game screen.
     */
    public Button(String text, int action) {
        this.text = text;
        this.action = action;
    }

    /**
     * A placed label with action 0 and no owner.
     */
    public Button(String text, int x, int y) {
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public Button(String text, ActionListener owner, int action, Object data) {
        this.text = text;
        this.owner = owner;
        this.action = action;
        this.data = data;
    }

    public void press() {
        // The owner gets the action first; without one the game screen's handleAction receives it.
        if (owner != null) {
            owner.onAction(action, data);
        } else if (Controller.getInstance() != null) {
            Controller.getInstance().handleAction(action, data);
        }
    }

    public void activate() {
        // Does exactly what press does.
        press();
    }
}
