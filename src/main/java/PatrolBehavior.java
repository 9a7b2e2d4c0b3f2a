/**
 * Patrols the point where it was started (or Settings.huntX/huntY): hunts and loots the mobs
 * around, hops zones when the zone is empty, and walks straight back to its point whenever it has
 * no living target, in the zone it last went to.
 */
public class PatrolBehavior extends BotBehavior {
    private int pointX;
    private int pointY;

    protected void onStart() {
        super.onStart();
        Actor me = Actor.getMine();
        // A positive Settings value wins; 0 or less falls back to where the character stands, each
        // axis on its own.
        pointX = Settings.huntX > 0 ? Settings.huntX : me.x;
        pointY = Settings.huntY > 0 ? Settings.huntY : me.y;
        targetZone = TileMap.zoneId;
    }

    protected void onTick() {
        if (isIdleNow()) {
            reviveOrReturn(true);
            return;
        }
        // A pending zone request ends the tick before moving, looting or fighting.
        if (updateZoneRequest()) {
            return;
        }
        Mob focus = Actor.getMine().mobFocus;
        // Returns only with no living focus (none, hp 0 or status 0) and when isZoneDue allows it;
        // a live target keeps it fighting where it is.
        if ((focus == null || focus.hp <= 0 || focus.status == 0) && isZoneDue()) {
            goToMap(TileMap.mapId, targetZone, pointX, pointY);
        }
        lootItems(-1);
        runCombatStep(-1, encodeFlags(true, Actor.huntElite, Actor.huntBoss));
    }

    public String toString() {
        return AutoControl.nameOf(0);
    }
}
