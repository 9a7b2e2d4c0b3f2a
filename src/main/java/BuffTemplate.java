/**
 * A buff's kind: type 7 guard, 12 recovering, 13 summon; effectId matches SkillTemplate.buffId.
 */
public class BuffTemplate {
    public int id;
    public int type;
    /**
     * Matched against a skill template's buffId, not against id.
     */
    public int effectId;
}
