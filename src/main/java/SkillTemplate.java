public class SkillTemplate {
    public byte id;
    public int type;
    public int buffId;
}
