/*
 * Stand-in for the GAME SERVER that the client reaches through GameConnection (see README.md, message table).
 * Run: java stubs/GameServer.java PORT      (PORT 0 picks a free port; the first line says which)
 *
 * Frames as the client codes them: type byte, length, payload. Until the key exchange, plain type and a 2-byte
 * length. The client opens with an empty -27; the server answers with a plain -27 key frame (length byte, key
 * bytes; the client chains them, key[i+1] ^= key[i]) and from then on every byte both ways is XORed with the
 * chained key, each direction with its own position. Client frames of type -31 keep a plain 2-byte length.
 * Server payloads of EXTENDED bytes or more go in the -32 form: -32, type, 4-byte length.
 *
 * Accounts: any account is accepted; its first login with a non-empty password sets the password, later logins
 * must give the same one. An empty or wrong password gets text 5 instead of the character list.
 *
 * One line is printed per request received. To add a request: a case in Client.handle (print one line with
 * log). To add a console command: a case in console(). Use c.send(type, payload) / broadcast(type, payload),
 * payloads built with a new Out() (a DataOutputStream; bytes() gives the payload).
 * Console: drop (close every connection), wait N (answer the next login with "wait N seconds"),
 * say TEXT (text 5 to every connection), die (the characters in the game die: hp 0, status 5),
 * effect ID [LOOPS [SECONDS [DIR]]] (auto effect 64 beside each character), missile [mob|me|ground] [air]
 * (homing missile 65 at the first mob, the character or the ground), skilleffect ID (skill effect data 63).
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class GameServer {
    static final int EXTENDED = 1024;
    static final Vector<Client> clients = new Vector<>();
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, Chr[]> characters = new HashMap<>();
    static final Map<String, Integer> lastChosen = new HashMap<>();
    static int nextCharId = 1001;
    static volatile int waitSeconds;
    /** The voice stand-in (stubs/VoiceServer.java) that the voice ticket (70) names: -Dvoice.host, -Dvoice.port. */
    static final String VOICE_HOST = System.getProperty("voice.host", "127.0.0.1");
    static final int VOICE_PORT = Integer.getInteger("voice.port", 16008);

    /** The voice token of a character, as stubs/VoiceServer.java accepts it (the same formula is there). */
    static String voiceToken(int charId) {
        return charId + "-" + Integer.toHexString(("voice-ticket:" + charId).hashCode());
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("GameServer listening on " + server.getLocalPort());
        Thread console = new Thread(GameServer::console);
        console.setDaemon(true);
        console.start();
        int n = 0;
        while (true) {
            Client c = new Client(server.accept(), ++n);
            clients.add(c);
            c.log("connected");
            new Thread(c::run).start();
        }
    }

    /** Commands typed on standard input. */
    static void console() {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line; (line = r.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+", 2);
                String arg = w.length > 1 ? w[1] : "";
                switch (w[0]) {
                    case "":
                        break;
                    case "drop":
                        System.out.println("console: drop " + clients.size() + " connection(s)");
                        for (Client c : clients.toArray(new Client[0])) c.close();
                        break;
                    case "wait":
                        waitSeconds = Integer.parseInt(arg.trim());
                        System.out.println("console: next login waits " + waitSeconds + " s");
                        break;
                    case "say":
                        broadcast(5, new Out().utf(arg).bytes());
                        System.out.println("console: said " + arg);
                        break;
                    case "die": // the own characters in the game die (hp 0, status 5)
                        for (Client c : clients.toArray(new Client[0])) if (c.chr != null) { c.chr.hp = 0; c.chr.status = 5; c.sendChr(); }
                        System.out.println("console: characters died");
                        break;
                    case "effect": { // effect ID [LOOPS [SECONDS [DIR]]]: auto effect 64 beside each character
                        int[] a = args(arg, 0, 2, 0, 1);
                        for (Client c : clients.toArray(new Client[0])) if (c.chr != null)
                            c.send(64, new Out().s(a[0]).s(c.chr.x + 24).s(c.chr.y - 8).b(a[1]).s(a[2]).b(a[3]).bytes());
                        System.out.println("console: auto effect " + a[0] + ", loops " + a[1] + ", " + a[2] + " s, dir " + a[3]);
                        break;
                    }
                    case "missile": // missile [mob|me|ground] [air]: 65 from up left of each character
                        for (Client c : clients.toArray(new Client[0])) if (c.chr != null) c.missile(arg);
                        System.out.println("console: missile " + arg);
                        break;
                    case "skilleffect": { // skilleffect ID: the skill effect's data 63, as request 62 gets it
                        int id = args(arg, 0)[0];
                        broadcast(63, new Out().s(id).data(Client.skillEffect(id)).bytes());
                        System.out.println("console: skill effect data " + id);
                        break;
                    }
                    default:
                        System.out.println("console: unknown command " + w[0]);
                }
            }
        } catch (Exception e) {
            System.out.println("console: " + e);
        }
    }

    /** The numbers of a console command's argument, each missing one from defaults. */
    static int[] args(String arg, int... defaults) {
        String[] w = arg.trim().split("\\s+");
        for (int i = 0; i < defaults.length && i < w.length; i++) {
            try { defaults[i] = Integer.parseInt(w[i]); } catch (NumberFormatException e) { }
        }
        return defaults;
    }

    /** Sends to every connection that is in the game. */
    static void broadcast(int type, byte[] payload) {
        for (Client c : clients.toArray(new Client[0])) if (c.chr != null) c.send(type, payload);
    }

    /** A character of an account; the world messages may add fields. */
    static class Chr {
        int id = nextCharId++, classId, level, x = 48, y = 72, hp, maxHp, mp;
        String name;
        int zone, status, pkType, reviveItems = 2, skill = 1, kills; // the world
        boolean placed;
        /** The bag (README 19): BAG_SLOTS slots; each item {slot, templateId, level, upgrade, locked 0/1, expires s}. */
        final List<int[]> bag = new ArrayList<>(Arrays.asList(new int[][] {
            {0, 7005, 1, 0, 0, 0}, {1, 7001, 10, 0, 0, 0}, {2, 7001, 45, 0, 0, 0}, {3, 7002, 12, 0, 0, 0},
            {4, 7002, 12, 0, 1, 0}, {5, 7007, 12, 3, 0, 0}, {6, 7003, 30, 0, 0, 3600}, {7, 7004, 2, 0, 0, 0},
            {8, 7004, 9, 0, 0, 0}, {9, 7006, 1, 0, 0, 0}, {10, 7008, 20, 0, 1, 0}, {11, 7009, 1, 0, 0, 0}}));
        Chr(String name, int classId, int level) {
            this.name = name;
            this.classId = classId;
            this.level = level;
            maxHp = hp = 100 + 20 * level;
            mp = 50 + 10 * level;
        }
    }

    /** The world: map 1 of 40x12 tiles of 24 px, ZONES zones, npc 13 at NPC_X, a party leader. */
    static final int ZONES = 12, TS = 24, COLS = 40, ROWS = 12, HOME_X = 60, NPC_X = 100, LEADER = 900;
    static final int[] POPULATION = {3, 5, 1, 0, 2, 4, 1, 3, 0, 2, 5, 1};
    /** {id, type, buffId, maxTargets, rangeX, rangeY, coolDown ms, mana, effect sheet, damage}: current 1, hotkeys 2 and 8. */
    static final int[][] SKILLS = {{1, 1, 0, 3, 60, 40, 600, 0, 1, 30}, {2, 3, 0, 1, 150, 60, 1500, 5, 2, 25}, {8, 2, 8, 1, 0, 0, 5000, 10, 3, 0}};

    /** The ground row at column c: rows 10, 9, 10, 8 in blocks of ten columns. */
    static int groundRow(int c) { return c < 10 ? 10 : c < 20 ? 9 : c < 30 ? 10 : 8; }

    static int groundY(int x) { return groundRow(Math.max(0, Math.min(COLS - 1, x / TS))) * TS; }

    /** Message 6: the ground row standable (2; columns 24-25 also 0x4000), solid (1) below, a ledge on row 6. */
    static byte[] mapMessage(int zone) {
        Out o = new Out().s(1).b(zone).b(ZONES).b(0).b(-1).b(TS).s(COLS).s(ROWS);
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++) {
                int g = groundRow(c);
                o.s(r == g ? (c == 24 || c == 25 ? 0x4002 : 2) : r > g ? 1 : r == 6 && c >= 14 && c <= 18 ? 2 : 0);
            }
        return o.b(0).bytes();
    }

    static class WMob {
        final int id, template, base, x, y;
        final String name;
        int hp, maxHp;
        WMob(int id, int template, String name, int base, int x) {
            this.id = id; this.template = template; this.name = name; this.base = maxHp = base; this.x = x; y = groundY(x);
        }
        /** Message 7. */
        byte[] message() {
            return new Out().i(id).s(template).utf(name).i(base).b(0).b(0).b(hp > 0 ? 2 : 0).i(hp).i(maxHp).s(x).s(y).b(2).bytes();
        }
    }

    /** A DataOutputStream over a byte buffer, for building payloads. */
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        Out b(int v) { try { writeByte(v); } catch (IOException e) { } return this; }
        Out s(int v) { try { writeShort(v); } catch (IOException e) { } return this; }
        Out i(int v) { try { writeInt(v); } catch (IOException e) { } return this; }
        Out utf(String v) { try { writeUTF(v); } catch (IOException e) { } return this; }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /** An int length, then the bytes. */
        Out data(byte[] d) { try { writeInt(d.length); write(d); } catch (IOException e) { } return this; }
    }

    static class Client {
        final Socket socket;
        final int id;
        DataInputStream in;
        DataOutputStream out;
        byte[] key;
        int encPos, decPos;
        String account;
        Chr chr;

        Client(Socket socket, int id) { this.socket = socket; this.id = id; }

        void log(String s) { System.out.println("#" + id + " " + s); }

        void run() {
            try {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (true) {
                    byte type = dec(in.readByte());
                    int len = type == -31 || key == null ? in.readUnsignedShort() : (dec(in.readByte()) & 255) << 8;
                    if (type != -31 && key != null) len |= dec(in.readByte()) & 255;
                    byte[] data = new byte[len];
                    in.readFully(data);
                    for (int i = 0; i < len; i++) data[i] = dec(data[i]);
                    handle(type, new DataInputStream(new ByteArrayInputStream(data)), len);
                }
            } catch (Exception e) {
                log("closed (" + e + ")");
            }
            close();
        }

        /** One request of the client. */
        void handle(byte type, DataInputStream in, int len) throws IOException {
            switch (type) {
                case -27: {
                    if (key != null) { log("key exchange again, ignored"); break; }
                    Random r = new Random();
                    byte[] raw = new byte[6 + r.nextInt(10)];
                    r.nextBytes(raw);
                    Out o = new Out().b(raw.length);
                    o.write(raw);
                    send(-27, o.bytes());
                    synchronized (this) {
                        key = raw.clone();
                        for (int i = 0; i < key.length - 1; i++) key[i + 1] ^= key[i];
                    }
                    log("key exchange: sent a key of " + raw.length + " bytes");
                    break;
                }
                case -31:
                    log("-31 frame (plain length) of " + len + " bytes");
                    break;
                case 127:
                    log("ping");
                    send(127, new byte[0]);
                    break;
                case 1:
                    login(in.readUTF(), in.readUTF(), in.readUTF());
                    break;
                case 3:
                    select(in.readUTF());
                    break;
                case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37:
                case 38: case 39: case 40: case 41: case 42: case 43: case 44: case 45:
                    world(type, in);
                    break;
                case 60: case 62: case 66:
                    effectRequest(type, in);
                    break;
                case 50:
                case 51:
                    dropItem(type == 50 ? "delete" : "throw", in.readUnsignedByte());
                    break;
                default:
                    log("request " + type + " of " + len + " bytes: no handler");
            }
        }

        void login(String acc, String pass, String version) {
            String known = passwords.get(acc);
            String verdict;
            if (waitSeconds > 0) {
                verdict = "told to wait " + waitSeconds + " s";
                send(5, new Out().utf("Bạn chỉ có thể đăng nhập lại sau " + waitSeconds + " giây.").bytes());
                waitSeconds = 0;
            } else if (pass.length() == 0 || known != null && !known.equals(pass)) {
                verdict = "wrong password";
                send(5, new Out().utf("Sai tài khoản hoặc mật khẩu.").bytes());
            } else {
                if (known == null) {
                    passwords.put(acc, pass);
                    characters.put(acc, new Chr[] {new Chr(acc + "A", 0, 12), new Chr(acc + "B", 1, 7)});
                }
                account = acc;
                Chr[] list = characters.get(acc);
                Out o = new Out().b(lastChosen.getOrDefault(acc, -1)).b(list.length);
                for (Chr ch : list) o.utf(ch.name).b(ch.classId).s(ch.level);
                send(2, o.bytes());
                verdict = (known == null ? "new account, " : "") + "list of " + list.length;
            }
            log("login acc=" + acc + " version=" + version + " -> " + verdict);
        }

        void select(String name) {
            Chr[] list = account == null ? new Chr[0] : characters.get(account);
            for (int i = 0; i < list.length; i++) {
                if (list[i].name.equals(name)) {
                    log("select " + name + " -> enter game");
                    lastChosen.put(account, i);
                    chr = list[i];
                    enterGame();
                    return;
                }
            }
            log("select " + name + " -> no such character");
            send(5, new Out().utf("Không tìm thấy nhân vật.").bytes());
        }

        /** Message 4 (own character, map basics), then the world. */
        void enterGame() {
            send(22, new Out().s(50).b(0).s(0).b(0).s(0).b(0).s(0).bytes());
            send(4, new Out().i(chr.id).utf(chr.name).b(chr.classId).s(chr.level).s(chr.x).s(chr.y)
                    .i(chr.hp).i(chr.maxHp).i(chr.mp).s(1).b(0).bytes());
            send(70, new Out().utf(VOICE_HOST).i(VOICE_PORT).utf(voiceToken(chr.id)).i(chr.id).bytes());
            sendItems();
            sendWorld();
            sendBag();
        }

        // The world (README 6-21, 30-46): per connection, mobs and ground items of each zone.
        final Map<Integer, List<WMob>> zoneMobs = new HashMap<>();
        final Map<Integer, List<int[]>> zoneGround = new HashMap<>(); // {id, itemId, type, stackable, x, y}
        final List<int[]> buffs = new ArrayList<>(); // {skill id, buff type, effect id, until s}
        int nextGround = 1;

        /** After 4: skills (20), the zone (6, 13, 7, 11, 9, 17) and the own character (18). */
        void sendWorld() {
            if (!chr.placed) {
                chr.placed = true;
                chr.x = HOME_X;
                chr.y = groundY(HOME_X);
            }
            Out o = new Out().b(SKILLS.length);
            for (int[] s : SKILLS) o.b(s[0]).b(s[1]).b(s[2]).b(s[3]).s(s[4]).s(s[5]).i(s[6]).s(s[7]).b(s[8]);
            send(20, o.b(1).b(2).b(8).b(-1).b(-1).bytes());
            sendZone();
            sendChr();
        }

        void sendZone() {
            int z = chr.zone;
            send(6, mapMessage(z));
            send(13, new Out().s(13).utf("Giữ khu").s(NPC_X).s(groundY(NPC_X)).b(0).bytes());
            List<WMob> mobs = zoneMobs.get(z);
            if (mobs == null || mobs.isEmpty()) { // an emptied zone is filled again when entered
                mobs = new ArrayList<>();
                for (int k = 0; k < 3; k++)
                    mobs.add(new WMob(z * 100 + k, 1 + k % 2, k % 2 == 0 ? "Slime" : "Bat", 60 + 20 * (k % 2), 300 + 150 * k + 20 * (z % 3)));
                if (z % 4 == 3) { // an elite: ten times its base hp
                    WMob orc = new WMob(z * 100 + 9, 3, "Orc", 100, 880);
                    orc.maxHp = 1000;
                    mobs.add(orc);
                }
                for (WMob m : mobs) m.hp = m.maxHp;
                zoneMobs.put(z, mobs);
                if (z == 0 && !zoneGround.containsKey(0)) ground(0).add(new int[] {nextGround++, 7006, 19, 0, 200, groundY(200)});
            }
            for (WMob m : mobs) send(7, m.message());
            for (int[] g : ground(z)) send(11, groundMessage(g));
            send(9, new Out().i(LEADER).utf("Trưởng nhóm").b(2).s(520).s(groundY(520)).i(500).i(500).b(0).b(0).b(0).i(-1).bytes());
            send(17, new Out().b(2).i(LEADER).i(chr.id).bytes());
        }

        /** Message 18: the own character. */
        void sendChr() {
            send(18, new Out().s(chr.x).s(chr.y).i(chr.hp).i(chr.maxHp).i(chr.mp).b(chr.status).s(0).b(chr.pkType)
                    .i(-1).i(-1).s(60).i(3600).b(chr.reviveItems).b(0).b(0).b(1).utf("").bytes());
        }

        List<int[]> ground(int z) { return zoneGround.computeIfAbsent(z, k -> new ArrayList<>()); }

        byte[] groundMessage(int[] g) {
            return new Out().i(g[0]).s(g[1]).b(g[2]).b(g[3]).s(g[4]).s(g[5]).s(g[4]).s(g[5]).bytes();
        }

        static int[] skill(int id) {
            for (int[] s : SKILLS) if (s[0] == id) return s;
            return SKILLS[0];
        }

        /** Requests 30-45 (README): each changes the world as the client expects; one line each. */
        void world(byte type, DataInputStream in) throws IOException {
            if (chr == null) { log("request " + type + " before entering the game"); return; }
            switch (type) {
                case 30:
                    chr.x = in.readShort();
                    chr.y = in.readShort();
                    log("move to " + chr.x + "," + chr.y);
                    break;
                case 31:
                    attack(in);
                    break;
                case 32:
                    chr.skill = in.readByte();
                    log("select skill " + chr.skill);
                    break;
                case 33: {
                    int[] s = skill(chr.skill);
                    if (s[1] == 2) {
                        int now = (int) (System.currentTimeMillis() / 1000);
                        buffs.removeIf(b -> b[0] == s[0] || b[3] <= now);
                        buffs.add(new int[] {s[0], 1, s[2], now + 30});
                        Out o = new Out().b(buffs.size());
                        for (int[] b : buffs) o.b(b[0]).b(b[1]).b(b[2]).s(b[3] - now);
                        send(21, o.bytes());
                    }
                    log("cast skill " + chr.skill + " on self" + (s[1] == 2 ? " -> buff " + s[2] + " for 30 s" : " -> not a buff"));
                    break;
                }
                case 34:
                    log("focus mob " + in.readInt());
                    break;
                case 35:
                    pick(in.readInt());
                    break;
                case 36: {
                    int slot = in.readUnsignedByte();
                    int[] found = null;
                    for (int[] it : chr.bag) if (it[0] == slot) found = it;
                    if (found != null) { chr.bag.remove(found); sendBag(); }
                    log("use item slot " + slot + (found == null ? " -> empty slot" : " (template " + found[1] + ") -> used up"));
                    break;
                }
                case 37: {
                    Out o = new Out().b(ZONES);
                    for (int p : POPULATION) o.b(p);
                    send(14, o.bytes());
                    log("request zones -> " + ZONES + " zones");
                    break;
                }
                case 38: {
                    int zone = in.readByte(), item = in.readByte();
                    if (zone < 0 || zone >= ZONES) log("change zone " + zone + " -> no such zone");
                    else if (item < 0 && Math.abs(chr.x - NPC_X) > 40) log("change zone " + zone + " -> refused, not beside npc 13 (x " + chr.x + ")");
                    else {
                        chr.zone = zone;
                        sendZone();
                        log("change zone " + zone + (item < 0 ? " via npc 13" : " with bag item " + item) + " -> " + zoneMobs.get(zone).size() + " mobs sent");
                    }
                    break;
                }
                case 39:
                    log("chat " + in.readUTF());
                    break;
                case 40:
                    chr.hp = chr.maxHp;
                    chr.status = 0;
                    chr.x = HOME_X;
                    chr.y = groundY(HOME_X);
                    sendChr();
                    log("return home -> hp " + chr.hp + " at " + chr.x + "," + chr.y);
                    break;
                case 41:
                    if (chr.reviveItems > 0) {
                        chr.reviveItems--;
                        chr.hp = chr.maxHp / 2;
                        chr.status = 0;
                        sendChr();
                    }
                    log("revive here -> " + (chr.status == 0 ? "hp " + chr.hp + ", " + chr.reviveItems + " revive items left" : "no revive item"));
                    break;
                case 42:
                    log("revive party member " + in.readInt());
                    break;
                case 43:
                    chr.pkType = in.readByte();
                    sendChr();
                    log("pk mode " + chr.pkType);
                    break;
                case 44:
                    sendChr();
                    log("request own character");
                    break;
                case 45: {
                    int npc = in.readShort(), menu = in.readByte(), option = in.readByte();
                    send(46, new Out().s(npc).utf("Npc " + npc + ": menu " + menu + " / " + option).bytes());
                    log("open npc menu " + npc + " " + menu + " " + option);
                    break;
                }
            }
        }

        /** 31: each listed mob of the zone within the selected skill's range loses hp; a death drops an item. */
        void attack(DataInputStream in) throws IOException {
            int kind = in.readByte();
            int[] s = skill(chr.skill);
            List<WMob> mobs = zoneMobs.computeIfAbsent(chr.zone, k -> new ArrayList<>());
            StringBuilder line = new StringBuilder("attack kind " + kind + " skill " + chr.skill + " from " + chr.x + "," + chr.y + ":");
            for (int n = in.readByte(); n > 0; n--) {
                int id = in.readInt();
                WMob m = null;
                for (WMob x : mobs) if (x.id == id) m = x;
                if (m == null) { line.append(" mob ").append(id).append(" gone"); continue; }
                if (Math.abs(m.x - chr.x) > s[4] + 60 || Math.abs(m.y - chr.y) > s[5] + 60) {
                    line.append(" mob ").append(id).append(" out of range"); continue;
                }
                m.hp -= s[9];
                if (m.hp > 0) {
                    send(7, m.message());
                    line.append(" mob ").append(id).append(" hp ").append(m.hp);
                    continue;
                }
                mobs.remove(m);
                chr.kills++;
                send(8, new Out().i(id).bytes());
                int[] g = chr.kills % 2 == 1 ? new int[] {nextGround++, 7009, 26, 1, m.x, m.y} : new int[] {nextGround++, 7006, 19, 1, m.x, m.y};
                ground(chr.zone).add(g);
                send(11, groundMessage(g));
                send(15, new Out().b(0).i(id).i(chr.id).s(m.x).s(m.y).b(0).b(chr.kills & 255).s(0).bytes());
                line.append(" mob ").append(id).append(" killed, dropped item ").append(g[0]);
            }
            for (int n = in.readByte(); n > 0; n--) line.append(" player ").append(in.readInt());
            log(line.toString());
        }

        /** 35: the ground item goes to a free bag slot (a stackable one onto its stack); type 26 is handed over (16). */
        void pick(int id) {
            int[] g = null;
            for (int[] x : ground(chr.zone)) if (x[0] == id) g = x;
            if (g == null) { log("pick item " + id + " -> not on the ground"); return; }
            int slot = -1;
            for (int[] it : chr.bag) if (g[3] != 0 && it[1] == g[1]) slot = it[0];
            boolean stacked = slot >= 0;
            for (int i = BAG_SLOTS - 1; i >= 0 && slot < 0; i--) {
                boolean used = false;
                for (int[] it : chr.bag) used |= it[0] == i;
                if (!used) slot = i;
            }
            if (slot < 0) { log("pick item " + id + " -> bag full"); return; }
            ground(chr.zone).remove(g);
            if (!stacked) chr.bag.add(new int[] {slot, g[1], 1, 0, 0, 0});
            send(12, new Out().i(id).i(chr.id).bytes());
            sendBag();
            if (g[2] == 26) send(16, new Out().b(slot).b(slot).bytes());
            log("pick item " + id + " (template " + g[1] + ", type " + g[2] + ") -> bag slot " + slot + (stacked ? " (stacked)" : ""));
        }

        static final int BAG_SLOTS = 16;

        /**
         * {id, category, subtype, sell price, max stack, icon colour} of the templates that the bag and the ground
         * use (README 80): category 1 weapon, 3-4 equipment, 23-24 special, 26 stone, 19 always picked, 20 potion;
         * subtype 2 is usable. The names go beside them in ITEM_NAMES.
         */
        static final int[][] ITEMS = {{7001, 1, 0, 50, 1, 0xc0c0c0}, {7002, 3, 0, 40, 1, 0x806040}, {7003, 23, 0, 90, 1, 0xe0c000},
            {7004, 26, 0, 5, 99, 0x4080ff}, {7005, 20, 2, 2, 99, 0xff2020}, {7006, 19, 2, 0, 1, 0xff80ff}, {7007, 4, 0, 30, 1, 0x808080},
            {7008, 24, 0, 120, 1, 0xffd700}, {7009, 26, 0, 8, 99, 0x20c020}};
        static final String[] ITEM_NAMES = {"Kiếm sắt", "Áo giáp", "Nhẫn hạn dùng", "Đá cường hóa", "Bình máu", "Rương quà",
            "Mũ sắt", "Dây chuyền", "Đá may mắn"};
        /** {typeId, category, name with # for the level} (README 81). */
        static final Object[][] INFOS = {{0, 1, "Vũ khí cấp #"}, {6, 3, "Giáp cấp #"}, {2, 23, "Nhẫn cấp #"}, {16, 26, "Đá cấp #"},
            {30, 9, "Tốc độ x#"}};

        /** Messages 80 and 81: the item templates (each with a PNG icon) and the item infos, before the world and the bag. */
        void sendItems() {
            Out o = new Out().s(ITEMS.length);
            for (int k = 0; k < ITEMS.length; k++) {
                int[] t = ITEMS[k];
                byte[] icon = icon(t[5]);
                o.s(t[0]).b(t[1]).b(t[2]).utf(ITEM_NAMES[k]).utf("").b(0).s(t[3]).s(t[4]).b(1).s(icon.length);
                try { o.write(icon); } catch (IOException e) { }
            }
            send(80, o.bytes());
            o = new Out().s(INFOS.length);
            for (Object[] f : INFOS) o.b((Integer) f[0]).b((Integer) f[1]).utf((String) f[2]);
            send(81, o.bytes());
        }

        /** A 16x16 PNG: a filled square of the colour with a dark border. */
        static byte[] icon(int rgb) {
            java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++) im.setRGB(x, y, x == 0 || y == 0 || x == 15 || y == 15 ? 0x202020 : rgb);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try { javax.imageio.ImageIO.write(im, "png", b); } catch (IOException e) { }
            return b.toByteArray();
        }

        /** Requests 60, 62 and 66 (README): effect layouts, data and images built here; answers 61, 63, 67. */
        void effectRequest(byte type, DataInputStream in) throws IOException {
            int kind = type == 60 ? in.readByte() : 0, id = in.readShort();
            if (type == 60) {
                byte[] d = kind == 1 ? autoLayout(id) : cells(0xff4000 + (id * 40 & 255), 0xffe000);
                send(61, new Out().b(kind).s(id).data(d).bytes());
                log("effect request id " + id + (kind == 1 ? " layout" : " image") + " -> " + d.length + " bytes");
            } else if (type == 62) {
                byte[] d = skillEffect(id);
                send(63, new Out().s(id).data(d).bytes());
                log("skill effect request id " + id + " -> " + d.length + " bytes");
            } else {
                int image = in.readShort();
                byte[] d = cells(image == 0 ? 0x40c0ff : 0xffffff - (id * 30 & 255));
                send(67, new Out().s(id).s(image).data(d).bytes());
                log("effect image request id " + id + " image " + image + " -> " + d.length + " bytes");
            }
        }

        /** An auto effect's layout (AutoEffect.parseTemplate): images 0 and 1 (16x16 each), a clip each, id % 4 + 4 frames in turn. */
        static byte[] autoLayout(int id) {
            Out o = new Out().b(2);
            for (int k = 0; k < 2; k++) o.b(k).b(16 * k).b(0).b(16).b(16);
            o.s(2);
            for (int k = 0; k < 2; k++) o.b(1).s(-8).s(-16 - 4 * k).b(k);
            int frames = id % 4 + 4;
            o.s(frames);
            for (int f = 0; f < frames; f++) o.s(f % 2);
            return o.bytes();
        }

        /** A skill effect's data (SkillEffect.parse), version 1: parts of images 0 and 1 (16x16), three frames played 0 1 2. */
        static byte[] skillEffect(int id) {
            Out o = new Out().b(255).b(1).b(2);
            for (int k = 0; k < 2; k++) o.b(k).b(k).s(0).s(0).s(16).s(16);
            o.s(3);
            for (int g = 0; g < 3; g++) // a part behind over the head, one in front on the body
                o.b(2).s(-8 + 4 * g).s(-36).s(g % 2).b(0).b(0).s(-8).s(-18 + 2 * g).s((g + 1) % 2).b(g == 2 ? 1 : 0).b(1);
            o.b(3).s(0).s(1).s(2);
            return o.b(0).b(0).b(0).b(0).b(0).b(0).b(0).bytes(); // table id, three empty tables, three offsets
        }

        /** A PNG of 16x16 cells side by side, one per colour, each with a dark border. */
        static byte[] cells(int... rgb) {
            java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(16 * rgb.length, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < im.getWidth(); x++) im.setRGB(x, y, x % 16 == 0 || y == 0 || x % 16 == 15 || y == 15 ? 0x202020 : rgb[x / 16]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try { javax.imageio.ImageIO.write(im, "png", b); } catch (IOException e) { }
            return b.toByteArray();
        }

        /** Console missile: from up left of the character at the first mob of its zone, the character or the ground. */
        void missile(String arg) {
            boolean air = arg.contains("air");
            Out o = new Out().s(chr.x - 80).s(chr.y - 60);
            List<WMob> mobs = zoneMobs.get(chr.zone);
            if (arg.contains("ground")) o.b(2).s(chr.x + 60).s(chr.y);
            else if (arg.contains("me") || mobs == null || mobs.isEmpty()) o.b(0).i(chr.id);
            else o.b(1).i(mobs.get(0).id);
            if (!arg.contains("ground")) o.b(air ? 1 : 0).s(60).s(air ? 114 : 0).i(15).i(0);
            send(65, o.bytes());
        }

        /** Message 19: the bag. */
        void sendBag() {
            Out o = new Out().b(BAG_SLOTS).b(chr.bag.size());
            for (int[] it : chr.bag) o.b(it[0]).s(it[1]).b(it[2]).b(it[3]).b(it[4]).i(it[5]);
            send(19, o.bytes());
        }

        /** Requests 50 (delete) and 51 (throw): the item of the slot leaves the bag, the new bag follows. */
        void dropItem(String what, int slot) {
            int[] found = null;
            if (chr != null) for (int[] it : chr.bag) if (it[0] == slot) found = it;
            if (found == null) { log(what + " item slot " + slot + " -> empty slot"); return; }
            chr.bag.remove(found);
            log(what + " item slot " + slot + " (template " + found[1] + ", level " + found[2] + (found[3] > 0 ? ", +" + found[3] : "")
                    + (found[4] != 0 ? ", locked" : "") + (found[5] > 0 ? ", expires" : "") + ")");
            sendBag();
        }

        byte dec(byte b) {
            if (key == null) return b;
            b ^= key[decPos++];
            decPos %= key.length;
            return b;
        }

        private byte enc(int b) {
            b ^= key[encPos++];
            encPos %= key.length;
            return (byte) b;
        }

        /** Sends one frame; frames before the key go plain. */
        synchronized void send(int type, byte[] p) {
            try {
                if (key == null) {
                    out.writeByte(type);
                    out.writeShort(p.length);
                    out.write(p);
                } else {
                    if (p.length >= EXTENDED) {
                        out.writeByte(enc(-32));
                        out.writeByte(enc(type));
                        for (int s = 24; s >= 0; s -= 8) out.writeByte(enc(p.length >> s));
                    } else {
                        out.writeByte(enc(type));
                        out.writeByte(enc(p.length >> 8));
                        out.writeByte(enc(p.length));
                    }
                    for (byte b : p) out.writeByte(enc(b));
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try { socket.close(); } catch (IOException e) { }
        }
    }
}
