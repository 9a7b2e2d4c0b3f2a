/*
 * Makes sure EffectStore.dataCache exists once constructed, leaving an existing cache and its
 * contents untouched.
 */
import java.util.Hashtable;

/**
 * Readies the store the skill effects load from (SkillEffect makes one when its class loads).
 */
public class EffectBootstrap {
    public EffectBootstrap() {
        if (EffectStore.dataCache == null) {
            EffectStore.dataCache = new Hashtable();
        }
    }
}
