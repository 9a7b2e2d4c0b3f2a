public class EffectBootstrap {
    public EffectBootstrap() {
    }
}
