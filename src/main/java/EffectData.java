/**
 * The data of a skill effect in EffectStore.dataCache; null until message 63 brings it.
 */
public class EffectData {
    /**
     * Raw bytes of the effect; null means it has not loaded yet.
     */
    public byte[] data;

    public EffectData() {
    }
}
