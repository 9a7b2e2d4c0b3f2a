/**
 * Receives a Button's action: the button's action id and its data.
 */
public interface ActionListener {
    void onAction(int action, Object data);
}
