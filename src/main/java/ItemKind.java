public class ItemKind {
    public int id;
    public int type;
    public boolean stackable;
}
