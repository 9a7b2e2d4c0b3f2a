/**
 * A skill of the own character. It is active (cooling down) for coolDown ms after lastUse.
 */
public class Skill {
    public SkillTemplate template;
    public int maxTargets;
    public int rangeX;
    public int rangeY;
    /**
     * Clock time in ms of the last use; isActive measures the cool-down from it.
     */
    public long lastUse;
    public int coolDown;
    public boolean waiting;
    public int manaCost;

    /**
     * Active while now minus lastUse is below coolDown: lastUse 1000 with coolDown 600 stays
     * active until just before 1600.
     */
    public boolean isActive() {
        return System.currentTimeMillis() - lastUse < coolDown;
    }

    /**
     * The reach across is rangeX; getHeight gives rangeY.
     */
    public int getWidth() {
        return rangeX;
    }

    public int getHeight() {
        return rangeY;
    }
}
