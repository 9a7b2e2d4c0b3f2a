public class ListClick {
    public boolean clicked;
    public int index;
}
