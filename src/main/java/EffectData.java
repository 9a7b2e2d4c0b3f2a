public class EffectData {
    public byte[] data;
    public EffectData() {
    }
}
