public class Mob {
    public int id;
    public int templateId;
    public boolean isBoss;
    public int status;
    public int level;
    public int hp;
    public int maxHp;
    public int x;
    public int y;
    public int drawX;
    public int drawY;
    public boolean isStunned;
    public boolean canSlow;
    public boolean canBurn;
    public MobTemplate getTemplate() { return null; }
}
