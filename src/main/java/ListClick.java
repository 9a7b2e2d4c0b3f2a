/** A tap on a ScrollList row: clicked, and the row's index. */
public class ListClick {
    public boolean clicked;
    /**
     * Row number counted from the top of the whole list, scrolled-off rows included.
     */
    public int index;
}
