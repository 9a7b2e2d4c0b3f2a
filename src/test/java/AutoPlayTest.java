/*
 * Tests the bot end to end without a server. Helpers encode world messages with DataOutputStream
 * and hand them to GameListener.instance.onPacket. A behavior is then reset and ticked, and the
 * packets the client queued are drained through pollMessage with the connection's private
 * generation. The connection is forced into a connected, encrypted state by field writes and
 * reflection. The static switches on Actor and Settings keep their values between tests, so they
 * are reset before and after each one. Assertions decode outgoing packets by type: 30 carries the
 * move x, 31 the attack targets, 35 pick requests, 38 zone requests, and 40 and 41 the two death
 * responses.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Auto-play: the world comes in through GameListener packets, a behavior ticks, and what Service
 * queued on GameConnection is read back.
 */
public class AutoPlayTest {

    @Before
    public void world() throws Exception {
        GameConnection c = GameConnection.getInstance();
        c.connected = true;
        c.encrypted = true;
        // closing is private, so it is cleared through reflection.
        field("closing").setBoolean(c, false);
        defaults();
        Actor.mine = new Actor();
        Actor.mine.charId = 7;
        // Zone 0 of 4 on the standard test map.
        map(0, 4);
        // skill 1: melee, 3 targets, range 60x40, 600 ms cool-down; it is the current skill
        feed(20, b(1), b(1), b(1), b(0), b(3), s(60), s(40), 600, s(0), b(0), b(1), b(-1), b(-1), b(-1), b(-1));
        // x 100, hp 100, status 0 and no revive items.
        me(100, 100, 0, 0);
        npc();
        // Drains what setup queued, so each test sees only its own packets.
        sent();
    }

    /** Leaves the connection and the switches as other tests expect them. */
    @After
    public void done() throws Exception {
        // Drains leftovers so the next test starts with an empty queue.
        sent();
        GameConnection.getInstance().connected = false;
        GameConnection.getInstance().encrypted = false;
        defaults();
    }

    private static void defaults() {
        Actor.autoZone = true;
        Actor.quietZone = false;
        Actor.huntElite = false;
        Settings.reviveInPlace = false;
    }

    /** A patrol walks to the best mob and attacks it with its neighbour, not the far one. */
    @Test
    public void behaviorAttacksTheMobsInRange() throws Exception {
        // All on y 240: mobs 1 and 2 are 30 px apart, and mob 3 is 470 px beyond mob 2.
        mob(1, 300, 60, 60);
        mob(2, 330, 60, 60);
        mob(3, 800, 60, 60);
        List<Packet> out = run(new PatrolBehavior(), 3);
        DataInputStream move = first(out, 30);
        // The move targets mob 1's x, 300.
        assertEquals(300, move.readShort());
        assertEquals(1, first(out, 32).readByte());
        // Mob 3 at x 800 lies far outside the 60 px skill range of the others, so only 1 and 2 are
        // hit, within the skill's three targets.
        assertEquals("[1, 2]", attacked(out));
    }

    /** An elite (maxHp ten times base) is marked; mobs near it are avoided unless elites are hunted. */
    @Test
    public void levelMaskAndDanger() throws Exception {
        mob(1, 300, 60, 60);
        // maxHp 600 with base 60 is ten times base, so mob 9 is the elite.
        mob(9, 350, 60, 600);
        mob(3, 800, 60, 60);
        // Checked before any tick, so the marking happens as the mob message arrives.
        assertEquals(1, BotBehavior.pendingMobs.size());
        assertEquals(1, ((Mob) BotBehavior.pendingMobs.elementAt(0)).level);
        // Mob 1 is 50 px from elite 9 and is avoided, which leaves mob 3.
        assertEquals("[3]", attacked(run(new PatrolBehavior(), 3)));
        Actor.huntElite = true;
        // Resets the character's position so the second run starts from x 100 again.
        me(100, 100, 0, 0);
        // With elites hunted, the first attack hits 9 and its neighbour 1.
        assertEquals("[9, 1]", attacked(run(new PatrolBehavior(), 8)));
    }

    /** An empty zone: quietZone goes to the least populated zone, the sweep to the next block of five. */
    @Test
    public void nextZoneChoice() throws Exception {
        // Only an elite remains and elites are not hunted, so the zone counts as empty.
        mob(9, 900, 60, 600);
        // Read as four zones with 4, 9, 1 and 1 players; zone 2 is the first with the fewest.
        feed(14, b(4), b(4), b(9), b(1), b(1));
        Actor.quietZone = true;
        List<Packet> out = run(new PatrolBehavior(), 2);
        DataInputStream zone = first(out, 38);
        assertEquals(2, zone.readByte());
        assertEquals(-1, zone.readByte());
        assertTrue(Actor.changingMap);
        // The map message ends the zone change and clears both mobs and pending mobs.
        map(2, 4);
        assertFalse(Actor.changingMap);
        assertEquals(0, GameScene.mobs.size());
        assertEquals(0, BotBehavior.pendingMobs.size());
        // Zone 3 of 12: the sweep hops to 5, the start of the next block of five.
        map(3, 12);
        npc();
        assertEquals(5, first(run(new ZoneSweepBehavior(), 1), 38).readByte());
    }

    /** Waypoints with no mob at any of them: each tick ends after one pass of them, hopping zones once. */
    @Test(timeout = 10000)
    public void waypointsWithoutAMobEndTheTick() throws Exception {
        // The timeout catches a tick that loops forever over the waypoints.
        Settings.useWaypoints = true;
        Settings.waypointX.addElement(new Integer(300));
        Settings.waypointY.addElement(new Integer(240));
        try {
            assertNotNull(first(run(new PatrolBehavior(), 1), 38));
        } finally {
            Settings.useWaypoints = false;
            Settings.waypointX.removeAllElements();
            Settings.waypointY.removeAllElements();
        }
    }

    /** With two free slots only a type-19 item is picked; a far one never. */
    @Test
    public void lootConditions() throws Exception {
        Actor.autoZone = false;
        // Four slots, two of them free.
        Actor.mine.bag = new Item[] {new Item(), new Item(), null, null};
        ground(1, 5, 150);
        ground(2, 19, 180);
        // Item 3 lies 800 px from the character, the one that must never be picked.
        ground(3, 19, 900);
        List<Packet> out = run(new PatrolBehavior(), 1);
        int picks = 0;
        for (Packet p : out) {
            if (p.type == 35) {
                // Every pick names item 2, the type-19 one; the type-5 item 1 is never asked for
                // with only two slots free.
                assertEquals(2, in(p).readInt());
                picks++;
            }
        }
        assertTrue(picks > 0);
        assertNotNull(first(out, 30));
    }

    /** A dead character returns home, or revives in place when told to and it has a revive item. */
    @Test
    public void deathHandling() throws Exception {
        // Zero hp with status 5 and no revive item.
        me(100, 0, 5, 0);
        assertNotNull(first(run(new PatrolBehavior(), 1), 40));
        Settings.reviveInPlace = true;
        // The same death with one revive item: the revive packet replaces the return-home one.
        me(100, 0, 5, 1);
        List<Packet> out = run(new PatrolBehavior(), 1);
        assertNotNull(first(out, 41));
        assertNull(first(out, 40));
    }

    // ---- world messages

    private static void map(int zone, int zones) throws Exception {
        // 40 by 12 tiles with only row 10 standable; with 24 px tiles its top is at y 240, where
        // every actor is placed.
        int[] tiles = new int[40 * 12];
        for (int c = 0; c < 40; c++) {
            tiles[10 * 40 + c] = 2;
        }
        // Each tile is written as a short by feed's int[] branch.
        feed(6, s(1), b(zone), b(zones), false, b(-1), b(24), s(40), s(12), tiles, b(0));
    }

    private static void npc() throws Exception {
        feed(13, s(13), "npc", s(120), s(240), b(0));
    }

    private static void me(int x, int hp, int status, int reviveItems) throws Exception {
        feed(18, s(x), s(240), hp, 100, 50, b(status), s(0), b(0), -1, -1, s(60), 0, b(reviveItems), false, false, b(1), "");
    }

    private static void mob(int id, int x, int base, int maxHp) throws Exception {
        feed(7, id, s(1), "mob", base, b(0), false, b(2), maxHp, maxHp, s(x), s(240), b(0));
    }

    private static void ground(int id, int type, int x) throws Exception {
        feed(11, id, s(500 + id), b(type), false, s(x), s(240), s(x), s(240));
    }

    /**
     * Writes each value by its boxed type: String as UTF, Byte, Short and Boolean as themselves,
     * int[] as shorts, and anything else as an int.
     */
    private static void feed(int type, Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof String) {
                o.writeUTF((String) v);
            } else if (v instanceof Byte) {
                o.writeByte((Byte) v);
            } else if (v instanceof Short) {
                o.writeShort((Short) v);
            } else if (v instanceof Boolean) {
                o.writeBoolean((Boolean) v);
            } else if (v instanceof int[]) {
                for (int t : (int[]) v) {
                    o.writeShort(t);
                }
            } else {
                // Any other value must be an Integer, or the cast throws.
                o.writeInt((Integer) v);
            }
        }
        GameListener.instance.onPacket(new Packet((byte) type, bytes.toByteArray()));
    }

    /**
     * b and s box values as Byte and Short, so that feed writes one or two bytes.
     */
    private static Byte b(int v) {
        return (byte) v;
    }

    private static Short s(int v) {
        return (short) v;
    }

    // ---- what the client sent

    /** Resets and ticks the behavior n times, 100 ms apart as AutoControl does; returns what it sent. */
    private static List<Packet> run(BotBehavior behavior, int n) throws Exception {
        behavior.reset();
        for (int i = 0; i < n; i++) {
            behavior.onTick();
            // Sleeping 100 ms lets time-based checks such as skill cool-downs advance between
            // ticks.
            Thread.sleep(100);
        }
        return sent();
    }

    private static List<Packet> sent() throws Exception {
        GameConnection c = GameConnection.getInstance();
        List<Packet> list = new ArrayList<Packet>();
        // Polls with the connection's current generation, read by reflection, until no message is
        // left.
        for (Packet p; (p = c.pollMessage(field("generation").getInt(c))) != null; ) {
            list.add(p);
        }
        return list;
    }

    private static DataInputStream first(List<Packet> list, int type) {
        for (Packet p : list) {
            if (p.type == type) {
                return in(p);
            }
        }
        return null;
    }

    /** The mob ids of the first attack. */
    private static String attacked(List<Packet> list) throws Exception {
        DataInputStream in = first(list, 31);
        assertNotNull("no attack", in);
        // The leading byte must be 1, the skill set up in world().
        assertEquals(1, in.readByte());
        List<Integer> ids = new ArrayList<Integer>();
        // A count byte comes before the int mob ids.
        for (int n = in.readByte(); n > 0; n--) {
            ids.add(in.readInt());
        }
        return ids.toString();
    }

    private static DataInputStream in(Packet p) {
        return new DataInputStream(new java.io.ByteArrayInputStream(p.getData()));
    }

    private static Field field(String name) throws Exception {
        Field f = GameConnection.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
