/*
 * Caches skill effect data and part images by effect id and asks the server for each image only
 * once. getImage puts an empty EffectImage in the table and sends request 66 on first use. Message
 * 67 later fills that same object through storeImage, so a caller already holding the entry sees
 * the image when it arrives. storeData fills dataCache entries the same way for message 63, and
 * first builds dataCache through EffectBootstrap if it is still null.
 */
import java.util.Hashtable;

/**
 * What the skill effects load from the server: their data (SkillEffect reads it from dataCache)
 * and the images of their parts.
 */
public class EffectStore {
    /**
     * EffectData by effect id (decimal text). SkillEffect puts an empty entry and requests the
     * data once; message 63 fills the entry. EffectBootstrap makes it.
     */
    public static Hashtable dataCache;
    /** EffectImage by "effectId/imageId". */
    private static final Hashtable images = new Hashtable();

    /**
     * The image of a skill effect's parts. The first call requests it (66) and keeps an empty
     * entry, which message 67 fills; later calls give that entry.
     */
    public static EffectImage getImage(short effectId, int imageId) {
        // Example: effect 12 with image 3 gives the key "12/3", so the same pair always finds the
        // same entry.
        String key = effectId + "/" + imageId;
        EffectImage img = (EffectImage) images.get(key);
        // The entry is stored before the request goes out, so a second call made before the answer
        // arrives finds it and sends no second request.
        if (img == null) {
            img = new EffectImage();
            images.put(key, img);
            RequestSender.getInstance().requestImage(effectId, imageId);
        }
        return img;
    }

    /** Message 63: the data of a skill effect, into its dataCache entry (made if missing). */
    static void storeData(short effectId, byte[] data) {
        if (dataCache == null) {
            // The constructor is called only for its effect of creating dataCache; the object
            // itself is not kept.
            new EffectBootstrap();
        }
        // Keys are the id as decimal text, so effect 12 is stored under "12".
        EffectData entry = (EffectData) dataCache.get(effectId + "");
        if (entry == null) {
            entry = new EffectData();
            dataCache.put(effectId + "", entry);
        }
        entry.data = data;
    }

    /** Message 67: the image of a skill effect's parts; bytes that are no image leave it empty. */
    static void storeImage(short effectId, int imageId, byte[] data) {
        String key = effectId + "/" + imageId;
        EffectImage img = (EffectImage) images.get(key);
        // A 67 that arrives with no earlier getImage still makes the entry, so a later getImage
        // finds it and sends no request.
        if (img == null) {
            img = new EffectImage();
            images.put(key, img);
        }
        // Bytes that fail to decode set image to null, which overwrites any earlier image under
        // this key.
        img.image = GameListener.createImage(data);
    }
}
