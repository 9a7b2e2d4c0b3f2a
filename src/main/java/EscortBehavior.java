/**
 * Escorts the party leader (Settings.leaderName, else the party's first member): walks straight to
 * the leader when it has no living target and is more than 60 units away (or is more than 300
 * away), and hunts and loots the mobs near the leader. Without a party it hunts around itself.
 */
public class EscortBehavior extends BotBehavior {

    protected void onTick() {
        // When idle the tick only revives or returns, and nothing else runs.
        if (isIdleNow()) {
            reviveOrReturn(true);
            return;
        }
        // For 3 seconds after it asks for a zone change, it does nothing while the map still shows
        // another zone, so it does not act on the old zone.
        if (targetZone >= 0 && TileMap.zoneId != targetZone && System.currentTimeMillis() - lastZoneChangeTime < 3000L) {
            return;
        }
        inParty = GameScene.partyMembers.size() > 0;
        Actor me = Actor.getMine();
        Actor leader = leader();
        // Back to the leader when without a living target and more than 60 units away, or when more
        // than 300 away.
        int d = leader == null || leader == me ? 0 : Math.max(MathUtil.abs(leader.x - me.x), MathUtil.abs(leader.y - me.y));
        Mob focus = me.mobFocus;
        // Distance is the larger of the x and y gaps; for example, a leader 70 to the right and 20
        // up is 70 away. With no leader, or when this character is the leader, d is 0 and it never
        // walks, so leader is never null inside this branch.
        if (d > 300 || d > 60 && (focus == null || focus.hp <= 0 || focus.status == 0)) {
            // Remembers the zone so that the wait above applies if goToMap changes the zone.
            targetZone = TileMap.zoneId;
            goToMap(TileMap.mapId, targetZone, leader.x, leader.y);
        }
        // Looting and attacking run on every tick, including ticks spent walking to the leader.
        lootItems(-1);
        runAttack(-1, encodeFlags(true, Actor.huntElite, Actor.huntBoss));
    }

    private static Actor leader() {
        Object[] members = snapshot(GameScene.partyMembers);
        for (int i = 0; i < members.length; i++) {
            Actor a = ((PartyMember) members[i]).actor;
            // With no leaderName set, the first listed member leads only if its actor is on this
            // map; otherwise no member matches and null is returned.
            if (a != null && (Settings.leaderName == null ? i == 0 : a.name.equals(Settings.leaderName))) {
                return a;
            }
        }
        return null;
    }

    public String toString() {
        // The display name is AutoControl's entry 1.
        return AutoControl.nameOf(1);
    }
}
