/*
 * Owns the single game socket and frames packets over it: callers enqueue packets with send,
 * queued packets are taken out with pollMessage and written with sendForGeneration, and incoming
 * traffic is reported through onPacketReceived. Every connect bumps a generation counter; worker
 * calls carry the generation they started with and are ignored once it is stale, so threads tied
 * to an old socket cannot touch a new one. Once encrypted is set, each byte is XORed with a
 * cycling key, with separate positions for each direction. Write failures, queue overflow and the
 * watchdog all end in handleFailure, which disconnects and tells the listener.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;
import java.util.Vector;

public final class GameConnection {


    protected static GameConnection instance = new GameConnection();


    private DataOutputStream output;
    public DataInputStream input;


    private SocketConnection socket;
    public GameListener listener;

    public volatile boolean connected;
    public volatile boolean connecting;
    public Thread connectThread;

    public Thread readThread;
    public int bytesSent;
    public int bytesReceived;
    /**
     * Set outside this class; while it is false pollMessage releases nothing, and writes made
     * directly go out unencrypted.
     */
    volatile boolean encrypted;
    public byte[] cipherKey = null;
    /**
     * Next key index for incoming bytes, kept apart from encryptPos so reads and writes each walk
     * the key on their own.
     */
    private byte decryptPos;
    private byte encryptPos;
    private long connectTime;
    public String trafficText;
    public static String lastHost;
    public static int lastPort;
    public static byte lastServerLogin;
    public static boolean pumpActive;
    public static boolean pumpStarted;
    public static boolean pumpWoken;

    /**
     * Shared monitor for waitMillis and wakeWaiters, separate from this object so a waiting thread
     * never holds the connection lock.
     */
    private static Object lock = new Object();

    /**
     * Outgoing packets in FIFO order; send caps it at 512 entries, and the watchdog reconnects if
     * it stays at 128 or more for five seconds.
     */
    private final Vector sendQueue = new Vector();
    /**
     * Incremented on each connect; any gated method given an older value returns early.
     */
    private int generation;
    /**
     * Set by shutdown and handleFailure and cleared only by the next connect, so between a failure
     * and a reconnect send drops every packet.
     */
    private boolean closing;
    private boolean alive;
    private long lastReadTime;
    private long lastWriteTime;
    private long lastPingTime;
    /**
     * Time the queue first reached 128 entries, or 0 while it is below that.
     */
    private long queueFullSince;

    public static GameConnection getInstance() {
        return instance;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void setListener(GameListener listener) {
        this.listener = listener;
    }

    public final synchronized void connect(String address, int port) {
        address = GameMidlet.IP;
        port = GameMidlet.PORT;
        String url = "" + new String(new char[]{'s', 'o', 'c', 'k', 'e', 't', ':', '/', '/'}) + address + new String(new char[]{':'}) + port;
        if (GameCanvas.networkOverride) {
            if (!GameCanvas.deviceSide) {
                url = url + new String(new char[]{';', 'i', 'n', 't', 'e', 'r', 'f', 'a', 'c', 'e', '=', 'w', 'i', 'f', 'i'});
            } else {
                url = url + new String(new char[]{';', 'd', 'e', 'v', 'i', 'c', 'e', 's', 'i', 'd', 'e', '=', 't', 'r', 'u', 'e'});
            }
        }
        System.out.println("connect to " + url + " | serverLogin=" + GameMidlet.serverLogin);

        // A call while a connection is open or pending does nothing beyond logging; the state
        // reset below runs only for a fresh attempt.
        if (!this.connected && !this.connecting) {
            this.encrypted = false;
            this.cipherKey = null;
            this.decryptPos = 0;
            this.encryptPos = 0;
            this.socket = null;
            this.output = null;
            this.input = null;
            lastHost = address;
            lastPort = port;
            lastServerLogin = GameMidlet.serverLogin;
            this.closing = false;
            this.alive = false;
            this.connectTime = 0L;
            this.lastReadTime = 0L;
            this.lastWriteTime = 0L;
            this.lastPingTime = 0L;
            this.queueFullSince = 0L;
            this.sendQueue.removeAllElements();

            // Bumping the generation before creating the connector makes every worker of the
            // previous socket stale.
            this.generation++;
            this.connecting = true;
            this.connected = false;
            this.connectThread = new Thread(new SocketConnector(this, url, this.generation));
            Scheduler.start();
        }
    }

    public final void send(Packet packet) {
        if (packet == null) {
            return;
        }

        boolean queueOverflow = false;
        int gen;
        synchronized (this) {
            gen = this.generation;

            // Packets sent while neither connected nor connecting, or during closing, are silently
            // discarded.
            if ((!this.connected && !this.connecting) || this.closing) {
                return;
            }

            // At 512 queued packets the new one is dropped and, after the lock is released, the
            // whole connection is torn down.
            if (sendQueue.size() >= 512) {
                queueOverflow = true;
            } else {
                this.sendQueue.addElement(packet);
            }
        }

        if (queueOverflow) {
            System.out.println("Send queue overflow - reconnecting");
            handleFailure(gen, false);
        }
    }

    public final synchronized int getQueueSize() {
        return this.sendQueue.size();
    }

    final synchronized Packet pollMessage(int gen) {
        // Nothing leaves the queue until encryption is on, so packets queued during connect wait
        // instead of going out unencrypted.
        if (gen != this.generation || !this.connected || !this.encrypted || this.closing || this.sendQueue.size() == 0) {
            return null;
        }

        Packet packet = (Packet) this.sendQueue.elementAt(0);
        this.sendQueue.removeElementAt(0);
        return packet;
    }

    final void sendForGeneration(int gen, Packet packet) {
        writeMessage(gen, packet);
    }

    private synchronized void writeMessage(int gen, Packet packet) {
        if (gen != this.generation || !this.connected || this.output == null || this.closing) {
            return;
        }

        byte[] payload = packet.getData();


        try {

            // Frame layout: one type byte, a two-byte big-endian length, then the payload;
            // bytesSent counts 5 bytes of overhead per packet plus the payload.
            if (this.encrypted) {
                this.output.writeByte(encrypt(packet.type));
            } else {
                this.output.writeByte(packet.type);
            }

            if (payload != null) {
                int len = payload.length;
                // Type -31 always carries a plain length; other types under encryption send the
                // length as two separately encrypted bytes, high first. A 300-byte payload gives 1
                // then 44 (256 + 44), each XORed with the next key byte after the one used for the
                // type.
                if (packet.type == -31 || !this.encrypted) {

                    this.output.writeShort(len);
                } else {

                    byte encHi = encrypt((byte) (len >> 8));
                    this.output.writeByte(encHi);
                    byte encLo = encrypt((byte) len);
                    this.output.writeByte(encLo);
                }

                // Every byte consumes the next key position, so key positions stay in step only if
                // the peer decrypts type, length and payload in this same order.
                if (encrypted) {
                    // Encrypt the payload in place
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = encrypt(payload[i]);
                    }
                }
                this.output.write(payload);
                this.bytesSent += 5 + payload.length;
            } else {
                // A packet without data still carries a zero length.
                this.output.writeShort(0);
                this.bytesSent += 5;
            }


            this.output.flush();

            long t = System.currentTimeMillis();
            // Pings (127) and acks (-27) do not refresh lastWriteTime, so the watchdog's
            // recent-write test reflects only other traffic.
            if (packet.type != 127 && packet.type != -27) {
                this.lastWriteTime = t;
            }
        } catch (IOException ioe) {
            System.out.println("Network write failed: " + ioe.toString());
            handleFailure(gen, false);
        } catch (Exception ex) {
            System.out.println("Network send failed: " + ex.toString());
            handleFailure(gen, false);
        }
    }

    final void sendAck(int gen) {
        Packet pkt = new Packet((byte) -27);
        writeMessage(gen, pkt);
        // The ack is written directly, bypassing the send queue and the encryption gate in
        // pollMessage.
        pkt.close();
    }

    /**
     * XORs with the key byte at encryptPos, then advances and wraps at the key length: with a
     * 4-byte key, position 3 is used and the index then wraps from 4 to 0. Needs cipherKey to be
     * set.
     */
    private byte encrypt(byte b) {
        byte result = (byte) ((this.cipherKey[this.encryptPos++] & 255) ^ (b & 255));
        if (this.encryptPos >= this.cipherKey.length) {
            this.encryptPos = (byte) (this.encryptPos % this.cipherKey.length);
        }
        return result;
    }

    public final void shutdown() {
        ConfigKeys.reset();
        synchronized (this) {
            // Marking closing first makes handleFailure and the generation checks ignore this
            // generation, so no failure callback follows a deliberate shutdown.
            this.closing = true;
        }
        disconnect();
    }

    public final void disconnect() {
        Connection sock;
        DataOutputStream out;
        DataInputStream in;

        // State is cleared and the stream references taken under the lock, while the closes run
        // after it so a blocking close never holds up other callers. Neither closing nor the
        // generation is changed here.
        synchronized (this) {
            this.connected = false;
            this.connecting = false;
            this.encrypted = false;
            this.cipherKey = null;
            this.decryptPos = 0;
            this.encryptPos = 0;
            this.sendQueue.removeAllElements();
            this.queueFullSince = 0L;
            sock = this.socket;
            out = this.output;
            in = this.input;
            this.socket = null;
            this.output = null;
            this.input = null;
            this.readThread = null;
        }


        // Each close failure is ignored so the remaining closes still run.
        try {
            if (sock != null) {
                sock.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception ex) {
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
        }

        // Runs on every disconnect, including failures and shutdown.
        ConfigStore.save();
        VoiceChat.getInstance().disconnect();
    }

    final synchronized boolean isOpenGeneration(int gen) {
        if (gen != this.generation || this.closing) {
            return false;
        }
        return true;
    }

    final synchronized boolean isConnectingGeneration(int gen) {
        if (gen != this.generation || !this.connecting || this.closing) {
            return false;
        }
        return true;
    }

    final synchronized boolean isConnectedGeneration(int gen) {
        if (gen != this.generation || !this.connected || this.closing) {
            return false;
        }
        return true;
    }

    /**
     * Accepted only while this generation is still connecting; on false nothing is stored. All
     * four timers start at the connect time, so the watchdog measures from here.
     */
    final synchronized boolean onConnected(int gen, SocketConnection sock, DataOutputStream out, DataInputStream in) {
        if (gen != this.generation || this.closing || !this.connecting) {
            return false;
        }

        this.socket = sock;
        this.output = out;
        this.input = in;
        this.connected = true;
        this.connecting = false;

        this.connectTime = System.currentTimeMillis();
        this.lastReadTime = this.connectTime;
        this.lastWriteTime = this.connectTime;
        this.lastPingTime = this.connectTime;
        return true;
    }

    final synchronized void onPacketReceived(int gen, byte type) {
        if (gen != this.generation || this.closing) return;

        this.lastReadTime = System.currentTimeMillis();


        // A type 127 packet marks the link alive, which is one of the signals that enables the
        // watchdog's stale-read check.
        if (type == 127) {
            this.alive = true;
        }
    }

    public final synchronized void markAlive() {
        this.alive = true;
        this.lastReadTime = System.currentTimeMillis();
    }

    public final void checkWatchdog() {

        int gen;
        boolean sendPing = false;
        boolean reconnect = false;

        long t = System.currentTimeMillis();

        synchronized (this) {
            // Checks run only on an open, encrypted link that is not closing.
            if (!this.connected || this.connecting || !this.encrypted || this.closing) return;
            gen = this.generation;

            // A ping is due at most every 15 s; it is queued after the synchronized block.
            if (t - this.lastPingTime >= 15000L) {
                this.lastPingTime = t;
                sendPing = true;
            }

            int qSize = this.sendQueue.size();
            // The queue must stay at or above 128 for 5 s: the first sighting stamps
            // queueFullSince, a check at least 5000 ms later triggers a reconnect, and any dip
            // below 128 resets the stamp.
            if (qSize >= 128) {
                if (this.queueFullSince == 0L) {
                    this.queueFullSince = t;
                } else if (t - this.queueFullSince >= 5000L) {
                    reconnect = true;
                }
            } else {
                this.queueFullSince = 0L;
            }


            boolean inGame = false;
            if (GameCanvas.currentScreen == Controller.gameScreen &&
                    (ConfigKeys.transport instanceof SocketTransport ||
                            ConfigKeys.transport instanceof HttpTransport)) {
                inGame = true;
            }
            boolean recentWrite = (t - this.lastWriteTime) <= 30000L;
            boolean hasSignal = this.alive || inGame || recentWrite;
            // With some sign of life, a link at least 45 s old with no read for 45 s is dropped.
            // For example, connected at 10000, last read at 20000 and now 65000: both gaps reach
            // 45000, so it reconnects.
            if (hasSignal && t - this.connectTime >= 45000L && t - this.lastReadTime >= 45000L) {
                reconnect = true;
            }
        }

        if (sendPing) {
            send(new Packet((byte) 127));
        }

        if (reconnect) {
            System.out.println("Connection watchdog detected a stale socket");
            handleFailure(gen, false);
        }
    }

    final void handleFailure(int gen, boolean connectAttempt) {
        boolean asConnectFailure;
        GameListener gl;
        synchronized (this) {
            // Only the first failure of a generation acts; setting closing makes repeats from
            // other threads return here.
            if (gen != this.generation || this.closing) return;

            this.closing = true;
            // Reported as lost only when this is not a connect attempt and the link had been
            // connected for over 500 ms; a drop after 300 ms is reported as a connect failure.
            boolean established = !connectAttempt && this.connected && this.connectTime != 0L &&
                    (System.currentTimeMillis() - this.connectTime) > 500L;
            asConnectFailure = !established;

            gl = this.listener;
        }
        // The listener is captured under the lock but called after disconnect, outside it.
        disconnect();

        if (gl != null) {
            if (asConnectFailure) {
                gl.onConnectFailed();
            } else {
                gl.onConnectionLost();
            }
        }
    }

    public final void startThreads() {
        if (GameCanvas.currentScreen != GameCanvas.mainScreen) {
            GameCanvas.renderer.flush();
        }

        // The pump thread is started once; later calls only wake threads blocked in waitMillis.
        if (pumpStarted) {
            wakeWaiters();
            return;
        }

        pumpActive = true;
        pumpStarted = true;
        pumpWoken = false;
        new Thread(new PumpTask(this)).start();
    }

    public static void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Waits up to ms on the shared lock (0 waits with no timeout), returning early on wakeWaiters;
     * an interruption is swallowed.
     */
    static void waitMillis(long ms) {
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inbound counterpart of encrypt, using decryptPos so incoming bytes walk the key
     * independently of outgoing ones.
     */
    static byte decrypt(GameConnection conn, byte b) {
        byte result = (byte) ((conn.cipherKey[conn.decryptPos++] & 255) ^ (b & 255));
        if (conn.decryptPos >= conn.cipherKey.length) {
            conn.decryptPos = (byte) (conn.decryptPos % conn.cipherKey.length);
        }

        return result;
    }
}
