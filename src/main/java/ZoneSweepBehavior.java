/**
 * Sweeps the zones: hunts every mob of a zone, level 3 ones too, never loots, and when the zone is
 * empty hops to the start of the next block of five zones.
 */
public class ZoneSweepBehavior extends BotBehavior {

    protected void onTick() {
        if (isIdleNow()) {
            reviveOrReturn(false);
            return;
        }
        // Just after asking for targetZone, ticks do nothing for up to 3 s while the zone id has
        // not caught up.
        if (targetZone >= 0 && TileMap.zoneId != targetZone && System.currentTimeMillis() - lastZoneChangeTime < 3000L) {
            return;
        }
        runAttack(-1, encodeFlags(true, true, true));
    }

    public String toString() {
        // Its label is AutoControl's name for index 2.
        return AutoControl.nameOf(2);
    }
}
