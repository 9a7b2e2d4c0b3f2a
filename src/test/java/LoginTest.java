/*
 * Tests the client's login from two sides. One test runs the whole login against the stub server
 * process StandIn, and the rest play the server by hand through Peer on a loopback socket. The
 * MIDlet runs in the headless emulator, which startMidlet starts only if no GameCanvas2 instance
 * exists yet. Every test shares the single GameConnection, and tearDown shuts it down so the next
 * Peer gets a new connect. Peer keeps the key and both XOR positions, so its reads and writes must
 * follow the client's byte order exactly.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Log in against the stand-in; the frame rules of the login against a peer that speaks them by hand. */
public class LoginTest {
    /**
     * The same singleton that Peer's constructor wires up; every test and ReconnectTest work on
     * this one connection.
     */
    private final GameConnection conn = GameConnection.getInstance();

    /** The MIDlet in the headless emulator (once per test run), pointed at this machine. */
    @BeforeClass
    public static void startMidlet() throws Exception {
        // Port 0 makes the socket pick a free port; the tests then set GameMidlet.IP and PORT
        // directly before each connect.
        System.setProperty("game.host", "127.0.0.1");
        System.setProperty("game.port", "0");
        // ReconnectTest reuses this method, so the emulator starts once per JVM and later calls
        // only wait for a screen.
        if (GameCanvas2.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        }
        assertTrue(waitFor(() -> GameCanvas.currentScreen != null, 10000));
    }

    @After
    public void tearDown() {
        conn.shutdown();
    }

    @Test
    public void logsInAndEntersTheGameWithTheChosenCharacter() throws Exception {
        StandIn s = new StandIn();
        try {
            // Cleared so the wait below can only succeed on the character this login creates.
            Actor.mine = null;
            CharacterList.selectedName = "lgB";
            GameListener.logIn("lg", "pw");
            assertTrue(waitFor(() -> Actor.getMine() != null, 8000));
            assertEquals("lgB", Actor.getMine().name);
            assertTrue(waitFor(() -> GameCanvas.state == Controller.IN_GAME && ConfigKeys.transport instanceof SocketTransport, 3000));
            // Checks the stub's own log, so the account reached the server and the chosen name
            // "lgB" was the one entered.
            assertTrue(waitFor(() -> s.log.indexOf("login acc=lg ") >= 0 && s.log.indexOf("select lgB -> enter game") >= 0, 3000));
        } finally {
            s.stop();
        }
    }

    @Test
    public void nothingLeavesBeforeTheKeyThenTheLoginGoesOutEncrypted() throws Exception {
        Peer p = new Peer(new GameListener());
        // The connect made by Peer has not had its key yet, so this login must wait in the queue.
        ResourceLoader.getInstance().login("acc", "pw", "2.2.1");
        Thread.sleep(300);
        // After 300 ms there are still no bytes, and the one queued packet shows the login is held
        // rather than dropped.
        assertEquals(0, p.in.available());
        assertEquals(1, conn.getQueueSize());
        p.key();
        // Frame type 1 holds the three writeUTF strings in call order, decrypted with the key sent
        // just before.
        DataInputStream f = p.frame(1);
        assertEquals("acc", f.readUTF());
        assertEquals("pw", f.readUTF());
        assertEquals("2.2.1", f.readUTF());
    }

    @Test
    public void extendedFrameIsReadAndTheChoiceGoesBackEncrypted() throws Exception {
        Peer p = new Peer(GameListener.instance);
        p.key();
        // With no saved name, the reply has to come from the list itself.
        CharacterList.selectedName = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(1);
        o.writeByte(2);
        o.writeUTF("one");
        o.writeByte(0);
        o.writeShort(3);
        o.writeUTF("two");
        o.writeByte(1);
        o.writeShort(4);
        // The body is 18 bytes (1+1+5+1+2+5+1+2, each writeUTF of three letters being a 2-byte
        // length plus 3 bytes), so the four length bytes below are 0, 0, 0, 18.
        byte[] list = b.toByteArray();
        p.e(-32);
        p.e(2);
        // Big-endian, high byte first; e writes only the low 8 bits of each shifted value.
        for (int s = 24; s >= 0; s -= 8) p.e(list.length >> s);
        for (int i = 0; i < list.length; i++) p.e(list[i]);
        p.out.flush();
        assertEquals("two", p.frame(3).readUTF());
        assertEquals("one", CharacterList.current().names[0]);
    }

    @Test
    public void minus31KeepsAPlainLength() throws Exception {
        Peer p = new Peer(new GameListener());
        p.key();
        Packet m = new Packet((byte) -31);
        m.getOutputStream().write(new byte[] {7, 8, 9});
        conn.send(m);
        // dp is 1 after the type byte; the raw readShort below does not advance it, so the body
        // bytes are decrypted with k[1] to k[3].
        assertEquals(-31, p.d());
        assertEquals(3, p.in.readShort());
        assertEquals(7, p.d());
        assertEquals(8, p.d());
        assertEquals(9, p.d());
        // After the plain-length frame the key positions still line up, so a normal encrypted
        // frame with an empty body follows.
        conn.send(new Packet((byte) 127));
        assertEquals(0, p.frame(127).available());
    }

    @Test
    public void oversizedFrameFailsTheConnection() throws Exception {
        final boolean[] failed = {false};
        Peer p = new Peer(new GameListener() {
            public void onConnectFailed() { failed[0] = true; }
            public void onConnectionLost() { failed[0] = true; }
        });
        p.key();
        // The four length bytes 0, 0x80, 0, 1 give 0x00800001 = 8388609, which the client must
        // reject by dropping the connection rather than waiting for the body.
        int[] head = {-32, 2, 0, 0x80, 0, 1};
        for (int i = 0; i < head.length; i++) p.e(head[i]);
        p.out.flush();
        assertTrue(waitFor(() -> failed[0], 3000));
        assertFalse(conn.isConnected());
    }

    @Test
    public void characterIsChosenBySavedNameThenSelectedIndexThenFirst() {
        CharacterList l = new CharacterList();
        l.names = new String[] {null, "b", "c"};
        l.selectedIndex = 2;
        CharacterList.selectedName = "b";
        // "b" is in the list, so the saved name wins over selectedIndex 2.
        assertEquals("b", l.choose());
        CharacterList.selectedName = "x";
        // "x" is not in the list, so index 2 decides and gives "c".
        assertEquals("c", l.choose());
        l.selectedIndex = -1;
        // With no valid index the result is the first non-null entry: names[0] is null, so "b".
        assertEquals("b", l.choose());
    }

    interface Cond { boolean ok(); }

    static boolean waitFor(Cond c, long ms) throws InterruptedException {
        // Checks the condition before each 20 ms sleep and gives up only once the deadline has
        // passed, so a condition already true returns at once.
        for (long end = System.currentTimeMillis() + ms; !c.ok(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** stubs/GameServer.java on a free port, its output kept in log; GameMidlet points at it. */
    static class StandIn {
        final Process p;
        final StringBuffer log = new StringBuffer();

        StandIn() throws IOException {
            // Starts the single-file source launch of stubs/GameServer.java with port 0, with
            // stderr merged into the same stream.
            p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "0")
                    .redirectErrorStream(true).start();
            final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Blocks until the stub prints its first line. The port is the text after the last
            // space, so a line ending in " 40123" gives 40123.
            String first = r.readLine();
            GameMidlet.IP = "127.0.0.1";
            GameMidlet.PORT = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
            new Thread(() -> {
                try {
                    // Keeps draining the rest of the output into log so the child never stalls on
                    // a full pipe. log is a StringBuffer because this thread and the test thread
                    // both use it.
                    for (String l; (l = r.readLine()) != null; ) log.append(l).append('\n');
                } catch (IOException e) { }
            }).start();
        }

        void command(String c) throws IOException {
            p.getOutputStream().write((c + "\n").getBytes("UTF-8"));
            p.getOutputStream().flush();
        }

        int count(String s) {
            int n = 0;
            // Searches again from i + 1, so occurrences that overlap are each counted.
            for (int i = log.indexOf(s); i >= 0; i = log.indexOf(s, i + 1)) n++;
            return n;
        }

        void stop() { p.destroy(); }
    }

    /** Accepts the client's connection and speaks the frames by hand, with the key RAW. */
    static class Peer {
        static final byte[] RAW = {0x35, 0x12, 0x7f, 0x40, 0x0b, 0x66, 0x21};
        final DataInputStream in;
        final DataOutputStream out;
        byte[] k;
        int ep, dp;

        Peer(GameListener l) throws IOException {
            // Listens on a free loopback port with a backlog of one, because a Peer serves exactly
            // one client connection.
            ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            GameMidlet.IP = "127.0.0.1";
            GameMidlet.PORT = ss.getLocalPort();
            GameConnection.getInstance().setListener(l);
            GameConnection.getInstance().connect(null, 0);
            // Returns once the client dials the IP and PORT set above; the listening socket is
            // closed at once because no second connection is expected.
            Socket s = ss.accept();
            ss.close();
            // A five-second read timeout makes a missing frame fail the test instead of hanging
            // it.
            s.setSoTimeout(5000);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            // Before any key, the client's first frame is the plain type -27 with length 0.
            assertEquals(-27, in.readByte());
            assertEquals(0, in.readShort());
        }

        void key() throws IOException {
            out.writeByte(-27);
            // Sent in plain: type, a length that covers the count byte, the count byte, then the
            // key bytes.
            out.writeShort(RAW.length + 1);
            out.writeByte(RAW.length);
            out.write(RAW);
            out.flush();
            k = RAW.clone();
            // Each byte is XORed with the already-changed byte before it, giving a running XOR;
            // for example {1, 2, 4} becomes {1, 3, 7}.
            for (int i = 0; i < k.length - 1; i++) k[i + 1] ^= k[i];
        }

        /**
         * ep and dp count separately, so each direction walks the key from its own position, and
         * one skipped or extra byte puts every later byte out of step.
         */
        int d() throws IOException { return (byte) (in.readByte() ^ k[dp++ % k.length]); }

        void e(int b) throws IOException { out.writeByte(b ^ k[ep++ % k.length]); }

        DataInputStream frame(int type) throws IOException {
            assertEquals(type, d());
            // Java evaluates the operands left to right, so the first decrypted byte is the high
            // one; 0x01 then 0x02 gives a length of 258.
            byte[] b = new byte[(d() & 255) << 8 | d() & 255];
            for (int i = 0; i < b.length; i++) b[i] = (byte) d();
            return new DataInputStream(new ByteArrayInputStream(b));
        }
    }
}
