/*
 * A single shared instance builds request packets: login and selectCharacter write UTF strings
 * into a Packet and pass it to GameConnection.send. requestEffect goes through Service.send with
 * byte and short sizes. Nothing waits for the answers here.
 */
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the login, character and effect requests and queues them on GameConnection.
 */
public class ResourceLoader {
    private static final ResourceLoader instance = new ResourceLoader();

    public static ResourceLoader getInstance() {
        return instance;
    }

    /** Request 1: account, password, client version (UTF each). */
    public void login(String account, String password, String version) {
        Packet p = new Packet((byte) 1);
        try {
            DataOutputStream out = p.getOutputStream();
            // writeUTF writes a 2-byte length then the text; a null string throws
            // NullPointerException, which is not caught.
            out.writeUTF(account);
            out.writeUTF(password);
            out.writeUTF(version);
        } catch (IOException e) {
            // A write failure drops the request, so nothing is sent.
            return;
        }
        GameConnection.getInstance().send(p);
    }

    /** Request 60: an auto effect's layout (kind 1) or image (kind 0); answer 61. */
    public void requestEffect(byte kind, short id) {
        // kind as 1 byte, id as 2.
        Service.send(60, new int[] {kind, id}, new int[] {1, 2});
    }

    /** Request 3: the chosen character's name (UTF). */
    public void selectCharacter(String name) {
        Packet p = new Packet((byte) 3);
        try {
            p.getOutputStream().writeUTF(name);
        } catch (IOException e) {
            return;
        }
        GameConnection.getInstance().send(p);
    }
}
