/**
 * An item lying on the map. typeId is its id on the map (the pick request names it); state 2 once
 * someone picked it; finished once auto-play is done with it. originX/originY is where it dropped;
 * drop moves from there to (x, y) as the game screen paints it.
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
    public MapObject drop;
    /** Its icon once landed (GameScene.paint). */
    ItemIcon icon;

    /** One frame of the drop: a step toward (x, y), never past it; a 0 step snaps to it. */
    void step() {
        // Each axis is stepped on its own, so one axis can land before the other.
        drop.startX = toward(drop.startX, drop.stepX, drop.targetX);
        drop.startY = toward(drop.startY, drop.stepY, drop.targetY);
    }

    private static int toward(int at, int step, int target) {
        at += step;
        // Adds the step, then snaps to the target when the step is 0 or has passed it. For
        // example, at 10 with step 4 and target 12 gives 12; at 10 with step -4 and target 3 gives
        // 6.
        return step == 0 || (step > 0 ? at > target : at < target) ? target : at;
    }
}
