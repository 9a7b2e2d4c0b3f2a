public class InputDialog {
    public TextInput textField;
    public void showInput(String a0, Button a1, int a2) {}
}
