/*
 * Checks which bag items the item filter deletes or throws, and which ones it keeps. Each test
 * feeds a bag message through GameListener, builds an ItemFilterConfig, and runs
 * ItemStore.applyFilter or AirUnit.refresh. It then reads the requests left in GameConnection's
 * private send queue. sent() formats those requests and empties the queue, and tearDown calls it
 * as well, so each test sees only its own requests. The item templates registered once in setUp
 * give each test id its category.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the item filter deletes and throws (ItemStore.applyFilter, AirUnit.refresh). */
public class ItemFilterTest {
    /**
     * Registered in setUp with categories 1, 0, 24, 26 and 30 in turn.
     */
    static final int WEAPON = 7101, HAT = 7102, PET = 7103, STONE = 7104, POTION = 7105;

    /** The MIDlet in the headless emulator with its in-memory record store (once per run), and the bags' templates. */
    @BeforeClass
    public static void setUp() throws Exception {
        // The emulator is started only if no instance exists, so it runs once per JVM even when
        // several test classes share it.
        if (GameCanvas2.instance == null) {
            System.setProperty("game.host", "127.0.0.1");
            System.setProperty("game.port", "0");
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        }
        // Waits at most 500 × 20 ms = 10 s for the game core to appear.
        for (int i = 0; i < 500 && (GameCanvas2.instance == null || GameCanvas2.instance.gameCore == null); i++) Thread.sleep(20);
        int[][] t = { { WEAPON, 1 }, { HAT, 0 }, { PET, 24 }, { STONE, 26 }, { POTION, 30 } };
        for (int i = 0; i < t.length; i++)
            ItemRegistry.register(new ItemTemplate((short) t[i][0], (byte) t[i][1], (byte) 0, "i" + t[i][0], "", (byte) 0, (short) 0, (short) 1, true));
        // Set for the whole class and cleared again in done().
        GameConnection.getInstance().connecting = true;
    }

    @AfterClass
    public static void done() {
        GameConnection.getInstance().connecting = false;
    }

    @After
    public void tearDown() {
        // Editing is turned off even when a test fails midway, so the next test's filter is not
        // blocked.
        ConfigStore.setEditing(false);
        sent();
    }

    /** A bag message (19) through the GameListener; each item {templateId, level, upgrade, locked, expires}, slot = position. */
    static void bag(int slots, int[][] items) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(slots);
        o.writeByte(items.length);
        for (int i = 0; i < items.length; i++) {
            // The slot byte is the item's position in the array, which is the slot that sent()
            // reports.
            o.writeByte(i);
            o.writeShort(items[i][0]);
            o.writeByte(items[i][1]);
            o.writeByte(items[i][2]);
            o.writeBoolean(items[i][3] != 0);
            o.writeInt(items[i][4]);
        }
        new GameListener().onPacket(new Packet((byte) 19, b.toByteArray()));
    }

    /** The requests sent since the last call, as "type:slot". */
    static String sent() {
        try {
            // The queue is private, so it is read by reflection. Removing its elements afterwards
            // leaves it empty for the next call.
            Field f = GameConnection.class.getDeclaredField("sendQueue");
            f.setAccessible(true);
            Vector q = (Vector) f.get(GameConnection.getInstance());
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < q.size(); i++) {
                Packet p = (Packet) q.elementAt(i);
                s.append(s.length() > 0 ? " " : "").append(p.type).append(':')
                    .append(new DataInputStream(new java.io.ByteArrayInputStream(p.getData())).readUnsignedByte());
            }
            q.removeAllElements();
            return s.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static ItemFilterConfig on() {
        ItemFilterConfig c = new ItemFilterConfig();
        c.enabled = true;
        return c;
    }

    @Test
    public void refreshDeletesExactlyTheMatchingItems() throws Exception {
        // Indexes 0..7. Weapon 30 falls in 20-30, hat 12 matches "12", and stone level 3 is at
        // most 5, so all three are deleted. The potion is thrown. Pet 40 stays because
        // useOtherLevel is off.
        bag(20, new int[][] { { WEAPON, 30, 0, 0, 0 }, { WEAPON, 50, 0, 0, 0 }, { HAT, 12, 0, 0, 0 }, { PET, 40, 0, 0, 0 },
            { STONE, 3, 0, 0, 0 }, { STONE, 7, 0, 0, 0 }, { POTION, 1, 0, 0, 0 }, { HAT, 13, 0, 0, 0 } });
        ItemFilterConfig c = on();
        c.useWeaponLevel = true;
        c.weaponLevels = "20-30";
        c.useEquipLevel = true;
        c.equipLevels = "12;60";
        c.otherLevels = "40";
        c.deleteStones = true;
        c.maxStoneLevel = 5;
        c.throwIds = new short[] { POTION };
        ConfigStore.store(c);
        AirUnit.refresh();
        assertEquals("50:0 50:2 50:4 51:6", sent());
        Vector left = ItemStore.getInstance().items;
        assertEquals(4, left.size());
        // Slots 1, 3, 5 and 7 remain, so the matched items have been removed from the store.
        assertEquals(1, ((StoredItem) left.elementAt(0)).index);
        assertEquals(7, ((StoredItem) left.elementAt(3)).index);
        AirUnit.refresh();
        // A second pass sends nothing because nothing matching is left.
        assertEquals("", sent());
    }

    @Test
    public void delAndThrowIdsComeFirstAndDelWins() throws Exception {
        bag(20, new int[][] { { WEAPON, 30, 5, 1, 60 }, { PET, 1, 0, 0, 0 }, { HAT, 12, 0, 1, 0 } });
        ItemFilterConfig c = on();
        c.deleteIds = new short[] { WEAPON };
        c.throwIds = new short[] { WEAPON, PET, HAT };
        c.useEquipLevel = true;
        c.equipLevels = "12";
        // Locked, upgraded and expiring keep only from the automatic rules, never from Del/Throw.
        assertEquals(3, ItemStore.getInstance().applyFilter(c, 0));
        assertEquals("50:0 51:1 51:2", sent());
    }

    @Test
    public void nearlyFullWaitsForTheThresholdThenTakesEveryMatch() throws Exception {
        ItemFilterConfig c = on();
        c.onlyWhenNearlyFull = true;
        c.freeSlotThreshold = 2;
        c.useEquipLevel = true;
        c.equipLevels = "1-120";
        int[][] items = { { HAT, 1, 0, 0, 0 }, { HAT, 2, 0, 0, 0 }, { POTION, 1, 0, 0, 0 } };
        bag(6, items);
        // 6 slots minus 3 items leaves 3 free, more than the threshold of 2, so nothing is done.
        assertEquals(0, ItemStore.getInstance().applyFilter(c, 0));
        bag(5, items);
        // With 5 slots only 2 are free, so both hats (levels 1 and 2 fall in 1-120) are deleted.
        // The potion is not touched.
        assertEquals(2, ItemStore.getInstance().applyFilter(c, 0));
        assertEquals("50:0 50:1", sent());
    }

    @Test
    public void lockedUpgradedAndExpiringAreKeptUnlessAllowed() throws Exception {
        int[][] items = { { WEAPON, 30, 0, 1, 0 }, { WEAPON, 30, 2, 0, 0 }, { WEAPON, 30, 0, 0, 900 } };
        ItemFilterConfig c = on();
        c.useWeaponLevel = true;
        c.weaponLevels = "30";
        bag(20, items);
        assertEquals(0, ItemStore.getInstance().applyFilter(c, 0));
        c.allowLocked = true;
        // Each flag frees one more item. Items already sent are gone from the store, so each call
        // counts 1.
        assertEquals(1, ItemStore.getInstance().applyFilter(c, 0));
        c.allowUpgraded = true;
        assertEquals(1, ItemStore.getInstance().applyFilter(c, 0));
        c.allowExpiring = true;
        assertEquals(1, ItemStore.getInstance().applyFilter(c, 0));
        assertEquals("50:0 50:1 50:2", sent());
    }

    @Test
    public void autoPlayRunsOnlyInTheChosenModeAndNotWhileEditing() throws Exception {
        int[][] items = { { WEAPON, 30, 0, 0, 0 } };
        ItemFilterConfig c = on();
        c.deleteIds = new short[] { WEAPON };
        c.useTanSatOther = false;
        bag(20, items);
        // Mode 2 acts on nothing here, while mode 1 below deletes the weapon, but only when
        // editing is off and the filter is enabled.
        assertEquals(0, ItemStore.getInstance().applyFilter(c, 2));
        ConfigStore.setEditing(true);
        assertEquals(0, ItemStore.getInstance().applyFilter(c, 1));
        ConfigStore.setEditing(false);
        c.enabled = false;
        assertEquals(0, ItemStore.getInstance().applyFilter(c, 1));
        c.enabled = true;
        assertEquals(1, ItemStore.getInstance().applyFilter(c, 1));
    }

    @Test
    public void saveRefusesEachBrokenRuleWithItsAlert() {
        String[] alerts = { "Cấp đá", "level trang bị", "level vũ khí", "khác/thú", "AK hoặc Tàn sát" };
        for (int i = 0; i < alerts.length; i++) {
            ItemFilterConfig c = on();
            // Each pass breaks exactly one rule. ConfigStore.store must throw
            // IllegalArgumentException whose message contains that alert.
            if (i == 0) c.maxStoneLevel = 13;
            c.useEquipLevel = i == 1;
            c.useWeaponLevel = i == 2;
            c.useOtherLevel = i == 3;
            if (i == 4) c.useTanSat = c.useTanSatOther = false;
            try {
                ConfigStore.store(c);
                fail(alerts[i]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf(alerts[i]) >= 0);
            }
        }
    }
}
