import java.util.Vector;

public class Settings {
    public static boolean attackPlayers;
    public static BotBehavior currentBehavior;
    public static boolean hideEffects;
    public static int huntRadius;
    public static int huntX;
    public static int huntY;
    public static int infoValue;
    public static String leaderName;
    public static int lootRadius;
    public static boolean noLoot;
    public static boolean reviveInPlace;
    public static long startTime;
    public static boolean trackInfo;
    public static boolean useWaypoints;
    public static boolean useZoneList;
    public static int waypointIndex;
    public static Vector waypointX;
    public static Vector waypointY;
    public static int[] zoneList;
    public static int zoneListIndex;
    public static boolean isFriend(String a0) { return false; }
    public static boolean wantsItem(ItemKind a0) { return false; }
}
