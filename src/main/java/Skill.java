public class Skill {
    public SkillTemplate template;
    public int maxTargets;
    public int rangeX;
    public int rangeY;
    public long lastUse;
    public int coolDown;
    public boolean waiting;
    public int manaCost;
    public boolean isActive() { return false; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
}
