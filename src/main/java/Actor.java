/*
 * Keeps the world's characters and, in statics, the own character and the switches auto-play
 * reads. The static helpers read mine once into a local, so one call always works on the same
 * actor; with no own character they give null, 0, -1 or false. goTo writes the new place locally
 * before sending it through Service, and walkTo first drops the point to the ground with
 * TileMap.groundY. Range, effect targets and the playing effect are per-actor state that the skill
 * and effect painting code reads.
 */
import java.util.Vector;

/**
 * A character on the map: the own one (getMine), another player or an npc. The statics are the
 * own character's bag and moves, and the auto-play switches.
 */
public class Actor {
    public static boolean autoBuff = true;
    public static boolean autoGuard;
    public static boolean autoHeal;
    public static boolean autoRevive;
    public static boolean autoSummon;
    public static boolean autoZone = true;
    public static boolean avoidPlayers;
    public static volatile boolean changingMap;
    public static int healPercent = 50;
    public static boolean huntBoss;
    public static boolean huntElite;
    public static boolean huntMarked;
    public static boolean quickCast;
    public static boolean quietZone;

    /**
     * Volatile because the auto-play thread reads it through getMine; each helper below copies it
     * to a local once per call.
     */
    static volatile Actor mine;

    public static Actor getMine() {
        return mine;
    }

    /** The first bag item of that template id, or null. */
    public static Item findItem(int id) {
        Actor me = mine;
        Item[] bag = me == null ? null : me.bag;
        if (bag != null) {
            for (int i = 0; i < bag.length; i++) {
                // Both the slot and its template may be null; a null slot is an empty place and is
                // what freeSlots counts.
                if (bag[i] != null && bag[i].template != null && bag[i].template.id == id) {
                    return bag[i];
                }
            }
        }
        return null;
    }

    public static int freeSlots() {
        Actor me = mine;
        Item[] bag = me == null ? null : me.bag;
        int n = 0;
        // With no own character or no bag the loop never runs and the count is 0; a bag {item,
        // null, null} gives 2.
        for (int i = 0; bag != null && i < bag.length; i++) {
            if (bag[i] == null) {
                n++;
            }
        }
        return n;
    }

    /**
     * Moves the own character straight to the point: sends the move and takes the new position.
     * False when there is no living own character or the point is off the map.
     */
    public static boolean goTo(int x, int y) {
        Actor me = mine;
        // The bounds include width and height themselves, so x == TileMap.width is accepted; an
        // own character at hp 0 cannot move.
        if (me == null || me.hp <= 0 || x < 0 || y < 0 || x > TileMap.width || y > TileMap.height) {
            return false;
        }
        // Facing changes only on a horizontal move, so a purely vertical one keeps dir; moving
        // from x 100 to 80 sets dir -1.
        if (x != me.x) {
            me.dir = x < me.x ? -1 : 1;
        }
        // The position is set before the move is sent, so anything reading mine sees the target at
        // once.
        me.x = x;
        me.y = y;
        Service.getInstance().move(x, y);
        return true;
    }

    /** Like goTo, but to the ground under the point. */
    public static boolean walkTo(int x, int y) {
        // Only y changes: TileMap.groundY gives the ground height at x, and goTo's bounds check
        // then applies to that ground point.
        return goTo(x, TileMap.groundY(x, y));
    }

    public static boolean hasItem(int id) {
        return findItem(id) != null;
    }

    /** The index of the first bag item of that template id, or -1. */
    public static int itemIndex(int id) {
        Item item = findItem(id);
        // Gives the item's own index field, not the loop position in the bag array.
        return item == null ? -1 : item.index;
    }

    public int x;
    public int y;
    public int hp;
    public int maxHp;
    public int mp;
    /** 0 normal, 5 dead, 14 knocked out, 15 out of reach (an npc busy). */
    public int status;
    /** The action state (8 hidden). */
    public int state;
    /** The npc id for npcs, 0 for players. */
    public int typeId;
    public int charId;
    public int pkPoint;
    public int pkType;
    /**
     * Both rivalId and enemyId start at -1 until an id is set.
     */
    public int rivalId = -1;
    public int enemyId = -1;
    /**
     * -1 faces toward smaller x and 1 toward larger, as goTo sets it; EffectPainter passes a
     * different flip for a negative dir.
     */
    public int dir = 1;
    public String name = "";
    public boolean canRecover;
    public Skill currentSkill;
    public int attackRange;
    public long playTime;
    public int reviveItems;
    /**
     * An empty array rather than null, so the bag helpers start out with no slots.
     */
    public Item[] bag = new Item[0];
    public ClassInfo classInfo = new ClassInfo();
    public Mob mobFocus;
    public Actor charFocus;
    public GroundItem itemFocus;
    public Vector skills = new Vector();
    public Vector buffs = new Vector();
    public Object pet;
    boolean mounted;
    EffectTarget[] effectTargets;
    Effect effect;

    public int getRangeWidth() {
        Skill s = currentSkill;
        // The current skill's range wins over the plain attack range: a skill with rangeX 60 gives
        // 60 whatever attackRange is; s is read once so a concurrent change cannot null it between
        // test and use.
        return s != null ? s.rangeX : attackRange;
    }

    public int getRangeHeight() {
        Skill s = currentSkill;
        return s != null ? s.rangeY : attackRange;
    }

    public boolean isMounted() {
        return mounted;
    }

    /** The layer links are drawn on: this actor. */
    public Object getEffectLayer() {
        // Returning the actor makes it its own key in EffectPainter's playing table, which
        // drawLinks looks the layer up in.
        return this;
    }

    public void setEffectTargets(EffectTarget[] targets) {
        effectTargets = targets;
    }

    /**
     * Plays the effect's SkillEffect on this actor: end 0 one pass, above 0 that many ms
     * (EffectPainter draws it on the game screen).
     */
    public void playEffect(Effect effect, int end) {
        // Kept on the actor as well, because EffectPainter.paint passes the own character's effect
        // on to BotBehavior.showEffect once its data has loaded.
        this.effect = effect;
        EffectPainter.play(this, effect, end);
    }
}
