/*
 * Tests VoiceChat against the voice server stubs/VoiceServer.java, which runs as a child process
 * on a free port and takes commands through its stdin console. A daemon thread copies every output
 * line into log. command writes one console line, waits for a "console:" acknowledgement and then
 * empties log, so later checks only see what came after it. Before each test, VoiceChat is
 * disconnected and the server is opened again. The tests cover joining from a game packet,
 * playback, refusal with a scheduled retry, an unknown frame, the send queue limit and rejoining.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** VoiceChat joins the voice stand-in (stubs/VoiceServer.java) from a ticket, plays, and its rules. */
public class VoiceTest {
    static Process server;
    static Writer console;
    /**
     * A Vector because the reader thread adds to it while test threads search and clear it.
     */
    static final Vector log = new Vector();
    static int port;
    final VoiceChat vc = VoiceChat.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        if (GameCanvas2.instance == null) { // the MIDlet in the headless emulator, once per test run
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        }
        // Runs the server as a single-file source launch with port 0; its first output line
        // carries the chosen port.
        server = new ProcessBuilder("java", "stubs/VoiceServer.java", "0").redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream(), "UTF-8");
        final BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = r.readLine();
        port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
        Thread t = new Thread() {
            public void run() {
                try {
                    for (String l; (l = r.readLine()) != null;) log.addElement(l);
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread, so a server that never closes its output cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        VoiceChat.getInstance().disconnect();
    }

    @Before
    public void reset() throws Exception {
        // Disconnecting first makes sure no session or scheduled retry from the last test is still
        // active.
        vc.disconnect();
        command("open");
    }

    static void command(String line) throws Exception {
        console.write(line + "\n");
        console.flush();
        awaitTrue("console answer to " + line, () -> logHas("console:"));
        // Emptied after the acknowledgement, so any line found later was written after this
        // command.
        log.removeAllElements();
    }

    static boolean logHas(String part) {
        for (int i = 0; i < log.size(); i++) {
            if (((String) log.elementAt(i)).indexOf(part) >= 0) return true;
        }
        return false;
    }

    static void awaitTrue(String what, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; stand-in: " + log);
            Thread.sleep(20);
        }
    }

    static String token(int charId) {
        // The ticket is the character id, a dash, and the hex String.hashCode of "voice-ticket:"
        // plus the id. The server accepts it for that id, while "7-forged" and a wrong id are
        // refused.
        return charId + "-" + Integer.toHexString(("voice-ticket:" + charId).hashCode());
    }

    void joinConnected(int charId) throws Exception {
        vc.join("127.0.0.1", port, token(charId), charId);
        awaitConnected();
    }

    /** Until ConnectTask has finished: its last step shows the connected status. */
    void awaitConnected() throws Exception {
        // The exact status text appears only at the end of the connect, so a session alone is not
        // enough.
        awaitTrue("voice connected", () -> vc.session != null && "Voice da ket noi. Micro dang tat.".equals(vc.statusText));
    }

    @Test
    public void ticketJoinsAndAFrameReachesPlayback() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeUTF("127.0.0.1");
        out.writeInt(port);
        out.writeUTF(token(1001));
        out.writeInt(1001);
        // Sends packet type 70 as if from the game server: host, port, token, then character id,
        // written in that order.
        new GameListener().onPacket(new Packet((byte) 70, b.toByteArray()));
        awaitTrue("voice connected", () -> vc.session != null);
        awaitTrue("status on the game screen", () -> "Voice da ket noi. Micro dang tat.".equals(Notifier.text));
        awaitTrue("the ticket at the stand-in", () -> logHas("token=" + token(1001) + " -> 1"));
        awaitTrue("a frame played", () -> vc.playedFrames > 0);
        Thread.sleep(800); // its end (or the host's player error) before the next step
        vc.toggleMic();
        awaitTrue("mic flag at the stand-in", () -> logHas("mic flag true"));
        // MicroEmulator has no capture player: the mic error is the status.
        assertTrue(vc.micError);
        assertTrue(vc.statusText, vc.statusText.startsWith("Micro loi"));
        command("text Bao tri luc 10h");
        awaitTrue("server text shown", () -> "Bao tri luc 10h".equals(vc.statusText));
    }

    void refused(String cmd, String token, int charId, final String message) throws Exception {
        command(cmd);
        vc.join("127.0.0.1", port, token, charId);
        awaitTrue(message, () -> message.equals(vc.statusText));
        assertNull(vc.session);
        // A refusal sets nextAttempt in the future, which schedules a retry.
        assertTrue(vc.nextAttempt > System.currentTimeMillis());
    }

    @Test
    public void refusedFullOrWrongCharacterRetryLater() throws Exception {
        refused("full", token(7), 7, "Voice server day");
        command("open");
        // No new join call follows, so it is the scheduled retry that connects once the server is
        // open again.
        awaitConnected(); // the retry joins
        refused("status 4", token(7), 7, "Voice server dang tat");
        refused("open", "7-forged", 7, "Ve voice khong hop le");
        refused("open", token(7), 8, "Sai nhan vat voice");
    }

    @Test
    public void unknownFrameTypeEndsTheSession() throws Exception {
        joinConnected(1002);
        command("bad");
        awaitTrue("session ended", () -> vc.session == null);
        awaitTrue("its error as the status", () -> "Nhan voice loi: Loai packet voice khong hop le".equals(vc.statusText));
        assertTrue(vc.nextAttempt > 0);
    }

    @Test
    public void queuedVoiceBeyondTwoDropsTheOldest() throws Exception {
        joinConnected(1003);
        SocketConnection c = (SocketConnection) Connector.open("socket://127.0.0.1:" + port);
        VoiceSession s = new VoiceSession(vc, c, token(1005), 1005);
        int dropped = vc.droppedFrames;
        // All three return true, so a full queue still accepts the new frame; what it drops is the
        // oldest.
        assertTrue(s.enqueueVoice(1005, new byte[1]));
        assertTrue(s.enqueueVoice(1005, new byte[2]));
        assertTrue(s.enqueueVoice(1005, new byte[3]));
        // Only the 1-byte frame is dropped, because the queue holds two.
        assertEquals(dropped + 1, vc.droppedFrames);
        // A separate SendLoopTask sends this extra session's queue; the server should log 3 and 2
        // bytes but never 1.
        new Thread(new SendLoopTask(s)).start();
        awaitTrue("voice sent", () -> logHas("3 bytes"));
        assertTrue(logHas("2 bytes"));
        assertFalse(logHas("1 bytes"));
        s.close();
    }

    @Test
    public void disconnectLetsANewTicketJoin() throws Exception {
        joinConnected(1004);
        VoiceSession first = vc.session;
        vc.disconnect();
        assertNull(vc.session);
        // disconnect stops the old session's loop as well, not just clearing vc.session.
        assertFalse(first.running);
        awaitTrue("close at the stand-in", () -> logHas("close"));
        joinConnected(1004);
        assertNotSame(first, vc.session);
    }
}
