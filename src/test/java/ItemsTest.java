/*
 * Feeds item template (80) and item info (81) messages through GameListener once in setUp. It then
 * checks the registries those messages fill and the values the small item classes compute from
 * them: level ranges, decimal display, lookup by name, drop steps, screen bounds, slot reads and
 * the stored entry list. Record storage uses an in-memory manager, so nothing touches a real
 * device store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Item templates and infos from the server, and the rules the small item parts compute. */
public class ItemsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // An in-memory record store, as the emulator's --rms memory gives it (unless the emulator runs).
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // If no emulator is running, a proxy stands in for it. Its getRecordStoreManager returns
        // the in-memory manager, and every other method returns null.
        if (MIDletBridge.getMicroEmulator() == null) MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
            MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class },
            new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    return m.getName().equals("getRecordStoreManager") ? rms : null;
                }
            }));
        // Templates (80): id, category, subtype, name, description, grade, price, max stack, tradable, icon.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        Object[][] templates = { { 901, 1, "Kiếm" }, { 902, 2, "Giáp" }, { 903, 2, "Kiếm" }, { 904, 1, "Nhẫn" } };
        out.writeShort(templates.length);
        for (int i = 0; i < templates.length; i++) {
            out.writeShort(((Integer) templates[i][0]).intValue());
            out.writeByte(3);
            out.writeByte(((Integer) templates[i][1]).intValue());
            out.writeUTF((String) templates[i][2]);
            out.writeUTF("");
            out.writeByte(0);
            // Price is 40 plus the position, so template 902, at position 1, has price 41.
            out.writeShort(40 + i);
            out.writeShort(1);
            out.writeBoolean(true);
            out.writeShort(0);
        }
        new GameListener().onPacket(new Packet((byte) 80, b.toByteArray()));
        // Infos (81): typeId, category, display name; the index is the position.
        b.reset();
        Object[][] infos = { { 0, 1, "Cấp #" }, { 6, 1, "Cấp #" }, { 2, 1, "Cấp #" }, { 16, 1, "Cấp #" },
            { 30, 9, "Tốc # / #" }, { 30, 1, "Cấp #" }, { 19, 9, "Cấp #" } };
        out.writeShort(infos.length);
        for (int i = 0; i < infos.length; i++) {
            out.writeByte(((Integer) infos[i][0]).intValue());
            out.writeByte(((Integer) infos[i][1]).intValue());
            out.writeUTF((String) infos[i][2]);
        }
        new GameListener().onPacket(new Packet((byte) 81, b.toByteArray()));
    }

    @Test
    public void serverMessagesFillRegistryAndInfos() {
        assertEquals("Giáp", ItemRegistry.findById((short) 902).name);
        assertEquals(41, ItemRegistry.sellPriceOf((short) 902));
        // The index of an info is its position in the message: index 4 is typeId 30 with category
        // 9.
        assertEquals(7, Controller.itemInfos.length);
        assertEquals(30, Controller.itemInfos[4].typeId);
        assertEquals(9, Controller.itemInfos[4].category);
    }

    @Test
    public void rangeWidthsFollowTypeId() {
        // Index 0 (typeId 0) spans 50 levels: 120 - 49 = 71. Index 1 (typeId 6) spans 10, index 2
        // (typeId 2) spans 5, and index 3 (typeId 16) spans 3.
        assertEquals("Cấp 120 (71-120)", new ItemEntry(0, 120).toRangeString());
        assertEquals("Cấp 20 (11-20)", new ItemEntry(1, 20).toRangeString());
        assertEquals("Cấp 20 (16-20)", new ItemEntry(2, 20).toRangeString());
        assertEquals("Cấp 10 (8-10)", new ItemEntry(3, 10).toRangeString());
        // No range for a typeId in none of the lists; the start of a range is not clamped.
        assertEquals("Cấp 7", new ItemEntry(5, 7).toRangeString());
        // 3 - 49 = -46.
        assertEquals("Cấp 3 (-46-3)", new ItemEntry(0, 3).toRangeString());
    }

    @Test
    public void categoryNineShowsHundredthsAsDecimals() {
        // Every "#" is replaced.
        assertEquals("Tốc 2.5 / 2.5", new ItemEntry(4, 250).toDisplayString());
        // Category 9 divides by 100, dropping trailing zeros: 105 becomes 1.05 and 300 becomes 3.
        assertEquals("Tốc 1.05 / 1.05", new ItemEntry(4, 105).toRangeString());
        assertEquals("Tốc 3 / 3", new ItemEntry(4, 300).toDisplayString());
        assertEquals("Tốc 12.34 / 12.34", new ItemEntry(4, 1234).toDisplayString());
        // Index 5 has category 1, so 250 stays as it is.
        assertEquals("Cấp 250", new ItemEntry(5, 250).toDisplayString());
        // A typeId with a range wins over category 9 in toRangeString, not in toDisplayString.
        assertEquals("Cấp 250 (241-250)", new ItemEntry(6, 250).toRangeString());
        assertEquals("Cấp 2.5", new ItemEntry(6, 250).toDisplayString());
    }

    @Test
    public void findByNameTakesSubtypeTwoOrTheType() {
        // Template 904 has subtype 1, so it matches type 1 and not type 3.
        assertEquals(904, ItemRegistry.findByName("Nhẫn", (byte) 1).id);
        assertNull(ItemRegistry.findByName("Nhẫn", (byte) 3));
        // Subtype 2 matches any type.
        assertEquals(902, ItemRegistry.findByName("Giáp", (byte) 7).id);
        // Of the two templates named "Kiếm", only 903 (subtype 2) matches type 0.
        assertEquals(903, ItemRegistry.findByName("Kiếm", (byte) 0).id);
        // Names that no template has give null.
        assertNull(ItemRegistry.findByName("Khiên", (byte) 2));
    }

    @Test
    public void mapObjectStepsAreAQuarterOfTheDistance() throws Exception {
        // A drop from x 10 to x 3: (3 - 10) >> 2 rounds down to -2; it falls 5 per step.
        MapObject drop = new MapObject((short) 7, (short) 901, 10, 0, 3, 40);
        assertEquals(-2, drop.stepX);
        assertEquals(5, drop.stepY);
        assertEquals(0, drop.state);
        assertEquals(3, drop.targetX);
        assertEquals(40, drop.targetY);
        assertEquals("Kiếm", drop.template.name);
        MapObject placed = new MapObject((short) 7, (short) 999, 3, 8);
        assertEquals(1, placed.state);
        assertNull(placed.template);
        // From (3, 8) to (13, 5): (13 - 3) >> 2 = 2, and (5 - 8) >> 2 = -1. Setting a target also
        // moves the object to state 2.
        placed.setTarget(13, 5);
        assertEquals(2, placed.stepX);
        assertEquals(-1, placed.stepY);
        assertEquals(2, placed.state);
        // A ground item (11) lands at x 3 from x 10 in four steps of -2 the game screen takes, not past it.
        // Id 7, item 901, type 1, not stackable, at (3, 40) from (10, 0).
        new GameListener().onPacket(new Packet((byte) 11, new byte[] { 0, 0, 0, 7, 3, (byte) 133, 1, 0, 0, 3, 0, 40, 0, 10, 0, 0 }));
        GroundItem it = (GroundItem) GameScene.groundItems.lastElement();
        // Four steps of -2 from x 10 would reach 2, one past the target at 3.
        for (int i = 0; i < 4; i++) it.step();
        assertEquals(3, it.drop.startX);
    }

    @Test
    public void visibleRegionEdgesAndSelfState() {
        Actor self = new Actor();
        self.typeId = 202;
        Actor other = new Actor();
        other.typeId = 5;
        other.state = 8;
        World.objects = new Vector();
        World.objects.addElement(self);
        World.objects.addElement(other);
        World.viewX = 100;
        World.viewY = 50;
        World.viewWidth = 176;
        World.viewHeight = 150;
        // Points from (100, 50) to (276, 230) inclusive count as on screen, and each neighbour
        // outside that box does not.
        assertTrue(new VisibleRegion(100, 50).isOnScreen());
        assertTrue(new VisibleRegion(276, 230).isOnScreen());
        assertFalse(new VisibleRegion(99, 60).isOnScreen());
        assertFalse(new VisibleRegion(277, 60).isOnScreen());
        assertFalse(new VisibleRegion(150, 49).isOnScreen());
        assertFalse(new VisibleRegion(150, 231).isOnScreen());
        // The other actor's state 8 has left every point visible; only the own actor's state 8
        // hides a point inside the box.
        self.state = 8;
        assertFalse(new VisibleRegion(150, 60).isOnScreen());
    }

    @Test
    public void slotRefReadsItsSlot() {
        SlotRef ref = new SlotRef();
        ref.sheet = new SlotSheet();
        ref.sheet.slots = new Slot[] { new Slot(), new Slot() };
        ref.sheet.slots[1].value = 17;
        ref.index = 1;
        assertEquals(17, ref.getSlotValue());
    }

    @Test
    public void entryListReadsTheStoredRecord() throws Exception {
        // The address is a hidden string held empty: nothing to fetch.
        assertFalse(EntryList.load());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The record holds a count, then for each entry a key, a value, an int id and a byte flag.
        out.writeInt(2);
        out.writeUTF("k1");
        out.writeUTF("Một");
        out.writeInt(11);
        out.writeByte(1);
        out.writeUTF("k2");
        out.writeUTF("Hai");
        out.writeInt(-3);
        out.writeByte(0);
        RecordStorage.save("", b.toByteArray());
        EntryList.loadDefaults();
        assertArrayEquals(new String[] { "k1", "k2" }, EntryList.keys);
        assertArrayEquals(new String[] { "Một", "Hai" }, EntryList.values);
        assertArrayEquals(new int[] { 11, -3 }, EntryList.ids);
        assertArrayEquals(new byte[] { 1, 0 }, EntryList.flags);
        // The order array follows the stored positions, 0 and 1.
        assertArrayEquals(new int[] { 0, 1 }, EntryList.order);
        // loadDefaults stores what it read again, unchanged.
        assertArrayEquals(b.toByteArray(), RecordStorage.load(""));
    }
}
