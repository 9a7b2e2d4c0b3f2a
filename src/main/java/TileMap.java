public class TileMap {
    public static short mapId;
    public static int zoneId;
    public static int width;
    public static int height;
    public static int tileSize;
    public static void abortZoneChange() {}
    public static void beginZoneChange() {}
    public static boolean canTravel(int a0) { return false; }
    public static boolean isTravelPending(int a0) { return false; }
    public static int groundY(int a0, int a1) { return 0; }
    public static boolean hasTile(int a0, int a1, int a2) { return false; }
    public static boolean isTownMap(short a0) { return false; }
    public static void pauseUpdates() {}
    public static void resumeUpdates() {}
    public static int snapY(int a0) { return 0; }
    public static int statusForMap(short a0) { return 0; }
    public static int tileFlags(int a0, int a1) { return 0; }
}
