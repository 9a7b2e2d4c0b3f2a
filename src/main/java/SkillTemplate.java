/**
 * A skill's kind: type 1 melee attack, 2 cast on self, 3 ranged attack, 4 revive; buffId is the
 * buff effect it gives.
 */
public class SkillTemplate {
    /**
     * The skill's id, kept as a signed byte.
     */
    public byte id;
    /**
     * The kind code, 1 to 4.
     */
    public int type;
    public int buffId;
}
