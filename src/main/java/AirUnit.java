/*
 * Stands in for a character or mob that a homing missile is aimed at. find looks the id up in a
 * snapshot of GameScene's lists (or takes the own character), fills x, y and state, and adds the
 * unit to the static targets list. followAll, run each frame from EffectPainter.update, copies
 * place and state again for every listed unit. takeHit removes the unit from the list, lowers the
 * followed object's hp and takes one last copy, so a hit unit stops moving.
 */
import java.util.Vector;

/**
 * A unit of the world that a homing missile flies at (HomingMissile.spawn): a character or a mob,
 * whose place and state it takes every frame until the missile hits. isOnline and getPlayer tell
 * whether the own character is in the game.
 */
public class AirUnit {
    public static boolean isOnline;
    /** The own character once in the game (AirUnit.isOnline is set with it). */
    public static Object getPlayer() { return Actor.getMine(); }
    /** Applies the saved item filter to the bag now (after the filter panel saves); see ItemStore.applyFilter. */
    public static void refresh() { ItemStore.getInstance().applyFilter(ConfigStore.get(), 0); }
    /** The units with a missile on its way, following their character or mob. */
    private static final Vector targets = new Vector();

    public int x;
    public int y;
    /** The drawn body's height (GameScene: 20); missiles aim at its middle. */
    public int height = 20;
    /** The character's status (5 dead, 14 knocked out); a mob's is 5 once its hp is gone. */
    public int state;
    private Actor actor;
    private Mob mob;

    /**
     * The unit of a character (kind 0: the own one or another player) or a mob (kind 1) of the
     * world by its id, following it from now on; null when the world has no such one.
     */
    static AirUnit find(int kind, int id) {
        AirUnit u = new AirUnit();
        Actor me = Actor.getMine();
        Object[] list = BotBehavior.snapshot(kind == 0 ? GameScene.actors : GameScene.mobs);
        // The own character is matched before the list is scanned, so its id resolves to mine.
        if (kind == 0 && me != null && me.charId == id) {
            u.actor = me;
        }
        // The loop stops at the first match; a kind other than 0 or 1 never matches, so find
        // returns null for it.
        for (int i = 0; i < list.length && u.actor == null && u.mob == null; i++) {
            if (kind == 0 && ((Actor) list[i]).charId == id) {
                u.actor = (Actor) list[i];
            } else if (kind == 1 && ((Mob) list[i]).id == id) {
                u.mob = (Mob) list[i];
            }
        }
        if (u.actor == null && u.mob == null) {
            return null;
        }
        // Taken at once so the unit has a place before the next frame's followAll.
        u.follow();
        // The unit stays listed, and keeps following, until takeHit removes it.
        targets.addElement(u);
        return u;
    }

    /** Each frame: every unit with a missile on its way takes its character's or mob's place and state. */
    static void followAll() {
        Object[] list = BotBehavior.snapshot(targets);
        for (int i = 0; i < list.length; i++) {
            ((AirUnit) list[i]).follow();
        }
    }

    private void follow() {
        if (actor != null) {
            x = actor.x;
            y = actor.y;
            state = actor.status;
        } else if (mob != null) {
            // A mob is followed by its drawn position.
            x = mob.drawX;
            y = mob.drawY;
            // A mob has no status of its own: hp at or below 0 maps to 5, the character code for
            // dead, anything else to 0.
            state = mob.hp <= 0 ? 5 : 0;
        }
    }

    /**
     * A missile arrived: the character or mob loses damage hp (down to 0; the server's next update
     * has the last word) and the unit stops following it. splash, isAir and spriteId tell what
     * kind of shot it was; they change nothing here.
     */
    public void takeHit(int damage, int splash, boolean isAir, int spriteId) {
        // Removed first so followAll stops moving it; the final follow below still records the
        // state after the damage.
        targets.removeElement(this);
        if (actor != null) {
            // Clamped at 0: hp 30 with damage 50 leaves 0, and a mob at 0 then reads state 5.
            actor.hp = Math.max(0, actor.hp - damage);
        } else if (mob != null) {
            mob.hp = Math.max(0, mob.hp - damage);
        }
        // For a character the state still comes from status, which this does not change; for a mob
        // the lowered hp can turn it to 5.
        follow();
    }
}
