/*
 * One shared instance turns each world action into a packet: most go through send, which writes
 * each int in 1, 2 or 4 bytes in order, while attack and chat write their own bodies. Every packet
 * goes to GameConnection.getInstance().send and nothing waits for an answer here; pickItem only
 * tells AutoControl the id first.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds the world requests of the message table (codes 30-45) and queues them on the game
 * connection.
 */
public class Service {
    private static final Service instance = new Service();

    public static Service getInstance() {
        return instance;
    }

    /**
     * Sends code with the given values; each size is the bytes of its value (1, 2 or 4). The other
     * numeric requests (effects, item delete and throw) go out through it too.
     */
    static void send(int code, int[] values, int[] sizes) {
        Packet p = new Packet((byte) code);
        DataOutputStream out = p.getOutputStream();
        try {
            // null values gives an empty body; sizes needs at least as many entries as values or
            // the loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; values != null && i < values.length; i++) {
                if (sizes[i] == 1) {
                    // writeByte keeps the low 8 bits, so 300 goes out as 44.
                    out.writeByte(values[i]);
                } else if (sizes[i] == 2) {
                    out.writeShort(values[i]);
                } else {
                    // Any size other than 1 or 2 writes 4 bytes.
                    out.writeInt(values[i]);
                }
            }
        } catch (IOException e) {
        }
        // After a write error the packet still goes out with whatever was written.
        GameConnection.getInstance().send(p);
    }

    /**
     * Shared size arrays; send only reads them.
     */
    private static final int[] ONE_BYTE = {1}, ONE_INT = {4};

    public void move(int x, int y) {
        send(30, new int[] {x, y}, new int[] {2, 2});
    }

    /** kind 1 aims at the first mob, 2 at the first player. */
    public void attack(Vector mobs, Vector players, int kind) {
        Object[] m = BotBehavior.snapshot(mobs);
        Object[] a = BotBehavior.snapshot(players);
        // Body is kind, a one-byte mob count with mob ids, then a one-byte player count with char
        // ids: 2 mobs and no players make 1 + 1 + 8 + 1 = 11 bytes.
        Packet p = new Packet((byte) 31);
        DataOutputStream out = p.getOutputStream();
        try {
            out.writeByte(kind);
            out.writeByte(m.length);
            for (int i = 0; i < m.length; i++) {
                out.writeInt(((Mob) m[i]).id);
            }
            out.writeByte(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(((Actor) a[i]).charId);
            }
        } catch (IOException e) {
        }
        GameConnection.getInstance().send(p);
    }

    public void selectSkill(byte id) {
        send(32, new int[] {id}, ONE_BYTE);
    }

    public void castSelf() {
        send(33, null, null);
    }

    public void focusMob(int id) {
        send(34, new int[] {id}, ONE_INT);
    }

    /** Picks the ground item of that map id; AutoControl.isPickDone waits for the answer. */
    public void pickItem(int id) {
        // AutoControl is told first, then the request is queued.
        AutoControl.pickSent(id);
        send(35, new int[] {id}, ONE_INT);
    }

    public void useItem(int index) {
        send(36, new int[] {index}, ONE_BYTE);
    }

    public void requestZones() {
        send(37, null, null);
    }

    /** itemIndex -1 goes through the npc beside the character, else uses that bag item. */
    public void changeZone(int zone, int itemIndex) {
        // itemIndex -1 goes out as byte 0xFF.
        send(38, new int[] {zone, itemIndex}, new int[] {1, 1});
    }

    public void chat(String text) {
        Packet p = new Packet((byte) 39);
        try {
            // Text over 65535 encoded bytes throws UTFDataFormatException, an IOException, and the
            // packet is sent with an empty body.
            p.getOutputStream().writeUTF(text);
        } catch (IOException e) {
        }
        GameConnection.getInstance().send(p);
    }

    public void returnHome() {
        send(40, null, null);
    }

    public void reviveHere() {
        send(41, null, null);
    }

    /** Revives the party member of that character id. */
    public void revive(int charId) {
        send(42, new int[] {charId}, ONE_INT);
    }

    public void setPkMode(int mode) {
        send(43, new int[] {mode}, ONE_BYTE);
    }

    public void requestCharacter() {
        send(44, null, null);
    }

    public void openMenu(int npc, int menu, int option) {
        // npc as 2 bytes, menu and option as 1 each.
        send(45, new int[] {npc, menu, option}, new int[] {2, 1, 1});
    }
}
