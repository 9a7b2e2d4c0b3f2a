/**
 * The current map as the map message gives it: id, zone, size in pixels, and one flag word per
 * tile (2 standable, 0x4000 no landing). A character stands at the top edge of a standable tile.
 */
public class TileMap {
    public static short mapId;
    public static int zoneId;
    public static int width;
    public static int height;
    /**
     * Tile edge in pixels; every coordinate method divides by it and falls back to another result
     * when it is not positive.
     */
    public static int tileSize = 24;
    static int cols;
    static int rows;
    /**
     * Row-major flags at row * cols + col. Before any map message cols and rows are 0, so every
     * lookup treats points as off the map.
     */
    static int[] tiles = new int[0];
    static boolean town;
    // Status this map gives a disabled behavior, or -1.
    static int status = -1;
    // Maps reachable from this one.
    static int[] links = new int[0];
    /**
     * Guarded by lock: pauseUpdates and resumeUpdates flip it, and awaitUpdates waits on it.
     */
    private static boolean paused;
    private static final Object lock = new Object();

    public static void abortZoneChange() {
        Actor.changingMap = false;
    }

    /** A zone change was asked for; the next map message ends it. */
    public static void beginZoneChange() {
        Actor.changingMap = true;
    }

    public static boolean canTravel(int map) {
        for (int i = 0; i < links.length; i++) {
            if (links[i] == map) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores map: any zone change in progress or a visible loading screen counts as pending.
     */
    public static boolean isTravelPending(int map) {
        return Actor.changingMap || LoadingScreen.visible;
    }

    /** Top of the first standable tile at or below (x, y); y itself when there is none. */
    public static int groundY(int x, int y) {
        if (tileSize <= 0 || x < 0 || x >= cols * tileSize) {
            return y;
        }
        // Scans downward from the row holding y, or from row 0 for a negative y. With tileSize 24
        // and y 100 the scan starts at row 4, which returns 96 if that tile is standable.
        for (int r = y < 0 ? 0 : y / tileSize; r < rows; r++) {
            if ((tiles[r * cols + x / tileSize] & 2) != 0) {
                return r * tileSize;
            }
        }
        return y;
    }

    public static boolean hasTile(int x, int y, int flag) {
        return (tileFlags(x, y) & flag) != 0;
    }

    public static boolean isTownMap(short map) {
        return map == mapId && town;
    }

    /** Holds the world messages back while a request that changes the world is sent. */
    public static void pauseUpdates() {
        synchronized (lock) {
            paused = true;
        }
    }

    public static void resumeUpdates() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** Waits (at most a second) while updates are paused; the GameListener calls it first. */
    static void awaitUpdates() {
        synchronized (lock) {
            long end = System.currentTimeMillis() + 1000L;
            long left;
            // Loops to absorb spurious wakeups and recomputes what is left, so the total wait
            // stays near one second even after several notifies.
            while (paused && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait at once, so the caller goes on even while updates
                    // are paused.
                    return;
                }
            }
        }
    }

    /** The top of the tile row holding y. */
    public static int snapY(int y) {
        // Integer division rounds positive y down: 100 with tileSize 24 gives 96.
        return tileSize > 0 ? y / tileSize * tileSize : y;
    }

    public static int statusForMap(short map) {
        return map == mapId ? status : -1;
    }

    /** The flags of the tile holding (x, y); 0 off the map. */
    public static int tileFlags(int x, int y) {
        if (tileSize <= 0 || x < 0 || y < 0) {
            return 0;
        }
        int c = x / tileSize;
        int r = y / tileSize;
        // A column past the grid would read the next row, and a row past it would overrun the
        // array, so both read as 0.
        if (c >= cols || r >= rows) {
            return 0;
        }
        return tiles[r * cols + c];
    }
}
