// An item object on the map that steps from its start to its target.
public final class MapObject {
    public int typeId;
    public ItemTemplate template;
    // 1 after placing with the four-argument constructor, 2 after setTarget.
    public byte state;

    // Current and destination coordinates for the simple step motion.
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    // Movement delta per step.
    public int stepX;
    public int stepY;

    public AutoEffectImage owner;

    public boolean finished;
    public long elapsedTime;
    public long startTime;

    // Starts at (startX, startY); the horizontal step is a quarter of the
    // distance from originX.
    public MapObject(
        short typeId, short itemId, int originX, int startY,
        int startX, int targetY) {
        finished = false;
        elapsedTime = 0;
        startTime =
            System.currentTimeMillis();
        this.typeId = typeId;
        template = ItemRegistry.findById(itemId);
        this.startX = startX;
        this.startY = startY;
        this.targetX = startX;
        this.targetY = targetY;
        // The arithmetic shift divides by 4 rounding toward negative infinity, so a distance of -7
        // gives -2. state stays 0 in this constructor.
        stepX = startX - originX >> 2;
        stepY = 5;
    }

    // Places the object at (x, y) without movement.
    public MapObject(
        short typeId, short itemId, int x, int y) {
        finished = false;
        elapsedTime = 0;
        startTime =
            System.currentTimeMillis();
        this.typeId = typeId;
        template = ItemRegistry.findById(itemId);
        startX = x;
        targetX = x;
        startY = y;
        targetY = y;
        state = 1;
    }

    // Sets a new target; each step covers a quarter of the distance.
    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        // Example: moving from x 0 to 10 gives stepX 2.
        stepX = x - startX >> 2;
        stepY = y - startY >> 2;
        state = 2;
    }
}
