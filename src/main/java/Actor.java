public class Actor {
    public static boolean autoBuff;
    public static boolean autoGuard;
    public static boolean autoHeal;
    public static boolean autoRevive;
    public static boolean autoSummon;
    public static boolean autoZone;
    public static boolean avoidPlayers;
    public static boolean changingMap;
    public static int healPercent;
    public static boolean huntBoss;
    public static boolean huntElite;
    public static boolean huntMarked;
    public static boolean quickCast;
    public static boolean quietZone;
    public static Actor getMine() { return null; }
    public static Item findItem(int a0) { return null; }
    public static int freeSlots() { return 0; }
    public static boolean goTo(int a0, int a1) { return false; }
    public static boolean walkTo(int a0, int a1) { return false; }
    public static boolean hasItem(int a0) { return false; }
    public static int itemIndex(int a0) { return 0; }
    public int x;
    public int y;
    public int hp;
    public int maxHp;
    public int mp;
    public int status;
    public int state;
    public int typeId;
    public int charId;
    public int pkPoint;
    public int pkType;
    public int rivalId;
    public int enemyId;
    public int dir;
    public String name;
    public boolean canRecover;
    public Skill currentSkill;
    public int attackRange;
    public long playTime;
    public int reviveItems;
    public Item[] bag;
    public ClassInfo classInfo;
    public Mob mobFocus;
    public Actor charFocus;
    public GroundItem itemFocus;
    public ItemList skills;
    public ItemList buffs;
    public Object pet;
    public int getRangeWidth() { return 0; }
    public int getRangeHeight() { return 0; }
    public boolean isMounted() { return false; }
    public Object getEffectLayer() { return null; }
    public void setEffectTargets(EffectTarget[] a0) {}
    public void playEffect(Effect a0, int a1) {}
}
