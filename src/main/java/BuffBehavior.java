/**
 * Hunts and loots like a patrol without a point, and while its attack skill cools down casts the
 * ready buff skills instead.
 */
public class BuffBehavior extends BotBehavior {

    /**
     * Each tick revives or returns when idle, waits out a pending zone change, then loots and
     * attacks.
     */
    protected void onTick() {
        if (isIdleNow()) {
            reviveOrReturn(true);
            return;
        }
        // Gives a zone change up to 3 s to land before acting again in the old zone.
        if (targetZone >= 0 && TileMap.zoneId != targetZone && System.currentTimeMillis() - lastZoneChangeTime < 3000L) {
            return;
        }
        // Loot is taken before the attack within the same tick.
        lootItems(-1);
        runAttack(-1, encodeFlags(true, Actor.huntElite, Actor.huntBoss));
    }

    public String toString() {
        return AutoControl.nameOf(3);
    }
}
