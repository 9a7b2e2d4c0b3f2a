/**
 * The own character's listed enemy: the player on this map whose id is Actor.enemyId.
 */
public class EnemyList {
    /**
     * True only when the own character has an enemy (enemyId not negative) and a player on this
     * map has both that id and exactly this name; a null name gives false.
     */
    public static boolean contains(String name) {
        Actor me = Actor.getMine();
        if (me == null || me.enemyId < 0 || name == null) {
            return false;
        }
        // Walks a snapshot of GameScene.actors rather than the live Vector.
        Object[] actors = BotBehavior.snapshot(GameScene.actors);
        for (int i = 0; i < actors.length; i++) {
            Actor a = (Actor) actors[i];
            if (a.charId == me.enemyId && name.equals(a.name)) {
                return true;
            }
        }
        return false;
    }
}
