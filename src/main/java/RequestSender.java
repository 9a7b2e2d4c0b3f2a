/**
 * Builds the skill effect requests (README 62 and 66) and queues them on GameConnection.
 */
public class RequestSender {
    /**
     * Created at class load; getInstance always returns this one.
     */
    private static final RequestSender instance = new RequestSender();

    public static RequestSender getInstance() {
        return instance;
    }

    /** Request 62: the data of a skill effect (answer 63 fills EffectStore.dataCache). */
    public void requestSkillEffect(short effectId) {
        // effectId goes out as 2 bytes.
        Service.send(62, new int[] {effectId}, new int[] {2});
    }

    /** Request 66: the image of a skill effect's parts (answer 67, see EffectStore.getImage). */
    void requestImage(short effectId, int imageId) {
        // Both go out as 2 bytes; writeShort keeps only the low 16 bits of imageId.
        Service.send(66, new int[] {effectId, imageId}, new int[] {2, 2});
    }
}
