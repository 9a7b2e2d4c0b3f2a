/*
 * Stand-in for the VOICE CHAT SERVER that the client's VoiceChat joins (ConnectTask, VoiceSession) with the
 * voice ticket (message 70) of the game server.
 * Run: java stubs/VoiceServer.java PORT      (PORT 0 picks a free port; the first line says which)
 *
 * Handshake as VoiceSession codes it: the client sends int 1447249713, byte 1, UTF token; the server answers a
 * status byte (1 ok, 2 full, 4 shutting down, other: ticket refused) and on 1 the int character id of the token.
 * Tokens: "ID-HASH" as stubs/GameServer.java hands them out (voiceToken); any other token is refused (3).
 * Server -> client: 14 (start: drop queued voice, take voice), 11 voice (int speaker, int sequence, int length,
 * WAV bytes), 12 speaker left (int speaker, boolean muted), 13 time (long), 15 text (UTF).
 * Client -> server: 1 voice (int speaker, int length, bytes; relayed as 11 to the other clients), 2 mic flag
 * (boolean), 3 time (long), 5 ping (answered with 13), 4 close.
 * Once joined, a speaker of its own (id 900, 901, ...) sends a short generated WAV tone every 3 s and leaves
 * (12) after 3 frames; the next one follows.
 * One line is printed per request received.
 * Console: full (answer 2 to the next handshakes), status N (answer N), open (answer 1 again),
 * text TEXT (15 to every client), bad (a frame of unknown type 99 to every client), drop (close every client).
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class VoiceServer {
    static final int MAGIC = 1447249713;
    static final Vector<Client> clients = new Vector<>();
    static volatile int answer = 1;

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("VoiceServer listening on " + server.getLocalPort());
        Thread console = new Thread(VoiceServer::console);
        console.setDaemon(true);
        console.start();
        int n = 0;
        while (true) {
            Client c = new Client(server.accept(), ++n);
            new Thread(c::run).start();
        }
    }

    /** The token stubs/GameServer.java hands out for a character (the same formula is there). */
    static String voiceToken(int charId) {
        return charId + "-" + Integer.toHexString(("voice-ticket:" + charId).hashCode());
    }

    /** The character of a token, or -1 for a token this server did not hand out. */
    static int characterOf(String token) {
        try {
            int id = Integer.parseInt(token.substring(0, token.indexOf('-')));
            return voiceToken(id).equals(token) ? id : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static void console() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line; (line = r.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+", 2);
                String arg = w.length > 1 ? w[1] : "";
                switch (w[0]) {
                    case "":
                        break;
                    case "full":
                        answer = 2;
                        System.out.println("console: next handshakes answered 2 (full)");
                        break;
                    case "status":
                        answer = Integer.parseInt(arg.trim());
                        System.out.println("console: next handshakes answered " + answer);
                        break;
                    case "open":
                        answer = 1;
                        System.out.println("console: handshakes accepted again");
                        break;
                    case "text":
                        for (Client c : clients.toArray(new Client[0])) c.send(15, o -> o.writeUTF(arg));
                        System.out.println("console: text to " + clients.size() + " client(s): " + arg);
                        break;
                    case "bad":
                        for (Client c : clients.toArray(new Client[0])) c.send(99, o -> { });
                        System.out.println("console: frame type 99 to " + clients.size() + " client(s)");
                        break;
                    case "drop":
                        System.out.println("console: drop " + clients.size() + " client(s)");
                        for (Client c : clients.toArray(new Client[0])) c.close();
                        break;
                    default:
                        System.out.println("console: unknown command " + w[0]);
                }
            }
        } catch (Exception e) {
            System.out.println("console: " + e);
        }
    }

    /** A short 8 kHz 8-bit mono WAV tone (0.3 s) of a pitch per speaker. */
    static byte[] tone(int speaker) throws IOException {
        int n = 2400, hz = 300 + 50 * (speaker % 8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) d.writeByte(128 + (int) (50 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return b.toByteArray();
    }

    interface Payload { void write(DataOutputStream o) throws IOException; }

    static class Client {
        final Socket socket;
        final int id;
        DataOutputStream out;
        int charId = -1;
        volatile boolean open = true;

        Client(Socket socket, int id) { this.socket = socket; this.id = id; }

        void log(String s) { System.out.println("#" + id + " " + s); }

        void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                int magic = in.readInt(), version = in.readUnsignedByte();
                String token = in.readUTF();
                int status = magic != MAGIC || version != 1 ? 3 : answer != 1 ? answer : characterOf(token) < 0 ? 3 : 1;
                log("handshake version=" + version + " token=" + token + " -> " + status);
                synchronized (this) {
                    out.writeByte(status);
                    if (status == 1) out.writeInt(charId = characterOf(token));
                    out.flush();
                }
                if (status != 1) {
                    close();
                    return;
                }
                clients.add(this);
                send(14, o -> { });
                new Thread(this::speak).start();
                while (open) {
                    int type = in.readUnsignedByte();
                    switch (type) {
                        case 1: {
                            int speaker = in.readInt();
                            byte[] data = new byte[in.readInt()];
                            in.readFully(data);
                            log("voice of " + speaker + ": " + data.length + " bytes, relayed");
                            for (Client c : clients.toArray(new Client[0])) {
                                if (c != this) c.send(11, o -> { o.writeInt(charId); o.writeInt(0); o.writeInt(data.length); o.write(data); });
                            }
                            break;
                        }
                        case 2:
                            log("mic flag " + in.readBoolean());
                            break;
                        case 3:
                            log("time " + in.readLong());
                            break;
                        case 5:
                            log("ping");
                            send(13, o -> o.writeLong(System.currentTimeMillis()));
                            break;
                        case 4:
                            log("close");
                            close();
                            break;
                        default:
                            log("unknown request " + type + ", closing");
                            close();
                    }
                }
            } catch (Exception e) {
                if (open) log("closed (" + e + ")");
            }
            close();
        }

        /** The generated speaker: a frame every 3 s, 12 after 3 frames, then the next speaker. */
        void speak() {
            try {
                for (int speaker = 900; open; speaker++) {
                    for (int seq = 0; seq < 3 && open; seq++) {
                        Thread.sleep(seq == 0 ? 1000 : 3000);
                        byte[] wav = tone(speaker);
                        int s = speaker, q = seq;
                        send(11, o -> { o.writeInt(s); o.writeInt(q); o.writeInt(wav.length); o.write(wav); });
                    }
                    int s = speaker;
                    send(12, o -> { o.writeInt(s); o.writeBoolean(false); });
                }
            } catch (Exception e) {
            }
        }

        synchronized void send(int type, Payload p) {
            try {
                out.writeByte(type);
                p.write(out);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            open = false;
            clients.remove(this);
            try { socket.close(); } catch (IOException e) { }
        }
    }
}
