/*
 * Drives the game menu and the item filter panel one frame at a time while the MIDlet's own frame
 * loop is stopped. ItemFilterTest provides the bag, the sent-message record and its own setup, and
 * this class adds a gift item template. press, tap and tapAt turn key and pointer input into the
 * ticks that GameCore needs to act on it. Private fields of MessageDialog, HorizontalMenu and
 * SettingsPanel are read by reflection to check text, button counts and layout. clean() closes the
 * menu and dialog and stores a fresh ItemFilterConfig before each test, so each test starts from
 * default settings.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import java.util.Vector;

/** The game menu and the item filter panel, driven by keys as GameCore hands them on. */
public class MenuTest {
    static final int GIFT = 7106;

    static GameCore core;

    /** The MIDlet's frame loop is paused: each press below is one frame of GameCore, run here. */
    @BeforeClass
    public static void setUp() throws Exception {
        ItemFilterTest.setUp();
        ItemRegistry.register(new ItemTemplate((short) GIFT, (byte) 30, (byte) 2, "Quà", "", (byte) 0, (short) 0, (short) 1, true));
        // Waits for tickCounter to change, which proves the frame loop is running before it is
        // stopped.
        for (int t = GameCanvas.tickCounter; GameCanvas.tickCounter == t; ) Thread.sleep(10);
        GameCanvas2.running = false;
        // Gives the loop's last frame time to finish, so it cannot overlap with the ticks the
        // tests run here.
        Thread.sleep(300);
        core = GameCanvas2.instance.gameCore;
        Controller.gameScreen.show();
    }

    @AfterClass
    public static void done() {
        ItemFilterTest.done();
        // Runs GameCanvas2.instance on a new thread again, so the frame loop continues for later
        // test classes.
        new Thread(GameCanvas2.instance).start();
    }

    @Before
    public void clean() {
        Controller.getInstance().closeMenu();
        GameCanvas.dialog = null;
        // Resets the saved filter settings, which badValuesShowTheirAlertsAndCloseDiscards uses as
        // the baseline a discard returns to.
        ConfigStore.store(new ItemFilterConfig());
        // Called only to clear what earlier tests recorded, so each assertion on sent() sees only
        // this test's messages.
        ItemFilterTest.sent();
    }

    /** A key (raw code) down and up, then one frame. */
    static void press(int code) {
        // Down and up are both handed in before one tick, so the frame sees a complete press.
        core.keyDown(code);
        core.keyUp(code);
        core.tick();
    }

    /** The open alert's text. */
    static String alert() throws Exception {
        // lines is private, so it is read by reflection; the joined text has a trailing space and
        // the tests only search it with indexOf.
        Field f = MessageDialog.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuffer s = new StringBuffer();
        String[] lines = (String[]) f.get(GameCanvas.dialog);
        for (int i = 0; i < lines.length; i++) s.append(lines[i]).append(' ');
        return s.toString();
    }

    /** Edits the panel's text row under the cursor (key 0) and confirms the text. */
    static void edit(String text) {
        press('0');
        GameCanvas.inputDialog.textField.setText(text);
        GameCanvas.inputDialog.confirm();
        // The extra tick lets the frame apply the confirmed text to the panel.
        core.tick();
    }

    /** Waits until the display has run what was put on it before (setCurrent is queued there). */
    static void shown(Display display) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the display events already queued, so the latch counts down only
        // once any earlier setCurrent has been carried out.
        display.callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void leftCommandOpensTheMenuAndFireUsesTheChosenItem() throws Exception {
        ItemFilterTest.bag(20, new int[][] { { ItemFilterTest.POTION, 1, 0, 0, 0 }, { ItemFilterTest.HAT, 5, 0, 0, 0 } });
        press(-6);
        HorizontalMenu m = GameCanvas.menu;
        assertTrue(m.active);
        press(-3);
        assertEquals(3, m.selected); // wrapped to AUTO_PLAY
        press(-4);
        press(-4);
        press(-5);
        // The chosen action runs on a later frame, so one more tick is needed before the menu is
        // closed and the message is sent.
        core.tick();
        assertFalse(m.active);
        assertEquals("36:1", ItemFilterTest.sent());
    }

    @Test
    public void useOfATypeTwoItemDropsItFromTheStore() throws Exception {
        ItemFilterTest.bag(20, new int[][] { { ItemFilterTest.HAT, 5, 0, 0, 0 }, { GIFT, 1, 0, 0, 0 } });
        press(-6);
        GameCanvas.isTouch = false; // the "Use" entry is for devices without a pointer
        int[] keys = { 6, 6, 5 };
        for (int i = 0; i < keys.length; i++) {
            // Sets the key flags directly and calls only the menu's update, so no GameCore frame
            // handles these keys.
            GameCanvas.keyPressed[keys[i]] = true;
            GameCanvas.menu.update();
        }
        assertFalse(ItemStore.getInstance().containsName("Quà"));
        assertEquals(1, ItemStore.getInstance().items.size());
        assertTrue(GameCanvas.menu.active);
        // An empty sent() shows that the gift was used locally, with no message to the server.
        assertEquals("", ItemFilterTest.sent());
    }

    /** Taps and drags on a strip narrower than the screen: from the start, and after "Dùng" narrowed it. */
    @Test
    public void narrowStripTakesTapsAtItsEndAndDoesNotScroll() throws Exception {
        ItemFilterTest.bag(20, new int[0][]);
        press(-6);
        tap(146, 165); // on AUTO_PLAY's right edge, released just past it: the auto-play menu
        assertEquals(AutoControl.menuItems().size(), buttons());
        narrowedByUse();
        tap(100, 60); // a drag: the strip stays where it is
        tap(70, 70); // AUTO_PLAY, not ITEM_FILTER
        assertEquals(AutoControl.menuItems().size(), buttons());
        narrowedByUse();
        tap(150, 150); // past the strip's end
        assertFalse(GameCanvas.menu.active);
    }

    /** The game menu over a bag of one gift (three buttons, wider than the screen), the gift used with "Dùng". */
    static void narrowedByUse() throws Exception {
        ItemFilterTest.bag(20, new int[][] { { GIFT, 1, 0, 0, 0 } });
        Controller.getInstance().closeMenu();
        press(-6);
        GameCanvas.isTouch = false;
        // Flags 6 and then 5, the same order useOfATypeTwoItemDropsItFromTheStore uses to pick and
        // use the item.
        for (int key = 6; key >= 5; key--) {
            GameCanvas.keyPressed[key] = true;
            GameCanvas.menu.update();
        }
        // Once the gift is used the strip has two buttons instead of three.
        assertEquals(2, buttons());
        // Cleared so the tap that follows is handled straight away.
        GameCanvas.menu.cooldown = 0;
    }

    /** The pointer down at x, one pixel on, then up at x2 in the menu's strip; then the frames of its deferred activation. */
    static void tap(int x, int x2) {
        // Fifty pixels above the bottom edge, which is the row where the menu strip is drawn.
        int y = GameCanvas.screenHeight - 50;
        core.pressAt(x, y);
        core.tick();
        // The one-pixel move starts a drag; releasing at x2 far from x (100 to 60 is 40 px) counts
        // as a drag rather than a tap.
        core.dragTo(x + 1, y);
        core.tick();
        core.releaseAt(x2, y);
        // The tap acts on a later frame, and 30 ticks cover that delay.
        for (int i = 0; i < 30; i++) core.tick();
    }

    static int buttons() throws Exception {
        Field f = HorizontalMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        // items is private and its Vector size is the number of buttons on the strip.
        return ((Vector) f.get(GameCanvas.menu)).size();
    }

    @Test
    public void panelEditSaveLoadRoundTrip() throws Exception {
        Controller.getInstance().handleAction(Controller.FILTER_PANEL, null);
        assertTrue(Controller.settingsOpen);
        press(-4); // row 0: on
        press(-2);
        press(-2);
        press(-2);
        edit("7"); // row 3: free slots
        press('1'); // tab 1
        press(-2);
        // The spaces are trimmed and the comma becomes a semicolon, as the stored "12;40-50"
        // shows.
        edit(" 12 , 40-50 ");
        // The row's box shows on the frame after the one that fills it, holding the row's value.
        press('0');
        TextBox box = GameCanvas.inputDialog.textField.box;
        Display display = Display.getDisplay(GameMidlet.instance);
        shown(display);
        // One frame after '0' the box is still not current, so the tick below is what shows it,
        // already filled with the row's value.
        assertNotSame(box, display.getCurrent());
        core.tick();
        shown(display);
        assertSame(box, display.getCurrent());
        assertEquals("12;40-50", box.getString());
        GameCanvas.inputDialog.hide();
        press(-1);
        press(-4); // equipment levels on
        press(-5); // save
        assertFalse(Controller.settingsOpen);
        assertTrue(alert().indexOf("Đã lưu") >= 0);
        for (int i = 0; i < 60; i++) core.tick(); // its close timer
        assertNull(GameCanvas.dialog);
        assertEquals("Menu", Controller.getInstance().leftCommand.text);
        ItemFilterConfig c = ItemFilterConfig.load();
        assertTrue(c.enabled && c.useEquipLevel);
        assertEquals(7, c.freeSlotThreshold);
        assertEquals("12;40-50", c.equipLevels);
    }

    /** A tap on a row's "?" column shows the row's help; a tap on the rest of the row does not. */
    @Test
    public void tapOnTheQuestionMarkShowsHelp() throws Exception {
        Controller.getInstance().handleAction(Controller.FILTER_PANEL, null);
        core.tick();
        // listY + 13 lands inside the first row. The "?" column is at the list's right edge, so
        // right - 14 hits it and right - 100 does not.
        int right = panel("listX") + panel("listW"), y = panel("listY") + 13;
        tapAt(right - 14, y);
        assertNotNull(GameCanvas.dialog);
        GameCanvas.dialog = null;
        tapAt(right - 100, y);
        assertNull(GameCanvas.dialog);
    }

    /** A tap at (x, y), then the frame that hands its click to the list. */
    static void tapAt(int x, int y) {
        core.pressAt(x, y);
        core.tick();
        core.releaseAt(x, y);
        core.tick();
        core.tick();
    }

    static int panel(String name) throws Exception {
        Field f = SettingsPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameCanvas.settingsPanel);
    }

    @Test
    public void badValuesShowTheirAlertsAndCloseDiscards() throws Exception {
        Controller.getInstance().handleAction(Controller.FILTER_PANEL, null);
        // Five moves down from row 0 bring the cursor to row 5.
        for (int i = 0; i < 5; i++) press(-2);
        edit("13"); // row 5: stone level 1..12
        assertTrue(alert().indexOf("từ 1 đến 12") >= 0);
        press(-6); // the alert's close key
        press('1');
        press(-2);
        edit("20-10");
        // A range whose start is above its end is rejected with the 0-120 level alert.
        assertTrue(alert().indexOf("Level phải từ 0-120") >= 0);
        press(-6);
        press(-1);
        press(-4);
        press(-5); // save: equipment levels on with no list
        assertTrue(alert().indexOf("Hãy nhập level trang bị") >= 0);
        press(-6);
        assertNull(GameCanvas.dialog);
        assertTrue(Controller.settingsOpen);
        // Closing without saving keeps the config that clean() stored, so its defaults are still
        // false and 2.
        press(-7);
        assertFalse(Controller.settingsOpen);
        assertFalse(ConfigStore.get().useEquipLevel);
        assertEquals(2, ConfigStore.get().maxStoneLevel);
    }
}
