/*
 * Starts GameMidlet in headless MicroEmulator once for the class and waits until the main screen
 * is current, then checks the start path: the running frame loop, the language check, the login
 * prompts that fill Preferences and Credentials, the record store, text wrapping and soft-key
 * taps. The frame loop keeps running, so each check polls with waitFor for up to ten seconds
 * instead of ticking by hand. onMainScreen clears and shows the main screen before every test.
 * Methods run in name order, which puts the login prompts after most screen tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: GameMidlet in MicroEmulator (headless), the frame loop, the language check, the main
 * screen's login prompts and the record store under them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the login, which connects, after the screen tests
public class StartTest {
    private static GameCore core;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("game.host", "127.0.0.1");
        // Points the client at a fixed local port before the MIDlet starts; none of these tests
        // waits for a server to answer.
        System.setProperty("game.port", "15002");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitFor("main screen", new Check() { boolean ok() { return GameCanvas.currentScreen == GameCanvas.mainScreen; } });
        core = GameCanvas2.instance.gameCore;
    }

    @Before
    public void onMainScreen() {
        GameCanvas.clear();
        GameCanvas.mainScreen.show();
    }

    @Test
    public void frameLoopReachesMainScreenWithLoginCommand() throws Exception {
        assertEquals(176, GameCanvas.screenWidth);
        assertEquals("Đăng nhập", GameCanvas.mainScreen.leftCommand.text);
        final int t = GameCanvas.tickCounter;
        // At least three more frames must pass, so the loop keeps running beyond the first screen.
        waitFor("frames", new Check() { boolean ok() { return GameCanvas.tickCounter > t + 2; } });
    }

    @Test
    public void languageAboveZeroShowsLanguageScreenWhichGoesOnToMain() throws Exception {
        Preferences.put("indLanguage", "1");
        LanguageCheckTask check = new LanguageCheckTask();
        // The counter is reset before the check is made current, so only its own runs are counted.
        LanguageCheckTask.callCount = 0;
        GameCanvas.currentScreen = check;
        waitFor("language screen", new Check() { boolean ok() { return GameCanvas.currentScreen == GameCanvas.languageScreen; } });
        // Set back to "0" before the key, so the check that follows goes on to the main screen
        // instead of the language screen again.
        Preferences.put("indLanguage", "0");
        core.keyDown(-6);
        core.keyUp(-6);
        waitFor("main screen", new Check() { boolean ok() { return GameCanvas.currentScreen == GameCanvas.mainScreen; } });
    }

    @Test
    public void storesLoginAskedAsAccountThenPasswordPrefilled() throws Exception {
        Preferences.put("acc", "stored");
        core.keyDown(-6);
        core.keyUp(-6);
        // The account box opens with the stored "acc" value already in it.
        waitFor("account entry, prefilled", new Check() { boolean ok() { return GameCanvas.inputDialog.isOpen() && "stored".equals(GameCanvas.inputDialog.textField.getText()); } });

        // An empty account stops with an alert that the left soft key closes.
        GameCanvas.inputDialog.textField.setText(" ");
        GameCanvas.inputDialog.confirm();
        waitFor("alert", new Check() { boolean ok() { return GameCanvas.dialog != null; } });
        // A blank account closes the entry and raises an alert instead of asking for the password.
        assertTrue(!GameCanvas.inputDialog.isOpen());
        core.keyDown(-6);
        core.keyUp(-6);
        waitFor("alert closed", new Check() { boolean ok() { return GameCanvas.dialog == null; } });

        GameCanvas.mainScreen.leftCommand.press();
        final TextBox account = GameCanvas.inputDialog.textField.box;
        GameCanvas.inputDialog.textField.setText("hero");
        GameCanvas.inputDialog.confirm();
        // The password box once it is shown: the frame that made it has filled it by then.
        final Display display = Display.getDisplay(GameMidlet.instance);
        // A different box that is also the display's current one means the password step is
        // showing, not the account box left over.
        waitFor("password entry", new Check() { boolean ok() { TextBox b = GameCanvas.inputDialog.textField.box; return b != account && display.getCurrent() == b; } });
        GameCanvas.inputDialog.textField.setText("secret");
        GameCanvas.inputDialog.confirm();
        // Polled on "pass" because it is the last value stored; once it is set, the account is in
        // place as well.
        waitFor("stored", new Check() { boolean ok() { return "secret".equals(Preferences.get("pass")); } });
        assertEquals("hero", Preferences.get("acc"));
        assertEquals("hero", Credentials.account);
        assertEquals("secret", Credentials.password);
    }

    @Test
    public void recordStoreKeepsOneRecordPerName() {
        assertNull(RecordStorage.load("nothing here"));
        RecordStorage.save("one", new byte[] {1, 2, 3});
        // Saving under an existing name replaces the record, so one byte, 4, is left.
        RecordStorage.save("one", new byte[] {4});
        byte[] d = Preferences.readRecord("one");
        assertNotNull(d);
        assertEquals(1, d.length);
        assertEquals(4, d[0]);
        // A missing key reads as 0 rather than failing.
        assertEquals(0, Preferences.getInt("one-missing"));
    }

    @Test
    public void wrapKeepsLinesWithinWidthAndBreaksAtNewlines() {
        // Wraps at 60 pixels; the newline forces "xyz" onto a line of its own, which is the last.
        String[] lines = Fonts.normal.wrap("một hai ba bốn năm sáu bảy tám chín mười\nxyz", 60);
        assertTrue(lines.length > 2);
        assertEquals("xyz", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Fonts.normal.width(lines[i]) <= 60);
        }
    }

    @Test
    public void softKeyTapPressesItsCommand() throws Exception {
        final int[] got = {0};
        MenuScreen s = new MenuScreen("x", new Button("A", new ActionListener() {
            public void onAction(int action, Object data) { got[0] = action; }
        }, 7, null));
        s.show();
        final Button b = s.leftCommand;
        // The button's y is set when the screen is painted; until it is, a tap would miss.
        waitFor("painted", new Check() { boolean ok() { return b.y == GameCanvas.screenHeight - MenuScreen.MARGIN + 2; } });
        core.pressAt(b.x + 3, b.y + 3);
        core.releaseAt(b.x + 3, b.y + 3);
        waitFor("tap", new Check() { boolean ok() { return got[0] == 7; } });
    }

    abstract static class Check {
        abstract boolean ok();
    }

    private static void waitFor(String what, Check c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.ok()) {
            // Fails with the description once ten seconds pass, rather than returning false.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
