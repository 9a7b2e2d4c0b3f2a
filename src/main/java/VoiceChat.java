/*
 * Voice chat runs on several threads that share one singleton, whose monitor guards all of its
 * state. Each connect attempt gets its own thread. A maintenance loop reconnects after a loss,
 * pings and forgets idle speakers, and a playback loop plays queued frames one at a time. join and
 * disconnect both go through closeAll, which bumps sessionId and clears the session, so attempts
 * and frames from an older session are recognised and ignored. onAudioFrame queues incoming frames
 * per speaker, with a cap on each queue, and nextFrame takes them oldest first across speakers.
 * Status and errors reach the screen through showStatus on the display thread.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Voice chat. The game server's voice ticket (GameListener, message 70) makes it join the voice server
 * (ConnectTask, VoiceSession); it plays the voice frames it receives one at a time with a media Player
 * (playback loop), keeps the session alive and retries a failed connect (the other loop), sends the
 * microphone flag of the game screen's right command and shows its status through Notifier.
 * GameConnection.disconnect() ends it until the next ticket. The static helpers are what ConnectTask,
 * VoiceSession, NotifyTask and the loop tasks call.
 */
public class VoiceChat {

    /** Voice frames queued per speaker beyond this drop the oldest (as VoiceSession's send queue). */
    static final int MAX_QUEUED = 2;
    /** A received frame not played within this time is dropped. */
    static final long STALE_MS = 4000L;
    /** A session lost is joined again after this time (ConnectTask waits as long after a failure). */
    static final long RETRY_MS = 3000L;
    /** A ping keeps the session alive this often. */
    static final long PING_MS = 10000L;
    /** A speaker silent this long loses its channel. */
    static final long IDLE_MS = 30000L;

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one object and its
     * monitor.
     */
    private static VoiceChat instance;

    /** The host has the media API (javax.microedition.media); without it voice stays silent. */
    private final boolean supported;

    // the ticket
    private String host;
    /**
     * The ticket is kept so that the maintenance loop's later startConnect reconnects with the
     * same host, port, token and character.
     */
    private int port;
    private String token;
    private int characterId;

    /**
     * Incremented on every close and every connect. ConnectTask gets the new value and
     * isCurrentSession compares it, so an attempt outlived by closeAll or by a newer attempt finds
     * itself stale.
     */
    private int sessionId;
    /**
     * The socket of a connect still in progress; closeAll closes it directly only when there is no
     * session yet.
     */
    private SocketConnection socket;
    /**
     * The current session; frames and loss reports that carry any other session are ignored.
     */
    VoiceSession session;
    /** No ticket in hand: voice is off until the game hands one (start, disconnect). */
    boolean stopped = true;
    /** The session is closed on purpose (disconnect, a newer ticket): its errors are not reported. */
    boolean closedOnPurpose;
    /**
     * True while a ConnectTask runs, so the maintenance loop does not start a second one.
     */
    boolean connecting;
    boolean remoteActive;
    /**
     * Set by message 14; until then onAudioFrame discards every frame.
     */
    boolean accepting;
    boolean micOn;
    boolean micError;
    String statusText = "";
    String statusDetail = "";
    long lastPing;
    long nextAttempt;
    /**
     * Counted when a queue overflows, when a frame goes stale or belongs to an old session, and
     * when voice classes report one.
     */
    int droppedFrames;
    /** Frames taken by the playback loop to play. */
    int playedFrames;

    /** speaker id (Integer) -> VoiceChannel, and -> Vector of AudioFrame waiting to be played */
    private final Hashtable channels = new Hashtable();
    /**
     * Both tables are touched only under this object's lock and are cleared together on close and
     * on loss.
     */
    private final Hashtable queues = new Hashtable();
    /**
     * The player of the frame now playing, so that closeAll can close it and cut playback short.
     */
    private Player player;
    /** The player error reported in this session (one report per kind, not one per frame). */
    private String playError;
    /**
     * Guard flags so that onConnected and join start each loop thread only once; the loops clear
     * them under the lock when they exit.
     */
    private boolean playbackRunning;
    private boolean loopRunning;

    private VoiceChat() {
        boolean media;
        try {
            // Any Throwable here, such as ClassNotFoundException or a linkage error, counts as no
            // media API.
            Class.forName("javax.microedition.media.Manager");
            media = true;
        } catch (Throwable t) {
            media = false;
        }
        supported = media;
    }

    public static synchronized VoiceChat getInstance() {
        if (instance == null) {
            instance = new VoiceChat();
        }
        return instance;
    }

    /**
     * The voice ticket of the game server: joins that voice server as that character, in place of any
     * session before.
     */
    public void join(String host, int port, String token, int characterId) {
        if (!supported) {
            return;
        }
        // Runs before this method takes the lock; closeAll does its own locking and closes the old
        // session, socket and player outside it.
        closeAll();
        synchronized (this) {
            this.host = host;
            this.port = port;
            this.token = token;
            this.characterId = characterId;
            stopped = false;
            // closeAll left this true; it is reset so that the new session's errors are reported
            // again.
            closedOnPurpose = false;
            // startConnect bumps sessionId again and clears nextAttempt, so a retry waits until a
            // loss or failure sets a time.
            startConnect();
            // Only the first join, or one made after the loop ended on stop, starts the loop
            // thread.
            if (!loopRunning) {
                loopRunning = true;
                new Thread(new ReceiveLoopTask(this), "voice-loop").start();
            }
        }
    }

    /** Ends voice with the game connection: closes the session, stops playback, waits for a new ticket. */
    public void disconnect() {
        boolean wasOn;
        synchronized (this) {
            // Read under the lock, so the cleared status is shown only when voice had been on.
            wasOn = !stopped;
            stopped = true;
            token = null;
        }
        closeAll();
        if (wasOn) {
            // Notifier gets an empty text.
            Notifier.show("");
        }
    }

    /** The game screen's right command: turns the microphone flag on or off. */
    public void toggleMic() {
        VoiceSession s;
        boolean on;
        synchronized (this) {
            // The session is read and the flag flipped together, so a toggle with no session
            // leaves micOn unchanged.
            s = session;
            if (s != null) {
                micOn = !micOn;
            }
            on = micOn;
        }
        if (s == null) {
            showStatus(this, "Voice chua ket noi.");
            return;
        }
        // The flag is queued before the capture probe below; the probe's outcome changes only the
        // status.
        s.enqueueFlag(on);
        if (!on) {
            micError = false;
            showStatus(this, "Micro dang tat.");
            return;
        }
        // Opens a capture player only to test whether recording is possible, and closes it in
        // finally; nothing is recorded here.
        Player capture = null;
        try {
            capture = Manager.createPlayer("capture://audio");
            if (capture == null) {
                throw new VoiceException("thiet bi khong ghi am duoc");
            }
            capture.realize();
            // A realized capture player without RecordControl counts as the same error as a
            // missing player.
            if (capture.getControl("RecordControl") == null) {
                throw new VoiceException("thiet bi khong ghi am duoc");
            }
            showStatus(this, "Micro dang bat.");
        } catch (Exception e) {
            reportErrorText(this, "Micro loi: " + describeErrorText(e), true);
        } finally {
            if (capture != null) {
                capture.close();
            }
        }
    }

    /** Closes the session or the socket being connected, stops playback and resets the state. */
    private void closeAll() {
        VoiceSession s;
        SocketConnection c;
        Player p;
        synchronized (this) {
            // Set first, under the lock, so that errors raised by the session being closed below
            // are not reported.
            closedOnPurpose = true;
            // Makes isCurrentSession false for any ConnectTask still running.
            ++sessionId;
            s = session;
            c = socket;
            p = player;
            session = null;
            socket = null;
            connecting = false;
            remoteActive = false;
            accepting = false;
            micOn = false;
            micError = false;
            statusText = "";
            statusDetail = "";
            lastPing = 0L;
            nextAttempt = 0L;
            playError = null;
            channels.clear();
            queues.clear();
            // Wakes the playback and maintenance loops so that they see the emptied queues or
            // stopped promptly.
            notifyAll();
        }
        // When a session exists, only the session is closed. The bare socket is closed directly
        // only when there is no session, and any exception from that close is ignored.
        if (s != null) {
            s.close();
        } else if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        if (p != null) {
            p.close();
        }
    }

    /** Starts ConnectTask with a new session id (lock held). */
    private void startConnect() {
        connecting = true;
        nextAttempt = 0L;
        // Pre-incrementing gives the task an id no earlier task had; the caller holds the lock.
        new Thread(new ConnectTask(this, host, port, ++sessionId, token, characterId), "voice-connect").start();
    }

    /** Takes the oldest frame of any speaker, dropping stale frames and those of a former session (lock held). */
    private AudioFrame nextFrame() {
        long now = System.currentTimeMillis();
        Vector best = null;
        for (Enumeration e = queues.elements(); e.hasMoreElements();) {
            Vector q = (Vector) e.nextElement();
            // Drops frames from the front of each queue until the head belongs to the current
            // session and is at most STALE_MS old: a frame 4001 ms old is dropped, one 4000 ms old
            // is kept.
            while (q.size() > 0) {
                AudioFrame f = (AudioFrame) q.elementAt(0);
                if (f.session == session && now - f.timestamp <= STALE_MS) {
                    break;
                }
                q.removeElementAt(0);
                ++droppedFrames;
            }
            // Among the surviving heads the earliest timestamp wins, so speakers interleave by
            // arrival time.
            if (q.size() > 0 && (best == null
                    || ((AudioFrame) q.elementAt(0)).timestamp < ((AudioFrame) best.elementAt(0)).timestamp)) {
                best = q;
            }
        }
        if (best == null) {
            return null;
        }
        AudioFrame f = (AudioFrame) best.elementAt(0);
        best.removeElementAt(0);
        return f;
    }

    /** Plays one frame and waits for its end; a player error shows in the status. */
    private void play(AudioFrame frame) {
        Player p = null;
        // A fresh listener for each frame, so finished and errorMessage reflect only this
        // playback.
        PlaybackListener listener = new PlaybackListener((byte) 0);
        String error = null;
        try {
            ++playedFrames;
            // The type comes from the frame's header; an unrecognised frame passes a null type to
            // the player.
            p = Manager.createPlayer(new ByteArrayInputStream(frame.data), (String) detectAudioTypeOf(frame.data));
            if (p == null) {
                throw new VoiceException("khong co trinh phat");
            }
            // Checked after the player is created: if voice stopped or the session changed
            // meanwhile, the frame is abandoned and finally still closes the player.
            synchronized (this) {
                if (stopped || frame.session != session) {
                    return;
                }
                // Published so that closeAll can close a playing frame from another thread.
                player = p;
            }
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            p.start();
            // Waits at most the frame's length plus one second: a 2000 ms WAV frame waits up to
            // 3000 ms.
            long end = System.currentTimeMillis() + durationOf(frame.data) + 1000L;
            synchronized (listener) {
                while (!listener.finished && !stopped && System.currentTimeMillis() < end) {
                    // Wakes at least every 100 ms to check stopped and the deadline again.
                    listener.wait(100L);
                }
            }
            error = listener.errorMessage;
        } catch (Exception e) {
            error = describeErrorText(e);
        } finally {
            synchronized (this) {
                // Clears player only if it is still this frame's; closeAll may have taken it
                // already.
                if (player == p) {
                    player = null;
                }
            }
            if (p != null) {
                p.close();
            }
        }
        synchronized (this) {
            // Each distinct error is reported once per session. playError resets on close and on
            // loss, and nothing is reported after stop.
            if (error == null || stopped || error.equals(playError)) {
                return;
            }
            playError = error;
        }
        reportErrorText(this, "Phat voice loi: " + error, false);
    }

    /** Play time of a PCM WAV frame in ms (its byte rate at offset 28); 4 s for other frames. */
    private static long durationOf(byte[] data) {
        // Frames of 44 bytes or fewer, and frames that are not WAV, fall back to 4000 ms.
        if (data.length > 44 && "audio/x-wav".equals(detectAudioTypeOf(data))) {
            // Little-endian byte rate from the 44-byte PCM WAV header: with 16000 bytes per
            // second, 32044 bytes in all give (32044 - 44) * 1000 / 16000 = 2000 ms.
            int rate = (data[28] & 255) | (data[29] & 255) << 8 | (data[30] & 255) << 16 | (data[31] & 255) << 24;
            // A zero or negative rate would divide by zero or give a negative time, so it also
            // falls back.
            if (rate > 0) {
                return (data.length - 44) * 1000L / rate;
            }
        }
        return 4000L;
    }

    private static boolean startsWith(byte[] data, int offset, String magic) {
        // Data too short for the magic never matches, rather than reading past the end.
        if (data.length < offset + magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            // Each byte is compared with the character code of the magic string.
            if (data[offset + i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- calls of the voice classes

    static void setConnecting(VoiceChat vc, boolean connecting) {
        synchronized (vc) {
            vc.connecting = connecting;
        }
    }

    static void setMicError(VoiceChat vc, boolean micError) {
        vc.micError = micError;
    }

    static void countDroppedFrame(VoiceChat vc) {
        synchronized (vc) {
            ++vc.droppedFrames;
        }
    }

    static String describeErrorText(Exception e) {
        String message = e.getMessage();
        // Falls back to toString when the message is null or empty, so the status is never blank.
        return message == null || message.length() == 0 ? e.toString() : message;
    }

    /**
     * The content type of a voice frame the host can play: WAV (RIFF/WAVE) or Sun audio (.snd), the sampled
     * types Manager.createPlayer(InputStream, type) plays; null for any other.
     */
    static Object detectAudioTypeOf(byte[] data) {
        // Checks RIFF at offset 0 and WAVE at offset 8, skipping the four length bytes between
        // them.
        if (startsWith(data, 0, "RIFF") && startsWith(data, 8, "WAVE")) {
            return "audio/x-wav";
        }
        if (startsWith(data, 0, ".snd")) {
            return "audio/basic";
        }
        return null;
    }

    /** Message 14 of the server: the session takes voice frames from now on. */
    static void setAccepting(VoiceChat vc, boolean accepting) {
        synchronized (vc) {
            vc.accepting = accepting;
        }
    }

    static SocketConnection getSocket(VoiceChat vc) {
        synchronized (vc) {
            return vc.socket;
        }
    }

    static boolean isCurrentSession(VoiceChat vc, int sessionId) {
        synchronized (vc) {
            // False once stopped, even for the current id.
            return sessionId == vc.sessionId && !vc.stopped;
        }
    }

    static boolean isClosedOnPurpose(VoiceChat vc) {
        return vc.closedOnPurpose;
    }

    static boolean isStopped(VoiceChat vc) {
        return vc.stopped;
    }

    static boolean isSupported(VoiceChat vc) {
        return vc.supported;
    }

    /** A voice frame of a speaker: queued on the speaker's channel unless muted; beyond two drops the oldest. */
    static void onAudioFrame(VoiceChat vc, VoiceSession session, int speakerId, int sequence, byte[] data) {
        synchronized (vc) {
            // Frames from a replaced session, frames before message 14 and frames after stop are
            // discarded silently.
            if (session != vc.session || !vc.accepting || vc.stopped) {
                return;
            }
            Integer key = new Integer(speakerId);
            VoiceChannel channel = (VoiceChannel) vc.channels.get(key);
            // A speaker's first frame creates its channel. Muted channels, which removeSpeaker
            // creates, swallow later frames.
            if (channel == null) {
                channel = new VoiceChannel(speakerId);
                vc.channels.put(key, channel);
            }
            if (channel.muted) {
                return;
            }
            // Refreshed on every frame, so the maintenance loop keeps the channel while the
            // speaker talks.
            channel.lastActive = System.currentTimeMillis();
            Vector q = (Vector) vc.queues.get(key);
            if (q == null) {
                q = new Vector();
                vc.queues.put(key, q);
            }
            // With MAX_QUEUED 2 a third frame evicts the oldest, leaving the two newest.
            if (q.size() >= MAX_QUEUED) {
                q.removeElementAt(0);
                ++vc.droppedFrames;
            }
            q.addElement(new AudioFrame(session, speakerId, sequence, data));
            vc.notifyAll();
        }
    }

    /** The session is up (ConnectTask): the microphone starts off; the playback loop runs. */
    static void onConnected(VoiceChat vc) {
        synchronized (vc) {
            // Every session starts with the microphone off, whatever it was before.
            vc.micOn = false;
            // The playback thread is started at most once while it runs, and it exits only when
            // stopped.
            if (!vc.playbackRunning) {
                vc.playbackRunning = true;
                new Thread(new PlaybackLoopTask(vc), "voice-play").start();
            }
        }
    }

    /** A session's reader or sender ended: if it is the current one, voice joins again later. */
    static void onSessionLost(VoiceChat vc, VoiceSession session) {
        String message;
        synchronized (vc) {
            // A late report from an older session must not tear down the current one.
            if (session != vc.session) {
                return;
            }
            vc.session = null;
            vc.remoteActive = false;
            vc.accepting = false;
            vc.micOn = false;
            vc.playError = null;
            vc.channels.clear();
            vc.queues.clear();
            // After stop the state is cleared but no retry is scheduled.
            if (vc.stopped) {
                return;
            }
            // The maintenance loop starts the retry once this time has passed.
            vc.nextAttempt = System.currentTimeMillis() + RETRY_MS;
            // Prefers the last error detail, so the status says why the link dropped.
            message = vc.statusDetail.length() > 0 ? vc.statusDetail : "Voice mat ket noi.";
        }
        showStatus(vc, message);
    }

    /** The playback loop: plays the queued frames one at a time until voice stops. */
    static void playbackLoop(VoiceChat vc) {
        while (true) {
            AudioFrame frame = null;
            synchronized (vc) {
                // Waits up to a second between checks; onAudioFrame's notifyAll wakes it earlier.
                while (!vc.stopped && (frame = vc.nextFrame()) == null) {
                    try {
                        vc.wait(1000L);
                    } catch (InterruptedException e) {
                    }
                }
                // Clearing playbackRunning under the lock lets onConnected start a fresh loop
                // later.
                if (vc.stopped) {
                    vc.playbackRunning = false;
                    return;
                }
            }
            // Playing outside the lock lets frames keep arriving and closeAll run during playback.
            vc.play(frame);
        }
    }

    /** The other loop: joins again from nextAttempt, pings to keep the session alive, forgets idle speakers. */
    static void maintenanceLoop(VoiceChat vc) {
        while (true) {
            VoiceSession ping = null;
            synchronized (vc) {
                if (vc.stopped) {
                    vc.loopRunning = false;
                    return;
                }
                long now = System.currentTimeMillis();
                if (vc.session == null) {
                    // Retries only when there is no session, no attempt is running, and a retry
                    // time is set and reached; 0 means no retry is scheduled.
                    if (!vc.connecting && vc.nextAttempt != 0L && now >= vc.nextAttempt) {
                        vc.startConnect();
                    }
                } else if (now - vc.lastPing >= PING_MS) {
                    vc.lastPing = now;
                    ping = vc.session;
                }
                // Idle ids are collected first and removed after the enumeration, not while the
                // table is being iterated.
                Vector idle = new Vector();
                for (Enumeration e = vc.channels.elements(); e.hasMoreElements();) {
                    VoiceChannel channel = (VoiceChannel) e.nextElement();
                    Vector q = (Vector) vc.queues.get(new Integer(channel.speakerId));
                    // A channel is forgotten only after 30 s of silence and with nothing left to
                    // play, muted channels included.
                    if (now - channel.lastActive > IDLE_MS && (q == null || q.size() == 0)) {
                        idle.addElement(new Integer(channel.speakerId));
                    }
                }
                for (int i = 0; i < idle.size(); i++) {
                    vc.channels.remove(idle.elementAt(i));
                }
            }
            if (ping != null) {
                ping.enqueuePing();
            }
            synchronized (vc) {
                try {
                    // Half-second pacing; notifyAll from closeAll or from a new frame can cut it
                    // short.
                    vc.wait(500L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Message 12 of the server: a speaker left. Its queued frames are dropped unless keepQueued; a muted
     * speaker keeps its channel so that its late frames are ignored.
     */
    static void removeSpeaker(VoiceChat vc, int speakerId, boolean muted, boolean keepQueued) {
        synchronized (vc) {
            Integer key = new Integer(speakerId);
            // keepQueued lets frames already received still play after the speaker leaves.
            if (!keepQueued) {
                vc.queues.remove(key);
            }
            if (muted) {
                VoiceChannel channel = (VoiceChannel) vc.channels.get(key);
                if (channel == null) {
                    channel = new VoiceChannel(speakerId);
                    vc.channels.put(key, channel);
                }
                // The refreshed lastActive keeps the muted channel for IDLE_MS before the
                // maintenance loop may drop it.
                channel.muted = true;
                channel.lastActive = System.currentTimeMillis();
            } else {
                vc.channels.remove(key);
            }
        }
    }

    /** An error text (of the server, a connect, the player or the microphone) becomes the status. */
    static void reportErrorText(VoiceChat vc, String text, boolean micError) {
        synchronized (vc) {
            // The detail is kept for onSessionLost, which shows it as the reason when the link
            // drops.
            vc.statusDetail = text;
            // This only raises micError; turning the microphone off, or setMicError, clears it.
            if (micError) {
                vc.micError = true;
            }
        }
        showStatus(vc, text);
    }

    /** Message 14 of the server: what was queued before is dropped. */
    static void resetQueuesOf(VoiceChat vc) {
        synchronized (vc) {
            // Clears muted channels too, so speakers muted before are heard again.
            vc.channels.clear();
            vc.queues.clear();
        }
    }

    static void setKeepAlive(VoiceChat vc, long time) {
        vc.lastPing = time;
    }

    static void setNextAttempt(VoiceChat vc, long time) {
        synchronized (vc) {
            vc.nextAttempt = time;
        }
    }

    static void setRemoteActive(VoiceChat vc, boolean active) {
        vc.remoteActive = active;
    }

    static void setSession(VoiceChat vc, VoiceSession session) {
        synchronized (vc) {
            vc.session = session;
        }
    }

    static void setSocket(VoiceChat vc, SocketConnection socket) {
        synchronized (vc) {
            vc.socket = socket;
        }
    }

    static void setStatusDetail(VoiceChat vc, String detail) {
        vc.statusDetail = detail;
    }

    static void setStatusText(VoiceChat vc, String text) {
        vc.statusText = text;
    }

    /** Shows a status on the game screen (Notifier, on the display's thread when there is one). */
    static void showStatus(VoiceChat vc, String text) {
        // Stores the text at once, while Notifier gets it later on the display thread.
        vc.statusText = text;
        NotifyTask task = new NotifyTask(vc, text);
        if (GameMidlet.instance != null) {
            // callSerially queues the task on the display thread; with no MIDlet, as in tests, the
            // task runs inline.
            Display.getDisplay(GameMidlet.instance).callSerially(task);
        } else {
            task.run();
        }
    }
}
