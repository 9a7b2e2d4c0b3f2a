import java.io.IOException;

/**
 * Builds the skill effect requests (README 62 and 66) and queues them on GameConnection.
 */
public class RequestSender {
    private static final RequestSender instance = new RequestSender();

    public static RequestSender getInstance() {
        return instance;
    }

    /** Request 62: the data of a skill effect (answer 63 fills EffectStore.dataCache). */
    public void requestSkillEffect(short effectId) {
        Packet p = new Packet((byte) 62);
        try {
            p.getOutputStream().writeShort(effectId);
        } catch (IOException e) {
            return;
        }
        GameConnection.getInstance().send(p);
    }

    /** Request 66: the image of a skill effect's parts (answer 67, see EffectStore.getImage). */
    void requestImage(short effectId, int imageId) {
        Packet p = new Packet((byte) 66);
        try {
            p.getOutputStream().writeShort(effectId);
            p.getOutputStream().writeShort(imageId);
        } catch (IOException e) {
            return;
        }
        GameConnection.getInstance().send(p);
    }
}
