/**
 * An item lying on the map. typeId is its id on the map (the pick request names it); state 2 once
 * someone picked it; finished once auto-play is done with it. originX/originY is where it dropped.
 */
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
