/*
 * Static auto-play options read by the behaviors, plus two checks: isFriend scans a snapshot of
 * the party list for a member on this map with that name, and wantsItem accepts any non-null kind.
 * huntX/huntY of 0 or less make PatrolBehavior use the character's own position.
 */
import java.util.Vector;

/**
 * The auto-play options and the behavior that runs. The defaults hunt every mob around, loot within
 * 400 units and hop zones when a zone is empty.
 */
public class Settings {
    public static boolean attackPlayers;
    /**
     * volatile so a behavior swapped on one thread is seen by the others.
     */
    public static volatile BotBehavior currentBehavior;
    public static boolean hideEffects;
    /** Hunting radius around huntX/huntY; -1 hunts anywhere. */
    public static int huntRadius = -1;
    public static int huntX;
    public static int huntY;
    /** The value the server reports through hook 15 (shown with the auto-play marker). */
    public static int infoValue;
    public static String leaderName;
    /**
     * Loot radius in map units.
     */
    public static int lootRadius = 400;
    public static boolean noLoot;
    public static boolean reviveInPlace;
    public static long startTime;
    public static boolean trackInfo = true;
    public static boolean useWaypoints;
    public static boolean useZoneList;
    public static int waypointIndex;
    public static Vector waypointX = new Vector();
    public static Vector waypointY = new Vector();
    /**
     * Empty until a list is set, so zoneListIndex has nothing to index by default.
     */
    public static int[] zoneList = new int[0];
    public static int zoneListIndex;

    /** A member of the own party is a friend. */
    public static boolean isFriend(String name) {
        Object[] members = BotBehavior.snapshot(GameScene.partyMembers);
        for (int i = 0; i < members.length; i++) {
            Actor a = ((PartyMember) members[i]).actor;
            // Members not on this map (actor null) never match; names must be equal exactly, case
            // included, and a null name never matches.
            if (a != null && a.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Every known item is worth picking. */
    public static boolean wantsItem(ItemKind kind) {
        // Only null is refused.
        return kind != null;
    }
}
