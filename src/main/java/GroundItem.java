public class GroundItem {
    public ItemKind template;
    public boolean finished;
    public int x;
    public int y;
    public int originX;
    public int originY;
    public int state;
    public int typeId;
    public long elapsedTime;
}
