/**
 * A mob on the map. status 0 is gone and 1 dying; level 0 normal, 1 elite, 2 boss-like, 3 to skip.
 * x/y is where it stands, drawX/drawY where it is drawn.
 */
public class Mob {
    public int id;
    public int templateId;
    public boolean isBoss;
    public int status;
    public int level;
    /**
     * Current hit points; a value of 0 or less counts as dead for the behaviors.
     */
    public int hp;
    public int maxHp;
    public int x;
    public int y;
    public int drawX;
    public int drawY;
    public boolean isStunned;
    public boolean canSlow;
    public boolean canBurn;

    /**
     * Looked up on each call; forId creates an empty template for an unknown id, so this never
     * returns null.
     */
    public MobTemplate getTemplate() {
        return MobTemplate.forId(templateId);
    }
}
