public class Button {
    public int x;
    public int y;
    public String text;
    public String[] lines;
    public int action;
    public ActionListener owner;
    public Object data;
    public Button(String a0, int a1) {
    }
    public Button(String a0, int a1, int a2) {
    }
    public Button(String a0, ActionListener a1, int a2, Object a3) {
    }
    public void press() {}
    public void activate() {}
}
