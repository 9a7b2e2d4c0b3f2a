/*
 * Checks that the client gets back to the game after the stub server drops the link, with
 * ReconnectManager running from the frame loop. One stub process from LoginTest.StandIn serves the
 * whole class, and each test logs in with its own account name so the counts in the stub's log
 * belong to that test. A test first waits until ReconnectManager becomes active and then until it
 * stops, and after that reads the resulting state. tearDown puts back the saved reconnect hook and
 * shuts the connection.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in drops the link while the MIDlet is in the game; ReconnectManager (run by the frame loop) brings it back. */
public class ReconnectTest {
    private static LoginTest.StandIn s;
    /**
     * Saved per instance so tearDown can restore whatever hook a test replaced.
     */
    private final ReconnectHook hook = ConfigKeys.hook;

    @BeforeClass
    public static void start() throws Exception {
        LoginTest.startMidlet();
        s = new LoginTest.StandIn();
    }

    @AfterClass
    public static void stop() {
        s.stop();
    }

    @After
    public void tearDown() {
        ConfigKeys.hook = hook;
        GameConnection.getInstance().shutdown();
    }

    /** Logs in as account acc (with a fresh stand-in port) and waits for the own character. */
    private static String inGame(String acc) throws Exception {
        Actor.mine = null;
        CharacterList.selectedName = null;
        GameListener.logIn(acc, "pw");
        assertTrue(LoginTest.waitFor(() -> Actor.getMine() != null, 8000));
        Thread.sleep(1000); // a link lost within 500 ms counts as a failed connect
        return Actor.getMine().name;
    }

    private static void dropAndWaitUntilDone(long ms) throws Exception {
        s.command("drop");
        // Waiting for the manager to start first stops the inactive check from passing before the
        // drop has been noticed.
        assertTrue(LoginTest.waitFor(ReconnectManager::isActive, 5000));
        assertTrue(LoginTest.waitFor(() -> !ReconnectManager.isActive(), ms));
    }

    @Test
    public void droppedInTheGameComesBackWithTheSameCharacter() throws Exception {
        String name = inGame("rc");
        final boolean[] hooked = {false};
        ConfigKeys.hook = new ReconnectHook() {
            public void onReconnected() { hooked[0] = true; }
        };
        dropAndWaitUntilDone(40000);
        assertEquals(name, Actor.getMine().name);
        assertTrue(GameConnection.getInstance().isConnected());
        assertEquals(Controller.IN_GAME, GameCanvas.state);
        assertTrue(hooked[0]);
        // Two "enter game" lines for the same name are the first login and the reconnect.
        assertTrue(LoginTest.waitFor(() -> s.count("select " + name + " -> enter game") == 2, 3000));
    }

    @Test
    public void waitMessageHoldsTheNextLoginWhichUsesTheStoredAccount() throws Exception {
        inGame("wt");
        // With the in-memory credentials cleared, the reconnect has only the stored "acc" and
        // "pass" to work from.
        Credentials.account = Credentials.password = null;
        Preferences.put("acc", "wt");
        Preferences.put("pass", "pw");
        s.command("wait 2");
        s.command("drop");
        assertTrue(LoginTest.waitFor(() -> s.count("told to wait 2 s") == 1, 8000));
        long told = System.currentTimeMillis();
        assertTrue(LoginTest.waitFor(() -> s.count("login acc=wt ") == 3, 12000));
        long waited = System.currentTimeMillis() - told;
        // After "told to wait 2 s" the third login for wt had to arrive between 3 and 8 seconds
        // later, so the client held off rather than logging in at once.
        assertTrue("waited " + waited, waited >= 3000 && waited < 8000);
        assertTrue(LoginTest.waitFor(() -> !ReconnectManager.isActive(), 30000));
        assertEquals("wtA", Actor.getMine().name);
    }

    @Test
    public void withoutAccountOrPasswordItStopsWithItsMessage() throws Exception {
        inGame("nc");
        Credentials.account = Credentials.password = null;
        Preferences.put("acc", "");
        Preferences.put("pass", "");
        dropAndWaitUntilDone(10000);
        // The count stays at the first login: empty stored values stop the reconnect before it
        // sends a login.
        assertTrue(LoginTest.waitFor(() -> s.count("login acc=nc ") == 1, 3000));
        assertTrue(LoginTest.waitFor(() -> {
            MessageDialog d = GameCanvas.dialog;
            return d != null && !d.showCursor;
        }, 3000));
    }
}
