/**
 * What a ground item is: its item id, its type (19 always picked, 26 collected by ItemTask mode 4)
 * and whether it stacks in the bag.
 */
public class ItemKind {
    public int id;
    public int type;
    public boolean stackable;
}
