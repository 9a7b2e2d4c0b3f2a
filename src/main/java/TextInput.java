public class TextInput {
    public String getText() { return null; }
    public void setText(String a0) {}
}
