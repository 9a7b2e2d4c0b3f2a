/*
 * Drives an automated character through shared helpers that subclasses call from their own onTick.
 * The helpers pick mob and player targets, choose skills, walk to landing spots, cast through
 * Service, loot ground items, revive and switch map zones. runAttack is a one-pass attack path
 * used with waypoints, while runCombatStep tracks stateName, currentTarget and landing coordinates
 * for the getters and drives the zone-request state machine in requestZone and updateZoneRequest.
 * Much of the state is static (pendingMobs, trackedPlayers, selectedMobs, selectedPlayers,
 * defaultSkill and the skill slots), so it is shared by every behavior instance, and reset must
 * run before combat so the skill slots are filled. Incoming packets are stored by setPacketType
 * and setPacketData and then read by handlePacket.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class BotBehavior {

    /**
     * Each concrete behavior supplies its own per-tick logic here; the helpers below are what it
     * calls.
     */
    protected abstract void onTick();

    /**
     * Only status codes 134 through 137 are copied into lastStatus; any other value, including the
     * -1 that reset stores, leaves the previous lastStatus (initially 134) unchanged.
     */
    public final void saveStatus() {
        if (statusCode == 134 || statusCode == 135 || statusCode == 136 || statusCode == 137) {
            lastStatus = statusCode;
        }
    }

    /**
     * Uses item 257 at most once per call, and only when three gates pass: the map is a town map
     * or one of the seven listed maps, statusCode lies in 134..138 or 162..165, and the character
     * has a positive pkPoint after the scene refresh.
     */
    public final void useReturnItem() {
        short mapId = TileMap.mapId;
        if (!TileMap.isTownMap(mapId)) {
            boolean listedMap = mapId == 10 || mapId == 17 || mapId == 22 || mapId == 32 || mapId == 38 || mapId == 43 || mapId == 48;
            if (!listedMap) {
                return;
            }
        }
        // The two range checks combine so that a statusCode of 140, for example, fails both ranges
        // and returns, while 136 or 163 continue.
        if (statusCode < 134 || statusCode > 138) {
            if (statusCode < 162 || statusCode > 165) {
                return;
            }
        }
        // pkPoint is read only after the scene refresh and a 200 ms pause.
        GameScene.getInstance().refresh();
        Delay.pause(200L);
        if (Actor.getMine().pkPoint <= 0) {
            return;
        }
        Item item;
        // Both the lookup result and the template id are checked before the item's index is sent
        // to useItem.
        if ((item = Actor.findItem(257)) != null && item.template.id == 257) {
            System.out.println("D\u00f9ng ho\u00e0n l\u01b0\u01a1ng ch\u1ec9 th\u1ea3o");
            Service.getInstance().useItem(item.index);
            Delay.pause(100L);
        }
    }

    /**
     * Adds a mob to the shared pendingMobs list that isDangerNear and the marked-mob hunt in
     * runAttack read. Non-boss mobs are skipped when status is 0, level is 3, or maxHp equals the
     * template's baseHp. A level-0 non-boss is classified from its hp multiple: with baseHp 50,
     * maxHp 500 becomes level 1 and maxHp 5000 (or template 89) becomes level 2; any other
     * multiple is skipped. Bosses are added whatever their level, and a mob already in the list is
     * not added twice.
     */
    public static void markForAttention(Mob mob) {
        if (!mob.isBoss && (mob.status == 0 || mob.level == 3 || mob.maxHp == mob.getTemplate().baseHp)) {
            return;
        }
        if (!mob.isBoss && mob.level == 0) {
            if (mob.maxHp == 10 * mob.getTemplate().baseHp) {
                mob.level = 1;
            } else if (mob.maxHp == 100 * mob.getTemplate().baseHp || mob.templateId == 89) {
                mob.level = 2;
            } else {
                return;
            }
        }
        if (!pendingMobs.contains(mob)) {
            pendingMobs.addElement(mob);
        }
    }

    public static void unmarkAttention(Mob mob) {
        pendingMobs.removeElement(mob);
    }

    /**
     * Empties the list shared with isDangerNear, runAttack and reviveOrReturn.
     */
    public static void clearAttention() {
        pendingMobs.removeAllElements();
    }

    /**
     * Toggles a player in trackedPlayers. A player is added while it has pkType 3 or names this
     * character as rival, and removed once neither holds. The own character is never tracked.
     */
    public static void trackPlayer(Actor player) {
        // Identity comparison, so the own character is skipped even when its fields would qualify.
        if (player == Actor.getMine()) {
            return;
        }
        if (trackedPlayers.contains(player)) {
            if (player.pkType == 3 || player.rivalId == Actor.getMine().charId) {
                return;
            }
            trackedPlayers.removeElement(player);
        } else {
            if (player.pkType != 3 && player.rivalId != Actor.getMine().charId) {
                return;
            }
            trackedPlayers.addElement(player);
            // The alarm only fires when a player is newly added, AutoControl.alarmOn is set, and
            // the player is within 300 units on both axes.
            if (AutoControl.alarmOn && MathUtil.abs(Actor.getMine().x - player.x) <= 300 && MathUtil.abs(Actor.getMine().y - player.y) <= 300) {
                AutoControl.alarm();
            }
        }
    }

    public static void clearTrackedPlayers() {
        trackedPlayers.removeAllElements();
    }

    /**
     * Captures the character's current skill as defaultSkill and hotkeys 1 to 4 as extra slots,
     * copies range and play time, and clears waypoint, zone and status state before calling
     * onStart. The skill fields are static, so resetting any behavior changes them for every
     * instance.
     */
    public void reset() {
        followMode = Actor.getMine().canRecover;
        defaultSkill = Actor.getMine().currentSkill;
        // findSkill returns null for a slot holding the same template as defaultSkill, so
        // pickSkill never offers the default skill twice.
        skillSlot1 = findSkill(1, defaultSkill);
        skillSlot2 = findSkill(2, defaultSkill);
        skillSlot3 = findSkill(3, defaultSkill);
        skillSlot4 = findSkill(4, defaultSkill);
        rangeLimit = Actor.getMine().attackRange;
        gameTime = Actor.getMine().playTime;
        lastUpdateTime = System.currentTimeMillis();
        inParty = false;
        // A waypoint index of -1 makes the first runAttack call go straight into attackLoop, which
        // sets the index back to 0.
        Settings.waypointIndex = -1;
        Settings.zoneListIndex = 0;
        targetZone = -1;
        // -1 lies outside every status range that useReturnItem, saveStatus and chooseTarget test.
        statusCode = -1;
        disabled = false;
        linkedBehavior = null;
        // onStart runs last so an overriding subclass sees the fields already set.
        onStart();
    }

    // A hotkey slot is ignored when it holds the same skill as the default one.
    private static Skill findSkill(int hotkey, Skill current) {
        // Returns null when no hotkey array exists or the slot number is outside it; with a hotkey
        // array of length 4, hotkey 4 gives null.
        if (GameScene.hotkeys == null
                || hotkey < 0
                || hotkey >= GameScene.hotkeys.length) {
            return null;
        }
        Skill slot;
        if ((slot = GameScene.hotkeys[hotkey]) == null
                || slot.template == null) {
            return null;
        }
        if (current != null
                && current.template != null
                && slot.template.id == current.template.id) {
            return null;
        }
        return slot;
    }

    /**
     * With quickCast on, returns the first of slots 1 to 4 that has a template and is not active,
     * and falls back to defaultSkill when all four are missing or active. With quickCast off it
     * always returns defaultSkill, which is null until reset has run.
     */
    private static Skill pickSkill() {
        if (Actor.quickCast) {
            if (skillSlot1 != null && skillSlot1.template != null && !skillSlot1.isActive()) {
                return skillSlot1;
            }
            if (skillSlot2 != null && skillSlot2.template != null && !skillSlot2.isActive()) {
                return skillSlot2;
            }
            if (skillSlot3 != null && skillSlot3.template != null && !skillSlot3.isActive()) {
                return skillSlot3;
            }
            if (skillSlot4 != null && skillSlot4.template != null && !skillSlot4.isActive()) {
                return skillSlot4;
            }
        }
        return defaultSkill;
    }

    /**
     * Clears the shared busy flag and records the start time; reset calls it as its final step.
     */
    protected void onStart() {
        isBusy = false;
        Settings.startTime = System.currentTimeMillis();
    }

    /**
     * handlePacket switches on whatever type was stored last, so the type and the data must both
     * be set before it runs.
     */
    public final void setPacketType(byte type) {
        packetType = type;
    }

    public final void setPacketData(byte data[]) {
        // Each call wraps a fresh stream, so reading always starts at the first byte of the new
        // data.
        packetBytes = new ByteArrayInputStream(data);
        packetReader = new DataInputStream(packetBytes);
    }

    /**
     * Reads packetReader according to packetType: type 15 pulls one value out of a fixed layout
     * when trackInfo is on, and type 16 updates an item's index while an ItemTask is the current
     * behavior. Any other type is ignored.
     */
    protected final void handlePacket() {
        try {
            switch (packetType) {
                case 15:
                    if (Settings.trackInfo) {
                        // These reads only advance the stream; their widths must match the packet
                        // layout, which puts 1+4+4+2+2+1 = 14 bytes before the byte stored in
                        // infoValue.
                        packetReader.readByte();
                        packetReader.readInt();
                        packetReader.readInt();
                        packetReader.readShort();
                        packetReader.readShort();
                        packetReader.readUnsignedByte();
                        Settings.infoValue = packetReader.readUnsignedByte();
                        packetReader.readShort();
                    }
                    break;

                case 16:
                    if (Settings.currentBehavior instanceof ItemTask) {
                        Item item;
                        // The first byte picks the bag slot; the second byte is read and stored as
                        // the item's new index only when that slot holds an item, after which
                        // ItemTask.refresh runs.
                        if ((item = Actor.getMine().bag[packetReader.readUnsignedByte()]) != null) {
                            ItemTask.item = item;
                            item.index = packetReader.readUnsignedByte();
                            ItemTask.refresh();
                        }
                    }
                    break;
            }
        } catch (IOException ioexception) {
            // A short packet ends in an IOException such as end of stream, which is printed, and
            // the rest of the packet is dropped.
            ioexception.printStackTrace();
        }
    }

    /**
     * True when hp is zero or below or status is 14 or 5; callers use it to skip such actors as
     * targets and to hold off zone and movement work.
     */
    protected static boolean isIdle(Actor actor) {
        return actor.hp <= 0 || actor.status == 14 || actor.status == 5;
    }

    protected static boolean isIdleNow() {
        return isIdle(Actor.getMine());
    }

    /**
     * Works toward map mapId. zone = -1 picks a zone, zone >= 0 goes to that zone, and a value
     * below -1 leaves the zone alone. Positive pointX and pointY give a point to move to once in the
     * target zone.
     */
    protected final void goToMap(int mapId, int zone, int pointX, int pointY) {
        // When the current map is in 139..148 and mapId is outside that range, only waitIdle runs.
        if (mapId >= 139 && mapId <= 148 || TileMap.mapId < 139 || TileMap.mapId > 148) {
            // Travel and the zone waits below apply only while the character is on a different map
            // than mapId.
            if (TileMap.mapId != mapId) {
                if (!TileMap.canTravel(mapId)) {
                    if (TileMap.isTravelPending(mapId)) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Returns until travel to map mapId becomes possible, so the positioning below
                    // runs on a later call.
                    return;
                }
                // Both branches pause 100 ms before the zone handling that follows.
                if (zone < -1 || TileMap.zoneId == zone) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Zone switching and positioning run only while the own character is not idle by
            // isIdle.
            if (!isIdle(Actor.getMine())) {
                if (zone == -1) {
                    // Each call with zone -1 and a zone list restarts at the list's first zone;
                    // cycleZone is what moves further through the list.
                    if (Settings.useZoneList) {
                        int zones[] = Settings.zoneList;
                        Settings.zoneListIndex = 0;
                        // Settings.zoneList must hold at least one entry here, since element 0 is
                        // read without a length check.
                        targetZone = zones[0];
                        switchZone(targetZone);
                    } else {
                        // nextZone wraps -1 to the last zone, so with quietZone off the hop lands
                        // on zone 0; with 10 zones under ZoneSweepBehavior, (9/5+1)*5 % 10 is also
                        // 0.
                        nextZone(zone);
                    }
                } else if (zone >= 0) {
                    switchZone(zone);
                }
                // Positioning needs the zone reached, both coordinates positive, and both x and y
                // of the character different from the point; matching either coordinate skips the
                // move.
                if (TileMap.zoneId == targetZone && pointX > 0 && pointY > 0 && Actor.getMine().x != pointX && Actor.getMine().y != pointY) {
                    // Patrol and escort behaviors walk to the point itself; the others walk to the
                    // mob nearest the point, and moveTo ignores a null result.
                    if (this instanceof PatrolBehavior || this instanceof EscortBehavior) {
                        Actor.goTo(pointX, pointY);
                    } else {
                        moveTo(findMobAt(pointX, pointY));
                    }
                }
            }
            return;
        } else {
            waitIdle();
            return;
        }
    }

    /**
     * Acts only while the own character is not idle. Holding item 37 or 35, it walks straight down
     * to the map's bottom edge; otherwise it steps 400 units away from a nearby npc 13 and
     * requests the zone list. It then waits up to 5 ms while hp stays above zero.
     */
    protected static void waitIdle() {
        Actor me = Actor.getMine();
        if (!isIdle(me)) {
            if (Actor.hasItem(37) || Actor.hasItem(35)) {
                Actor.goTo(me.x, TileMap.height);
            } else {
                Actor npc;
                if ((npc = GameScene.findNpc(13)) != null && Math.abs(npc.x - me.x) <= 400 && Math.abs(npc.y - me.y) <= 400) {
                    // The step always keeps the npc on the map side: an npc at x 300 sends the
                    // character to 700, one at x 900 to 500.
                    Actor.goTo(npc.x <= 400 ? npc.x + 400 : npc.x - 400, npc.y);
                }
                Service.getInstance().requestZones();
            }
            long start = System.currentTimeMillis();
            // Each pass sleeps 1 ms, so the loop ends after about 5 ms or as soon as hp reaches
            // zero.
            for (; me.hp > 0 && System.currentTimeMillis() - start < 5L; sleep(1L)) {
            }
        }
    }

    /**
     * With checkParty and autoRevive on, a living party member of class id 6 other than this
     * character starts a 200 ms wait, during which each call returns without acting. Once the wait
     * elapses, the next call clears the flag and falls straight through to reviving without
     * checking the party again. Reviving clears pendingMobs and isBusy, then revives in place when
     * reviveInPlace is set and reviveItems is positive, or returns home otherwise.
     */
    protected static void reviveOrReturn(boolean checkParty) {
        Actor me = Actor.getMine();
        if (checkParty) {
            if (waitingForRevive) {
                // Calls made within 200 ms of the wait starting return at once; after that the
                // wait ends on this same call.
                if (System.currentTimeMillis() - reviveWaitStart < 200L) {
                    return;
                }
                waitingForRevive = false;
            } else if (Actor.autoRevive && GameScene.partyMembers.size() > 0) {
                for (int i = 0; i < GameScene.partyMembers.size(); i++) {
                    PartyMember member;
                    if ((member = (PartyMember) GameScene.partyMembers.elementAt(i)).charId != me.charId
                            && member.actor != null
                            && member.actor.hp > 0
                            && member.actor.classInfo.id == 6) {
                        GameScene.showInfo("Ch\u1edd h\u1ed3i sinh!");
                        reviveWaitStart = System.currentTimeMillis();
                        waitingForRevive = true;
                        return;
                    }
                }
            }
        }
        sleep(50L);
        pendingMobs.removeAllElements();
        isBusy = false;
        // AutoControl.busy stays true only around the revive or return request and is cleared
        // again before the final pause.
        AutoControl.busy = true;
        if (Settings.reviveInPlace && Actor.getMine().reviveItems > 0) {
            Service.getInstance().reviveHere();
        } else {
            // Tile map updates are paused around the return request and resumed right after, the
            // same bracket switchZone and nextZone use for changeZone.
            TileMap.pauseUpdates();
            Service.getInstance().returnHome();
            TileMap.resumeUpdates();
        }
        AutoControl.busy = false;
        sleep(50L);
    }

    /**
     * Does nothing when already in the given zone. Next to an npc 13 that is not in status 15, it walks
     * within 22 units and uses index -1. Otherwise it works only on the listed maps, using item 37
     * or, failing that, 35.
     */
    protected static void switchZone(int zone) {
        if (TileMap.zoneId == zone) {
            return;
        }
        Actor npc = GameScene.findNpc(13);
        int itemIndex = -1;
        // An npc 13 in status 15 counts as absent, so the item path below is taken instead.
        if (npc != null && npc.status != 15) {
            if (Math.abs(npc.x - Actor.getMine().x) > 22
                    || Math.abs(npc.y - Actor.getMine().y) > 22) {
                Actor.goTo(npc.x, npc.y);
                // The zone request is still sent right after this step, whether or not the walk
                // has reached the npc.
                sleep(1L);
            }
        } else {
            if (TileMap.mapId != 99
                    && TileMap.mapId != 103
                    && TileMap.mapId != 134
                    && TileMap.mapId != 135
                    && TileMap.mapId != 136
                    && TileMap.mapId != 137) {
                return;
            }
            // The chain leaves itemIndex at item 37's index when that item is held, otherwise at item
            // 35's index; it returns when neither is held.
            if ((itemIndex = Actor.itemIndex(37)) < 0 && (itemIndex = Actor.itemIndex(35)) < 0) {
                return;
            }
        }
        // lastZoneChangeTime is shared with nextZone, so a request from either method blocks the
        // other for 1 ms.
        if (System.currentTimeMillis() - lastZoneChangeTime < 1L) {
            return;
        } else {
            TileMap.pauseUpdates();
            Service.getInstance().changeZone(zone, itemIndex);
            TileMap.resumeUpdates();
            // The timestamp is taken after the request, so the throttle counts from when it was
            // sent.
            lastZoneChangeTime = System.currentTimeMillis();
            sleep(1L);
            return;
        }
    }

    /**
     * Picks a new zone from the scene's zone population and sends changeZone after the same npc
     * and item checks as switchZone. In a party with a named leader, any other member returns
     * without hopping. Where no npc and no zone item are available, it records the current zone as
     * targetZone and stamps lastZoneChangeTime instead of returning quietly.
     */
    protected final void nextZone(int fromZone) {
        if (inParty && Settings.leaderName != null && !Actor.getMine().name.equals(Settings.leaderName)) {
            return;
        }
        GameScene scene = GameScene.getInstance();
        Actor npc = GameScene.findNpc(13);
        int itemIndex = -1;
        if (npc != null && npc.status != 15) {
            if (Math.abs(npc.x - Actor.getMine().x) > 22
                    || Math.abs(npc.y - Actor.getMine().y) > 22) {
                Actor.goTo(npc.x, npc.y);
                sleep(1L);
            }
        } else {
            if (TileMap.mapId != 99
                    && TileMap.mapId != 103
                    && TileMap.mapId != 134
                    && TileMap.mapId != 135
                    && TileMap.mapId != 136
                    && TileMap.mapId != 137) {
                targetZone = TileMap.zoneId;
                lastZoneChangeTime = System.currentTimeMillis();
                return;
            }
            if ((itemIndex = Actor.itemIndex(37)) < 0 && (itemIndex = Actor.itemIndex(35)) < 0) {
                targetZone = TileMap.zoneId;
                lastZoneChangeTime = System.currentTimeMillis();
                return;
            }
        }
        if (System.currentTimeMillis() - lastZoneChangeTime < 1L) {
            return;
        }
        AutoControl.suspend();
        // The zone list is requested with AutoControl suspended, and zonePopulation is read after
        // it resumes.
        Service.getInstance().requestZones();
        AutoControl.resume();
        int newZone = -1;
        // Wraps fromZone into range: below 0 becomes the last zone, and past the end becomes 0.
        if (fromZone < 0) {
            // zonePopulation needs at least one entry for the wrap and the modulo steps below.
            fromZone = scene.zonePopulation.length - 1;
        } else if (fromZone >= scene.zonePopulation.length) {
            fromZone = 0;
        }
        if (this instanceof ZoneSweepBehavior) {
            // Sweep behaviors jump to the first zone of the next block of five: with 20 zones,
            // zone 7 gives (1+1)*5 = 10 and zone 17 gives 20 % 20 = 0.
            newZone = (fromZone / 5 + 1) * 5 % scene.zonePopulation.length;
        } else if (!Actor.quietZone) {
            // Plain hopping takes the next zone and wraps, so zone 19 of 20 goes to 0.
            newZone = (fromZone + 1) % scene.zonePopulation.length;
        } else {
            // Pick the least populated of the other zones.
            int fewest = -1;
            // Visits every zone except fromZone exactly once, starting just after fromZone. Ties keep
            // the zone visited first. Example: populations [4,9,1,1] with fromZone = 0 pick zone 2.
            for (int zone = (fromZone + 1) % scene.zonePopulation.length; zone != fromZone; zone = (zone + 1) % scene.zonePopulation.length) {
                if (fewest == -1 || scene.zonePopulation[zone] < fewest) {
                    newZone = zone;
                    fewest = scene.zonePopulation[zone];
                }
            }
        }
        TileMap.pauseUpdates();
        Service.getInstance().changeZone(newZone, itemIndex);
        // targetZone is set as soon as the request is sent, before the server confirms the move.
        targetZone = newZone;
        TileMap.resumeUpdates();
        // Only the first party member posts the new zone number to chat.
        if (isPartyLeader()) {
            Service.getInstance().chat((new StringBuffer()).append("khu ").append(newZone).toString());
        }
        lastZoneChangeTime = System.currentTimeMillis();
        sleep(1L);
        return;
    }

    /**
     * Template 202 in status 8 is never a target. With templateId >= 0 only that template is
     * allowed; with templateId < 0 any template is.
     */
    private static boolean canTarget(Mob mob, int templateId) {
        if (mob.templateId == 202 && mob.status == 8) {
            return false;
        }
        if (templateId >= 0 && mob.templateId != templateId) {
            return false;
        } else {
            return true;
        }
    }

    // Bit n of the mask allows mobs of level n; a negative mask allows all.
    private static boolean isLevelAllowed(int level, int mask) {
        // A negative mask, as encodeFlags returns for a disabled behavior, allows every level.
        if (mask < 0) {
            return true;
        }
        if (level == 0 && (mask & 1) > 0) {
            return true;
        }
        if (level == 1 && (mask & 2) > 0) {
            return true;
        }
        if (level == 2 && (mask & 4) > 0) {
            return true;
        }
        // Mask 6 allows levels 1 and 2 but not 0 or 3; a level above 3 is never allowed by a
        // non-negative mask.
        return level == 3 && (mask & 8) > 0;
    }

    /**
     * Builds the level mask for isLevelAllowed and isDangerNear: bit 0 normal, bit 1 elite, bit 2
     * boss. Elite plus boss gives 6. A disabled behavior returns -1, which allows every level.
     */
    public final int encodeFlags(boolean normal, boolean elite, boolean boss) {
        if (disabled) {
            return -1;
        }
        int mask = 0;
        // Normal alone gives 1 and all three give 7; bit 3, which isLevelAllowed uses for level 3,
        // is never set here.
        if (normal) {
            mask = 1;
        }
        if (elite) {
            mask |= 2;
        }
        if (boss) {
            mask |= 4;
        }
        return mask;
    }

    /**
     * An actor in status 14, 5 or 15 is never hostile. Otherwise hostility holds when either side
     * has pkType 3, both have pkType 1, the pkTypes are 4 and 5 in either order, or either side
     * names the other through rivalId or enemyId. The inline copies of this test in runAttack and
     * runCombatStep leave out the 4 and 5 pairing, so a change here does not reach them.
     */
    protected static boolean isHostile(Actor me, Actor other) {
        if (other.status == 14 || other.status == 5 || other.status == 15) {
            return false;
        }
        if (other.pkType == 3 || me.pkType == 3) {
            return true;
        }
        if (other.pkType == 1 && me.pkType == 1) {
            return true;
        }
        if (other.pkType == 5 && me.pkType == 4) {
            return true;
        }
        if (other.pkType == 4 && me.pkType == 5) {
            return true;
        }
        // A negative rivalId or enemyId means none is set and never matches.
        if (me.rivalId >= 0 && me.rivalId == other.charId) {
            return true;
        }
        if (me.enemyId >= 0 && me.enemyId == other.charId) {
            return true;
        }
        return other.rivalId >= 0 && other.rivalId == me.charId;
    }

    /**
     * Walks toward a mob, substituting fixed standing spots for certain spawn points on maps 35
     * and 37. On a successful walk, the previous last position shifts into prevX and prevY, the
     * position read right after walkTo becomes the new last position, and the mob becomes
     * mobFocus; a failed walk clears mobFocus.
     */
    protected final void moveTo(Mob mob) {
        if (mob == null) {
            return;
        }
        int destX = mob.x;
        int destY = mob.y;
        Actor me = Actor.getMine();
        // Map-specific substitute positions for certain spawn points.
        if (TileMap.mapId == 35) {
            if (mob.x == 1428 && mob.y == 528) {
                destX = 1452;
                destY = 552;
            } else if (mob.x == 1284 && mob.y == 528) {
                destX = 1308;
                destY = 552;
            } else if (mob.x == 1836 && mob.y == 648) {
                destX = 1812;
                destY = 672;
            }
        } else if (TileMap.mapId == 37) {
            if ((mob.x == 876 || mob.x == 900)
                    && mob.y == 408) {
                destX = 900;
                destY = 432;
            } else if ((mob.x == 828 || mob.x == 852)
                    && mob.y == 360) {
                destX = 852;
                destY = 384;
            } else if ((mob.x == 924 || mob.x == 876)
                    && mob.y == 624) {
                destX = 924;
                destY = 648;
            } else if ((mob.x == 732 && mob.y == 600)
                    || (mob.x == 756 && mob.y == 576)) {
                destX = 756;
                destY = 600;
            }
        }
        if (Actor.walkTo(destX, destY)) {
            // prevX and prevY are what runAttack walks back to after a dodge that finds no new
            // target.
            prevX = lastX;
            prevY = lastY;
            lastX = me.x;
            lastY = me.y;
            me.mobFocus = mob;
            sleep(1L);
        } else {
            me.mobFocus = null;
        }
    }

    /**
     * Walks to the target's x at the ground height TileMap.groundY gives for that spot, then
     * focuses the player.
     */
    protected static void moveToPlayer(Actor target) {
        if (target == null) {
            return;
        }
        Actor me = Actor.getMine();
        Actor.goTo(target.x, TileMap.groundY(target.x, target.y));
        me.charFocus = target;
        sleep(1L);
    }

    /**
     * Builds one EffectTarget per entry in copies of selectedMobs and selectedPlayers, all sharing
     * the sheet for effect.sheetId. With more than one target, it draws links from the first
     * target to the following ones, then hands the target array to the own character. Any
     * exception along the way is printed and swallowed.
     */
    public static void showEffect(Effect effect) {
        try {
            // sheetId is one-based: 1 reads sheets[0], and 0 or any value above the array length
            // is rejected.
            if (effect == null || GameScene.sheets == null || effect.sheetId <= 0 || effect.sheetId > GameScene.sheets.length) {
                return;
            }
            Sheet sheet;
            if ((sheet = GameScene.sheets[effect.sheetId - 1]) == null || sheet.frames == null || sheet.frames.length == 0) {
                return;
            }
            // Copies are taken so the loops below see stable arrays even if the shared lists
            // change meanwhile.
            Object[] mobs = snapshot(selectedMobs);
            Object[] actors = snapshot(selectedPlayers);
            if (mobs.length == 0 && actors.length == 0) {
                return;
            }
            EffectTarget targets[] = new EffectTarget[mobs.length + actors.length];
            int count = 0;
            for (int j = 0; j < mobs.length; j++) {
                if (mobs[j] instanceof Mob) {
                    EffectTarget target = new EffectTarget();
                    target.sheet = sheet;
                    target.mob = (Mob) mobs[j];
                    targets[count++] = target;
                }
            }
            for (int k = 0; k < actors.length; k++) {
                if (actors[k] instanceof Actor) {
                    EffectTarget target = new EffectTarget();
                    target.sheet = sheet;
                    target.actor = (Actor) actors[k];
                    targets[count++] = target;
                }
            }
            if (count == 0) {
                return;
            }
            // The array is trimmed when some list entries were neither a Mob nor an Actor.
            if (count != targets.length) {
                EffectTarget trimmed[] = new EffectTarget[count];
                System.arraycopy(targets, 0, trimmed, 0, count);
                targets = trimmed;
            }
            if (targets.length > 1) {
                // Mobs are placed by drawX and drawY, players by x and y.
                Point point = targets[0].mob != null ? new Point(targets[0].mob.drawX, targets[0].mob.drawY) : new Point(targets[0].actor.x, targets[0].actor.y);
                Vector points = new Vector();
                // At most six link points are drawn: with ten targets, indexes 1 to 6 are linked
                // and the rest are not.
                for (int l = 1; l < targets.length && l <= 6; l++) {
                    if (targets[l].mob != null) {
                        points.addElement(new Point(targets[l].mob.drawX, targets[l].mob.drawY));
                    } else if (targets[l].actor != null) {
                        points.addElement(new Point(targets[l].actor.x, targets[l].actor.y));
                    }
                }
                Actor me;
                if ((me = Actor.getMine()) != null) {
                    EffectPainter.drawLinks(points, point, me.getEffectLayer());
                }
            }
            Actor owner;
            if ((owner = Actor.getMine()) != null) {
                owner.setEffectTargets(targets);
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("auto effect paint error: ").append(exception).toString());
        }
    }

    /**
     * The first entry of the party list counts as leader; outside a party, or with an empty list,
     * the result is false.
     */
    private boolean isPartyLeader() {
        if (inParty && GameScene.partyMembers.size() > 0) {
            PartyMember first = (PartyMember) GameScene.partyMembers.firstElement();
            return first.charId == Actor.getMine().charId;
        } else {
            return false;
        }
    }

    /**
     * The complement of isPartyLeader while in a non-empty party; false when not in a party at
     * all.
     */
    protected final boolean isFollowing() {
        if (inParty && GameScene.partyMembers.size() > 0) {
            PartyMember first = (PartyMember) GameScene.partyMembers.firstElement();
            return first.charId != Actor.getMine().charId;
        } else {
            return false;
        }
    }

    /**
     * With a zone list, steps the list index and wraps, so index 2 of a three-zone list goes to 0,
     * then switches zone and lets the leader post it. Without a list it hops from the current zone
     * through nextZone.
     */
    private void cycleZone() {
        if (Settings.useZoneList) {
            Settings.zoneListIndex = (Settings.zoneListIndex + 1) % Settings.zoneList.length;
            targetZone = Settings.zoneList[Settings.zoneListIndex];
            switchZone(targetZone);
            if (isPartyLeader()) {
                Service.getInstance().chat((new StringBuffer()).append("khu ").append(targetZone).toString());
            }
        } else {
            nextZone(TileMap.zoneId);
        }
    }

    // True when a marked mob that the level mask does not allow is close to the point.
    private boolean isDangerNear(int mask, int x, int y) {
        // Any mask of 4 or more turns the check off. A negative mask from a disabled behavior
        // still runs it, but since -1 has every bit set, only level-3 mobs are then avoided.
        if (mask >= 4) {
            return false;
        }
        for (int l = 0; l < pendingMobs.size(); l++) {
            Mob mob;
            // Marked mobs that are level 0, dead or in status 0 are pruned while scanning; l is
            // stepped back so the element that slid into the freed index is not skipped.
            if ((mob = (Mob) pendingMobs.elementAt(l)).level == 0 || mob.hp <= 0 || mob.status == 0) {
                pendingMobs.removeElement(mob);
                l--;
                continue;
            }
            boolean avoid = false;
            // Level-3 marked mobs are avoided by every behavior except zone sweeps and patrols.
            if (mob.level == 3) {
                if (!(this instanceof ZoneSweepBehavior) && !(this instanceof PatrolBehavior)) {
                    avoid = true;
                }
            } else if (mob.isBoss && (mask & 6) != 6) {
                avoid = true;
            } else if (mob.level == 1 && (mask & 2) == 0) {
                avoid = true;
            } else if (mob.level == 2 && (mask & 4) == 0) {
                avoid = true;
            }
            // The danger box reaches 200 units sideways and 100 up or down from the point.
            if (avoid
                    && MathUtil.abs(x - mob.x) <= 200
                    && MathUtil.abs(y - mob.y) <= 100) {
                return true;
            }
        }

        return false;
    }

    /**
     * Off unless avoidPlayers is set, and always off for zone sweeps. A tracked player that is not
     * idle and is within 300 units on both axes counts as near.
     */
    private boolean isPlayerNear(int x, int y) {
        if (!Actor.avoidPlayers || this instanceof ZoneSweepBehavior) {
            return false;
        }
        for (int k = 0; k < trackedPlayers.size(); k++) {
            Actor player;
            if (!isIdle(player = (Actor) trackedPlayers.elementAt(k)) && MathUtil.abs(x - player.x) <= 300 && MathUtil.abs(y - player.y) <= 300) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the closest mob with status other than 0 or 1 inside a box around the point,
     * measuring by drawX and drawY and taking the larger of the two axis distances. The box
     * reaches the character's range width plus 10 to each side; with range width 100 and x 500 it
     * spans 390 to 610. On equal distance the earlier mob in GameScene.mobs is kept.
     */
    protected static Mob findMobAt(int x, int y) {
        Mob found = null;
        Actor me = Actor.getMine();
        int left = x - me.getRangeWidth() - 10;
        int right = x + me.getRangeWidth() + 10;
        // Class ids 0, 1, 3 and 5 get 40 extra units above the point.
        int top = y - me.getRangeHeight() - (me.classInfo.id != 0 && me.classInfo.id != 1 && me.classInfo.id != 3 && me.classInfo.id != 5 ? 0 : 40);
        int bottom = y + me.getRangeHeight();
        // Example: range height 60 gives a bottom edge of y + 30, and range height 20 gives y +
        // 20.
        if (bottom > y + 30) {
            bottom = y + 30;
        }
        int bestDist = -1;
        for (int k = 0; k < GameScene.mobs.size(); k++) {
            Mob mob = (Mob) GameScene.mobs.elementAt(k);
            int dx = Math.abs(x - mob.drawX);
            int dy = Math.abs(y - mob.drawY);
            int dist = dx > dy ? dx : dy;
            if (left <= mob.drawX
                    && mob.drawX <= right
                    && top <= mob.drawY
                    && mob.drawY <= bottom
                    && mob.status != 0
                    && mob.status != 1
                    && (bestDist == -1 || dist < bestDist)) {
                found = mob;
                bestDist = dist;
            }
        }

        return found;
    }

    protected final void attackLoop(int mask, boolean canHop) {
        // An index left outside the waypoint list restarts at 0; both callers only enter with a
        // non-empty list, since element 0 is read unchecked.
        if (Settings.waypointIndex < 0 || Settings.waypointIndex >= Settings.waypointX.size()) {
            Settings.waypointIndex = 0;
        }
        // The loop cycles waypoints until one has a mob with no danger or tracked player near it,
        // or it wraps to the first waypoint (hopping zones there when allowed); the next tick goes on.
        do {
            int x = ((Integer) Settings.waypointX.elementAt(Settings.waypointIndex)).intValue();
            int y = ((Integer) Settings.waypointY.elementAt(Settings.waypointIndex)).intValue();
            Mob mob = findMobAt(x, y);
            // Danger is checked at the waypoint and again at the mob's own draw position.
            if (!isDangerNear(mask, x, y) && !isPlayerNear(x, y) && mob != null && !isDangerNear(mask, mob.drawX, mob.drawY)) {
                // The position before walking is kept so a later dodge can return to it.
                prevX = Actor.getMine().x;
                prevY = Actor.getMine().y;
                Actor.goTo(x, y);
                Actor.getMine().mobFocus = mob;
                Service.getInstance().focusMob(mob.id);
                sleep(1L);
                return;
            }
            if (++Settings.waypointIndex == Settings.waypointX.size()) {
                Settings.waypointIndex = 0;
                if (Actor.autoZone && canHop) {
                    cycleZone();
                }
            }
        } while (Settings.waypointIndex != 0);
    }

    /**
     * With waypoints in use, runs attackLoop and returns the mob nearest the character. Otherwise
     * it scans every live mob that passes the template, level, leader-distance, danger and
     * tracked-player filters, moves to the chosen one and returns it. When nothing is found and
     * more than 1 ms has passed since the last action with no loot nearby, a disabled behavior
     * takes a new statusCode from the map while others may hop zones; null is returned either way.
     */
    protected Mob chooseTarget(Actor me, int templateId, int mask, Actor leader, boolean canHop) {
        if (Settings.useWaypoints && Settings.waypointX.size() > 0) {
            attackLoop(mask, canHop);
            return findMobAt(me.x, me.y);
        }
        int myY = me.y;
        int myX = me.x;
        int bestKey = -1;
        int bestX = -1;
        int bestScore = -1;
        Mob candidate = null;
        Vector mobs = GameScene.mobs;
        Mob chosen = null;
        for (int k = 0; k < mobs.size(); k++) {
            Mob mob;
            if ((mob = (Mob) mobs.elementAt(k)) != null && mob.hp > 0 && mob.status != 0 && mob.status != 1 && canTarget(mob, templateId)
                    && isLevelAllowed(mob.level, mask)
                    && (leader == null || leader.charId == Actor.getMine().charId || MathUtil.distance(mob.x, mob.y, leader.x, leader.y) <= 1000)
                    && !isDangerNear(mask, mob.drawX, mob.drawY) && !isPlayerNear(mob.drawX, mob.drawY)) {
                // Disabled behaviors use a different pick: with statusCode 157 to 159 the first
                // boss found wins at once; otherwise a mob replaces the candidate when it has a
                // lower level, a smaller y, or the same y and a smaller x.
                if (disabled) {
                    if (statusCode != 157 && statusCode != 158 && statusCode != 159) {
                        if (bestKey == -1 || mob.level < bestScore || mob.y < bestKey || mob.y == bestKey && mob.x < bestX) {
                            bestScore = mob.level;
                            bestKey = mob.y;
                            bestX = mob.x;
                            candidate = mob;
                        }
                    } else if (mob.isBoss) {
                        chosen = mob;
                        break;
                    }
                } else if (Settings.huntRadius == -1 || MathUtil.distance(Settings.huntX, Settings.huntY, mob.x, mob.y) <= Settings.huntRadius) {
                    // Prefer higher level mobs with more neighbours the skill can also hit.
                    int count = 0;
                    // The count includes the mob itself, since it passes every test against its
                    // own position, so it is at least 1.
                    for (int l = 0; l < mobs.size(); l++) {
                        Mob other;
                        if ((other = (Mob) mobs.elementAt(l)) != null && other.hp > 0 && other.status != 0 && other.status != 1
                                && canTarget(other, templateId) && isLevelAllowed(other.level, mask)
                                && MathUtil.abs(other.drawX - mob.drawX) <= 100
                                && MathUtil.abs(other.drawY - mob.drawY) <= 50) {
                            count++;
                        }
                    }
                    // defaultSkill must be set here, which reset ensures.
                    if (count > defaultSkill.maxTargets) {
                        count = defaultSkill.maxTargets;
                    }
                    // Level dominates because the count only fills the low four bits: level 2 with
                    // 3 neighbours scores 35, level 1 with 15 scores 31.
                    int score = mob.level << 4 | count & 0xf;
                    // Ties on score go to the mob nearest the leader when following, otherwise the
                    // one nearest the character.
                    int dist = leader != null && leader.charId != Actor.getMine().charId ? MathUtil.distance(leader.x, leader.y, mob.x, mob.y) : MathUtil.distance(myX, myY, mob.x, mob.y);
                    if (score > bestScore || score == bestScore && dist < bestKey) {
                        bestScore = score;
                        bestKey = dist;
                        candidate = mob;
                    }
                }
            }
        }
        if (chosen == null) {
            chosen = candidate;
        }
        if (chosen != null) {
            moveTo(chosen);
            return chosen;
        }
        if (System.currentTimeMillis() - lastActionTime > 1L && !hasLootNearby()) {
            if (disabled) {
                int status;
                if ((status = TileMap.statusForMap(TileMap.mapId)) >= 0) {
                    statusCode = status;
                }
                // Clearing the last position after taking a new status code leaves nothing
                // recorded for the next move.
                lastY = -1;
                lastX = -1;
                sleep(1L);
            } else if (canHop && Actor.autoZone) {
                cycleZone();
            }
        }
        return null;
    }

    /**
     * Returns the first actor in scene order, not the nearest, that is not idle, has no danger or
     * tracked player near it, is not a friend, appears in EnemyList, and is either in pkType 1,
     * names this character as rival, or meets this character's pkPoint below 15.
     */
    protected final Actor findPlayerTarget(Actor me, int mask) {
        for (int j = 0; j < GameScene.actors.size(); j++) {
            Actor other;
            if ((other = (Actor) GameScene.actors.elementAt(j)) != null
                    && !isIdle(other)
                    && !isDangerNear(mask, other.x, other.y)
                    && !isPlayerNear(other.x, other.y)
                    && !Settings.isFriend(other.name)
                    && EnemyList.contains(other.name)
                    && (other.pkType == 1
                    || other.rivalId == me.charId
                    || me.pkPoint < 15)) {
                return other;
            }
        }

        return null;
    }

    /**
     * Works like findMobAt but over hostile, non-friend, non-idle actors measured by x and y. For
     * class ids 0, 1, 3 and 5 the box grows 40 units both above and below, with no clamp on the
     * bottom edge. The result, including null, is written to origin.charFocus.
     */
    protected static Actor findNearestPlayer(Actor origin) {
        int y = origin.y;
        int x = origin.x;
        Actor nearest = null;
        Actor me = Actor.getMine();
        int left = x - me.getRangeWidth() - 10;
        int right = x + me.getRangeWidth() + 10;
        int top = y - me.getRangeHeight() - (me.classInfo.id != 0 && me.classInfo.id != 1 && me.classInfo.id != 3 && me.classInfo.id != 5 ? 0 : 40);
        int bottom = y + me.getRangeHeight() + (me.classInfo.id != 0 && me.classInfo.id != 1 && me.classInfo.id != 3 && me.classInfo.id != 5 ? 0 : 40);
        int bestDist = -1;
        for (int k = 0; k < GameScene.actors.size(); k++) {
            Actor other = (Actor) GameScene.actors.elementAt(k);
            int dx = Math.abs(x - other.x);
            int dy = Math.abs(y - other.y);
            int dist = dx > dy ? dx : dy;
            if (left <= other.x
                    && other.x <= right
                    && top <= other.y
                    && other.y <= bottom
                    && !isIdle(other)
                    && isHostile(me, other)
                    && !Settings.isFriend(other.name)
                    && (bestDist == -1 || dist < bestDist)) {
                nearest = other;
                bestDist = dist;
            }
        }

        origin.charFocus = nearest;
        return nearest;
    }

    /**
     * One pass of the direct attack path. It settles a player foe and a mob target, dodges danger,
     * may revive a fallen party member, may switch to a marked elite or boss mob, and then casts
     * the chosen skill as a self buff, at a group around the foe, or at a group around the mob. It
     * returns early while isRecovering holds.
     */
    protected final void runAttack(int templateId, int mask) {
        Actor me = Actor.getMine();
        if (isRecovering()) {
            return;
        }
        // The leader is the actor of the first party entry, which may be null when that member is
        // not in view.
        Actor leader = inParty && GameScene.partyMembers.size() > 0 ? ((PartyMember) GameScene.partyMembers.firstElement()).actor : null;
        // Zone hops are allowed outside a party or with no leader name; in a named party only the
        // leader may hop, and only when AutoControl reports it ready.
        boolean canHop = !inParty
                || Settings.leaderName == null
                || me.name.equals(Settings.leaderName) && AutoControl.isLeaderReady();
        Mob target = me.mobFocus;
        Actor foe = me.charFocus;
        // With attackPlayers on, a focus that is missing, a friend, or neither listed nor hostile
        // is replaced by findPlayerTarget and then by the nearest hostile player. With
        // attackPlayers off the existing focus is kept as is.
        if (Settings.attackPlayers && (foe == null || Settings.isFriend(foe.name) || !EnemyList.contains(foe.name) && !isHostile(me, foe)) && (foe = findPlayerTarget(me, mask)) == null) {
            foe = findNearestPlayer(me);
        }
        boolean listedEnemy = foe != null && EnemyList.contains(foe.name);
        // PK mode is set back to 0 only when this behavior switched it on, which autoTargetActive
        // records.
        if (foe == null && autoTargetActive) {
            Service.getInstance().setPkMode(0);
            autoTargetActive = false;
        }
        // At most once every 5 seconds, with pkPoint at 5 or more, item 257 is used; the timer
        // advances even when the item is absent.
        if (Settings.attackPlayers && me.pkPoint >= 5 && System.currentTimeMillis() - lastNotifyTime > 5000L) {
            Item item;
            if ((item = Actor.findItem(257)) != null && item.template.id == 257) {
                Service.getInstance().useItem(item.index);
            }
            lastNotifyTime = System.currentTimeMillis();
        }
        boolean dodged = false;
        // A waypoint index of -1 exists right after reset; this call only runs attackLoop, which
        // sets the index to 0 so later calls go on past here.
        if (Settings.useWaypoints && Settings.waypointX.size() > 0 && Settings.waypointIndex < 0) {
            attackLoop(mask, canHop);
            return;
        }
        // A dodge is triggered by danger at the character, a tracked player nearby, or danger at
        // the current target.
        if (isDangerNear(mask, me.x, me.y)
                || isPlayerNear(me.x, me.y)
                || target != null && isDangerNear(mask, target.drawX, target.drawY)) {
            sleep(500L);
            GameScene.showInfo("N\u00e9");
            dodged = true;
            // With hopping allowed the dodge ends in a zone change and nothing else runs this
            // call; otherwise the target is dropped and re-chosen below.
            if (Actor.autoZone && canHop) {
                cycleZone();
                return;
            }
            target = null;
        }
        // The target is also re-chosen when more than 5 seconds have passed since lastActionTime,
        // even if it is still valid.
        if (target == null
                || target.hp <= 0
                || target.status == 0
                || target.status == 1
                || !canTarget(target, templateId)
                || !isLevelAllowed(target.level, mask)
                || System.currentTimeMillis() - lastActionTime > 5000L) {
            target = chooseTarget(me, templateId, mask, leader, canHop);
        }
        // After a dodge with no new target, the character walks back to its previous position when
        // both coordinates are positive.
        if (target == null && dodged && prevX > 0 && prevY > 0) {
            Actor.goTo(prevX, prevY);
        }
        // For class id 6 with autoRevive, the first skill of template type 4 is looked up; if it
        // is not active, the first fallen party member other than this character is revived,
        // walking within 50 units first. The break after the inner loop ends the search after the
        // first type 4 skill whether or not it was used.
        if (Actor.autoRevive && GameScene.partyMembers.size() > 0 && me.classInfo.id == 6 && me.hp > 0) {
            for (int k = 0; k < me.skills.size(); k++) {
                Skill reviveSkill;
                if ((reviveSkill = (Skill) me.skills.elementAt(k)) != null && reviveSkill.template != null && reviveSkill.template.type == 4) {
                    if (!reviveSkill.isActive()) {
                        for (int l = 0; l < GameScene.partyMembers.size(); l++) {
                            PartyMember member;
                            if ((member = (PartyMember) GameScene.partyMembers.elementAt(l)).charId != me.charId && member.actor != null && member.actor.hp <= 0) {
                                Actor fallen = member.actor;
                                if (Math.abs(me.x - fallen.x) > 50 || Math.abs(me.y - fallen.y) > 50) {
                                    Actor.goTo(fallen.x, fallen.y);
                                }
                                sleep(500L);
                                Service.getInstance().revive(member.charId);
                                // lastUse and waiting are set by hand because the revive is sent
                                // directly rather than through a cast.
                                reviveSkill.lastUse = System.currentTimeMillis();
                                reviveSkill.waiting = true;
                                playSkillEffect(me, reviveSkill, 0);
                                sleep(1000L);
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Marked mobs are hunted when there is no target, or the target is level 0 and the mask
        // allows elites or bosses; the first marked mob matching an enabled tier wins.
        if (Actor.huntMarked && !disabled && (target == null || target.level == 0 && (mask & 6) != 0)) {
            boolean elite = (mask & 2) != 0;
            boolean boss = (mask & 4) != 0;
            for (int k = 0; k < pendingMobs.size(); k++) {
                Mob marked;
                if ((marked = (Mob) pendingMobs.elementAt(k)).hp > 0
                        && marked.status != 0
                        && marked.status != 1
                        && !isDangerNear(mask, marked.drawX, marked.drawY)
                        && !isPlayerNear(marked.drawX, marked.drawY)
                        && canTarget(marked, templateId)
                        && (elite && marked.level == 1 || boss && marked.level == 2)) {
                    target = marked;
                    moveTo(marked);
                    break;
                }
            }

        }
        Skill skill;
        if ((skill = pickSkill()) != null
                && skill.template != null) {
            // When the picked skill is active and an auto option is on, the first skill whose
            // cooldown is within 300 ms of ending and that canCastSkill approves replaces it.
            if (skill.isActive() && (Actor.autoBuff || Actor.autoGuard || Actor.autoHeal || Actor.autoSummon || this instanceof BuffBehavior)) {
                Object all[] = snapshot(me.skills);
                long now = System.currentTimeMillis();
                for (int k = 0; k < all.length; k++) {
                    Skill other;
                    if ((other = all[k] instanceof Skill ? (Skill) all[k] : null) != null && other.template != null
                            && now - other.lastUse >= other.coolDown - 300L
                            && canCastSkill(me, other, target, now)) {
                        skill = other;
                        sleep(100L);
                        break;
                    }
                }
            }
            // Type 2 skills are cast on the character itself; before the cooldown ends they are
            // only flagged as waiting.
            if (skill.template.type == 2) {
                if (System.currentTimeMillis() - skill.lastUse >= skill.coolDown) {
                    skill.lastUse = System.currentTimeMillis();
                    Service.getInstance().selectSkill(skill.template.id);
                    Service.getInstance().castSelf();
                    if (!Settings.hideEffects) {
                        playSkillEffect(me, skill, 0);
                    }
                } else {
                    skill.waiting = true;
                }
            } else if (Settings.attackPlayers && foe != null && !isIdle(foe) && (listedEnemy || isHostile(me, foe))) {
                if (listedEnemy) {
                    // For type 1 and 3 skills, a listed enemy more than 30 units beyond the skill
                    // range pulls the character toward it, at most once every 1.5 seconds.
                    if ((skill.template.type == 1 || skill.template.type == 3)
                            && (MathUtil.abs(me.x - foe.x) > skill.rangeX + 30 || MathUtil.abs(me.y - foe.y) > skill.rangeY + 30)
                            && System.currentTimeMillis() - lastSkillTime > 1500L) {
                        moveToPlayer(foe);
                        lastSkillTime = System.currentTimeMillis();
                    }
                    // PK mode 3 is switched on unless the foe is already flagged against this
                    // character, and autoTargetActive lets a later call switch it off.
                    if (foe.rivalId != me.charId && foe.pkType != 3) {
                        autoTargetActive = true;
                        Service.getInstance().setPkMode(3);
                    }
                }
                int rangeX = skill.rangeX;
                int rangeY = skill.rangeY;
                selectedMobs.removeAllElements();
                selectedPlayers.removeAllElements();
                // The foe is always first, then other hostile actors inside the skill range around
                // it, then mobs in that range, until maxTargets is reached; with maxTargets 3, at
                // most two more join the foe.
                selectedPlayers.addElement(foe);
                for (int k = 0; k < GameScene.actors.size() && selectedMobs.size() + selectedPlayers.size() < skill.maxTargets; k++) {
                    Actor other;
                    if ((other = (Actor) GameScene.actors.elementAt(k)).hp > 0
                            && other.status != 14
                            && other.status != 5
                            && other.status != 15
                            && !other.equals(foe)
                            && (other.pkType == 3
                            || me.pkType == 3
                            || other.pkType == 1 && me.pkType == 1
                            || me.rivalId >= 0 && me.rivalId == other.charId
                            || me.enemyId >= 0 && me.enemyId == other.charId
                            || other.rivalId == me.charId)
                            && !Settings.isFriend(other.name)
                            && foe.x - rangeX <= other.x
                            && other.x <= foe.x + rangeX
                            && foe.y - rangeY <= other.y
                            && other.y <= foe.y + rangeY) {
                        selectedPlayers.addElement(other);
                    }
                }

                for (int k = 0; k < GameScene.mobs.size() && selectedMobs.size() + selectedPlayers.size() < skill.maxTargets; k++) {
                    Mob mob;
                    if ((mob = (Mob) GameScene.mobs.elementAt(k)).hp > 0
                            && mob.status != 0
                            && mob.status != 1
                            && foe.x - rangeX <= mob.drawX
                            && mob.drawX <= foe.x + rangeX
                            && foe.y - rangeY <= mob.drawY
                            && mob.drawY <= foe.y + rangeY
                            && isLevelAllowed(mob.level, mask)
                            && (templateId == -1 || mob.templateId == templateId)) {
                        selectedMobs.addElement(mob);
                    }
                }

                if (System.currentTimeMillis() - skill.lastUse >= skill.coolDown) {
                    skill.lastUse = System.currentTimeMillis();
                    Service.getInstance().selectSkill(skill.template.id);
                    Service.getInstance().attack(selectedMobs, selectedPlayers, 2);
                    if (!Settings.hideEffects) {
                        playSkillEffect(me, skill, 0);
                    }
                } else {
                    skill.waiting = true;
                }
            } else {
                // The mob path needs a target matching the template filter and the level mask;
                // otherwise nothing is cast.
                if (target == null || templateId != -1 && target.templateId != templateId || !isLevelAllowed(target.level, mask)) {
                    return;
                }
                // A target more than 30 units beyond the skill range clears mobFocus and ends the
                // call, so a later call re-chooses.
                if ((skill.template.type == 1 || skill.template.type == 3)
                        && (MathUtil.abs(me.x - target.x) > skill.rangeX + 30 || MathUtil.abs(me.y - target.y) > skill.rangeY + 30)) {
                    me.mobFocus = null;
                    return;
                }
                int rangeX = skill.rangeX;
                int rangeY = skill.rangeY;
                selectedMobs.removeAllElements();
                selectedPlayers.removeAllElements();
                selectedMobs.addElement(target);
                // Extra mobs are taken from a 100 by 50 box around the target's x and y, while
                // players are matched against the skill range around its draw position.
                for (int k = 0; k < GameScene.mobs.size() && selectedMobs.size() + selectedPlayers.size() < skill.maxTargets; k++) {
                    Mob mob;
                    if ((mob = (Mob) GameScene.mobs.elementAt(k)).hp > 0
                            && mob.status != 0
                            && mob.status != 1
                            && !mob.equals(target)
                            && target.x - 100 <= mob.x
                            && mob.x <= target.x + 100
                            && target.y - 50 <= mob.y
                            && mob.y <= target.y + 50
                            && isLevelAllowed(mob.level, mask)
                            && (templateId == -1 || mob.templateId == templateId)) {
                        selectedMobs.addElement(mob);
                    }
                }

                for (int k = 0; k < GameScene.actors.size() && selectedMobs.size() + selectedPlayers.size() < skill.maxTargets; k++) {
                    Actor other;
                    if ((other = (Actor) GameScene.actors.elementAt(k)).hp > 0
                            && other.status != 14
                            && other.status != 5
                            && other.status != 15
                            && (other.pkType == 3
                            || me.pkType == 3
                            || other.pkType == 1 && me.pkType == 1
                            || me.rivalId >= 0 && me.rivalId == other.charId
                            || me.enemyId >= 0 && me.enemyId == other.charId
                            || other.rivalId == me.charId)
                            && !Settings.isFriend(other.name)
                            && target.drawX - rangeX <= other.x
                            && other.x <= target.drawX + rangeX
                            && target.drawY - rangeY <= other.y
                            && other.y <= target.drawY + rangeY) {
                        selectedPlayers.addElement(other);
                    }
                }

                if (System.currentTimeMillis() - skill.lastUse >= skill.coolDown) {
                    skill.lastUse = System.currentTimeMillis();
                    Service.getInstance().selectSkill(skill.template.id);
                    Service.getInstance().attack(selectedMobs, selectedPlayers, 1);
                    if (!Settings.hideEffects) {
                        playSkillEffect(me, skill, 0);
                    }
                } else {
                    skill.waiting = true;
                }
            }
            // lastActionTime advances even when the skill was only flagged as waiting, which keeps
            // the 5-second re-choose rule from firing while the character stays on one target.
            lastActionTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears everything runCombatStep keeps between calls: skill selection memory, move timing,
     * the reported target and state, the recent-target slots and the zone state machine.
     * lastActionTime is left as it is.
     */
    protected final void resetCombat() {
        lastSkillId = -1;
        lastSkillSent = 0L;
        lastAutoSkillTime = 0L;
        lastMoveTime = 0L;
        currentTarget = null;
        stateName = "RESET";
        targetUnreachable = false;
        targetX = -1;
        targetY = -1;
        recentIndex = 0;
        zoneStep = 0;
        pendingZone = -1;
        requestedZone = -1;
        zoneRequestTime = 0L;
        zoneListTime = 0L;
        zoneDeadline = 0L;
        for (int i = 0; i < 8; i++) {
            recentTargets[i] = null;
            recentTargetExpiry[i] = 0L;
        }
    }

    /**
     * These getters expose the state written by runCombatStep and moveToLanding.
     */
    final Mob getTarget() {
        return currentTarget;
    }

    final String getStateName() {
        return stateName;
    }

    final boolean isTargetUnreachable() {
        return targetUnreachable;
    }

    final int getTargetX() {
        return targetX;
    }

    final int getTargetY() {
        return targetY;
    }

    /**
     * Copies the list while holding its monitor, the same lock Vector's own methods use, so the
     * copy is not torn by concurrent Vector calls; a null list gives an empty array.
     */
    protected static Object[] snapshot(Vector list) {
        if (list == null) {
            return new Object[0];
        }
        synchronized (list) {
            Object items[] = new Object[list.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = list.elementAt(i);
            }

            return items;
        }
    }

    // True when the skill's buff is already on the actor with at least two seconds left.
    protected static boolean hasBuff(Actor actor, Skill skill, long now) {
        if (actor == null
                || skill == null
                || skill.template == null
                || actor.buffs == null) {
            return false;
        }
        // Buff times are compared in whole seconds: at 125400 ms the time is 125, so a buff
        // started at 100 with duration 30 has 5 seconds left and counts.
        int sec = (int) (now / 1000L);
        Object buffs[] = snapshot(actor.buffs);
        for (int j = 0; j < buffs.length; j++) {
            Buff buff;
            if ((buff = buffs[j] instanceof Buff ? (Buff) buffs[j] : null) != null
                    && buff.template != null
                    && (buff.template.effectId == skill.template.buffId
                    || skill.template.id == 58
                    && buff.template.type == 7)) {
                int elapsed = sec - buff.startTime;
                if (buff.duration - elapsed >= 2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides whether an extra skill is worth casting now. Self skills (type 2): ids 67 to 72
     * summon only when autoSummon is on and neither a pet nor a summon buff with more than 2
     * seconds left exists; 31 needs autoGuard and its buff missing; 15 needs autoHeal, canRecover,
     * low hp and its buff missing; 6 is refused without canRecover; the rest need autoBuff and
     * their buff missing. Type 3 skills are judged against a level-0 mob above half hp, and ids 7,
     * 16, 25, 34 and 43 against any other mob.
     */
    protected static boolean canCastSkill(Actor actor, Skill skill, Mob mob, long now) {
        if (actor == null
                || skill == null
                || skill.template == null) {
            return false;
        }
        byte id = skill.template.id;
        if (skill.template.type == 2) {
            if (id >= 67 && id <= 72) {
                if (Actor.autoSummon) {
                    boolean summoned = false;
                    if (actor.pet != null) {
                        summoned = true;
                    } else {
                        int sec = (int) (now / 1000L);
                        Object buffs[] = snapshot(actor.buffs);
                        for (int i = 0; i < buffs.length; i++) {
                            Buff buff;
                            if ((buff = buffs[i] instanceof Buff ? (Buff) buffs[i] : null) != null && buff.template != null
                                    && (buff.template.type == 13 || buff.template.id == 13) && buff.duration - (sec - buff.startTime) > 2) {
                                summoned = true;
                                break;
                            }
                        }
                    }
                    if (!summoned) {
                        return true;
                    }
                }
                return false;
            }
            if (id == 31) {
                if (Actor.autoGuard && !hasBuff(actor, skill, now)) {
                    return true;
                }
                return false;
            }
            if (id == 15) {
                // With maxHp 1000 and healPercent 40, healing starts below 400 hp.
                if (Actor.autoHeal && actor.canRecover && actor.hp < actor.maxHp * Actor.healPercent / 100 && !hasBuff(actor, skill, now)) {
                    return true;
                }
                return false;
            }
            if (id == 6 && !actor.canRecover) {
                return false;
            }
            return Actor.autoBuff && !hasBuff(actor, skill, now);
        }
        // Half hp uses integer division, so a mob with maxHp 101 must have more than 50 hp.
        if (skill.template.type == 3 && mob != null && mob.level == 0 && mob.hp > mob.maxHp / 2) {
            if (id == 4) {
                if (Actor.autoHeal && actor.hp < actor.maxHp * Actor.healPercent / 100) {
                    return true;
                }
                return false;
            } else {
                return Actor.autoBuff;
            }
        }
        // Ids 7 and 16 need the mob not stunned, 25 and 34 need canSlow, and 43 needs canBurn.
        if ((id == 7 || id == 16 || id == 25 || id == 34 || id == 43) && mob != null
                && (mob.level != 0 || mob.hp >= mob.maxHp / 2)
                && ((id != 7 && id != 16) || !mob.isStunned)
                && ((id != 25 && id != 34) || mob.canSlow)
                && (id != 43 || mob.canBurn)) {
            return Actor.autoBuff;
        }
        return false;
    }

    protected static void playSkillEffect(Actor actor, Skill skill, int i) {
        if (actor == null
                || skill == null
                || skill.template == null) {
            return;
        }
        if (GameScene.skillEffects == null) {
            return;
        }
        byte id;
        // The template id indexes skillEffects directly, so ids outside the array play nothing.
        if ((id = skill.template.id) < 0 || id >= GameScene.skillEffects.length) {
            return;
        }
        Effect effect;
        if ((effect = GameScene.skillEffects[id]) != null) {
            actor.playEffect(effect, 0);
        }
    }

    private static boolean isCooldownReady(Skill skill, long now) {
        // Without quickCast a skill waits 50 ms past its cooldown: coolDown 1000 and lastUse 10000
        // make it ready at 11050.
        long margin = Actor.quickCast ? 0L : 50L;
        if (skill == null || skill.template == null) {
            return false;
        }
        return now - skill.lastUse >= skill.coolDown + margin;
    }

    /**
     * Sends a skill selection with throttling and reports whether the skill may be used now. A
     * remembered skill that is already selected is re-sent at most every 5 seconds and always
     * returns true. Without quickCast, a different selection within 550 ms of the last one is
     * refused. Otherwise the selection is sent, and with remember set its id becomes lastSkillId.
     */
    private boolean trySkill(Skill skill, long now, boolean remember) {
        if (skill == null || skill.template == null) {
            return false;
        }
        byte id = skill.template.id;
        if (remember && lastSkillId == id) {
            if (now - lastSkillSent >= 5000L) {
                Service.getInstance().selectSkill(id);
                lastSkillSent = now;
            }
            return true;
        }
        if (!Actor.quickCast && lastSkillSent > 0L && now - lastSkillSent < 550L) {
            return false;
        }
        Service.getInstance().selectSkill(id);
        lastSkillSent = now;
        // Self buffs pass remember as false, so the following attack skill is sent again rather
        // than assumed selected.
        if (remember) {
            lastSkillId = id;
        }
        return true;
    }

    private static void playCastEffect(Actor actor, Skill skill) {
        if (!Settings.hideEffects) {
            playSkillEffect(actor, skill, 0);
        }
    }

    /**
     * Besides the usual live, template and level tests, level-3 mobs and mobs with danger or a
     * tracked player near them are never valid.
     */
    private boolean isValidTarget(Mob mob, int templateId, int mask) {
        if (mob == null
                || mob.hp <= 0
                || mob.status == 0
                || mob.status == 1
                || mob.level == 3
                || !canTarget(mob, templateId)
                || !isLevelAllowed(mob.level, mask)
                || isDangerNear(mask, mob.drawX, mob.drawY)
                || isPlayerNear(mob.drawX, mob.drawY)) {
            return false;
        }
        return true;
    }

    /**
     * Casts at most one auto skill per 350 ms, only while connected, encrypted and alive with an
     * auto option on. The first skill with enough mana, a ready cooldown and canCastSkill approval
     * is chosen. Type 3 skills need a live mob within range plus 30, otherwise the character heads
     * to a landing spot and false is returned; type 2 skills are cast on self; other types are
     * never cast here.
     */
    private boolean tryAutoSkill(Actor me, Mob mob, long now) {
        if (now - lastAutoSkillTime < 350L) {
            return false;
        }
        if (me == null || !GameConnection.getInstance().isConnected() || !GameConnection.getInstance().encrypted || me.skills == null || me.status == 14 || me.status == 5 || me.hp <= 0) {
            return false;
        }
        if (!Actor.autoBuff && !Actor.autoGuard && !Actor.autoHeal && !Actor.autoSummon) {
            return false;
        }
        Skill chosen = null;
        Object all[] = snapshot(me.skills);
        for (int i = 0; i < all.length; i++) {
            Skill skill = all[i] instanceof Skill ? (Skill) all[i] : null;
            if (skill != null
                    && skill.template != null
                    && me.mp >= skill.manaCost
                    && isCooldownReady(skill, now)
                    && canCastSkill(me, skill, mob, now)) {
                chosen = skill;
                break;
            }
        }

        if (chosen == null) {
            return false;
        }
        if (chosen.template.type == 3) {
            if (mob == null || mob.hp <= 0 || mob.status == 0 || mob.status == 1) {
                return false;
            }
            if (MathUtil.abs(me.x - mob.x) > chosen.rangeX + 30 || MathUtil.abs(me.y - mob.y) > chosen.rangeY + 30) {
                // A null spot makes moveToLanding search for a landing itself.
                moveToLanding(mob, chosen, null);
                return false;
            }
            selectedMobs.removeAllElements();
            selectedPlayers.removeAllElements();
            selectedMobs.addElement(mob);
            Object mobs[] = snapshot(GameScene.mobs);
            // Extra mobs come from a 100 by 50 box around the mob, skipping level 3, until
            // maxTargets is reached.
            for (int j = 0; j < mobs.length && selectedMobs.size() + selectedPlayers.size() < chosen.maxTargets; j++) {
                Mob other;
                if ((other = mobs[j] instanceof Mob ? (Mob) mobs[j] : null) != null
                        && !other.equals(mob)
                        && other.hp > 0
                        && other.status != 0
                        && other.status != 1
                        && other.level != 3
                        && mob.x - 100 <= other.x
                        && other.x <= mob.x + 100
                        && mob.y - 50 <= other.y
                        && other.y <= mob.y + 50) {
                    selectedMobs.addElement(other);
                }
            }

            // Remembering the auto skill makes lastSkillId point at it, so the main skill's next
            // trySkill sends its own selection again.
            if (!trySkill(chosen, now, true)) {
                return false;
            }
            chosen.lastUse = now;
            lastAutoSkillTime = now;
            Service.getInstance().attack(selectedMobs, selectedPlayers, 1);
        } else {
            if (chosen.template.type != 2) {
                return false;
            }
            if (!trySkill(chosen, now, false)) {
                return false;
            }
            chosen.lastUse = now;
            lastAutoSkillTime = now;
            Service.getInstance().castSelf();
        }
        chosen.waiting = true;
        playCastEffect(me, chosen);
        lastActionTime = now;
        // After skill 15 the thread pauses 2 seconds before returning.
        if (chosen.template.id == 15) {
            sleep(2000L);
        }
        return true;
    }

    /**
     * The skill width, or the actor's range width when no skill is given, plus a margin of 30
     * mounted or 10 on foot, never below one tile: width 40 on foot with 24-unit tiles gives 50,
     * width 5 gives 24.
     */
    private static int getRangeX(Actor actor, Skill skill) {
        int margin = actor.isMounted() ? 30 : 10;
        int range;
        if ((range = ((skill == null ? actor.getRangeWidth() : skill.getWidth()) + margin)) < TileMap.tileSize) {
            return TileMap.tileSize;
        } else {
            return range;
        }
    }

    private static int getRangeY(Actor actor, Skill skill) {
        int margin = actor.isMounted() ? 30 : 10;
        int range;
        if ((range = ((skill == null ? actor.getRangeHeight() : skill.getHeight()) + margin)) < TileMap.tileSize) {
            return TileMap.tileSize;
        } else {
            return range;
        }
    }

    // Searches the tiles around the mob for the closest standable spot within skill range.
    private boolean findLanding(Mob mob, Skill skill, int spot[]) {
        Actor me = Actor.getMine();
        if (mob == null || me == null || skill == null || spot == null || spot.length < 2) {
            return false;
        }
        int anchorX = mob.x;
        int anchorY = mob.y;
        if (TileMap.mapId == 35) {
            if (mob.x == 1428 && mob.y == 528) {
                anchorX = 1452;
                anchorY = 552;
            } else if (mob.x == 1284 && mob.y == 528) {
                anchorX = 1308;
                anchorY = 552;
            } else if (mob.x == 1836 && mob.y == 648) {
                anchorX = 1812;
                anchorY = 672;
            }
        } else if (TileMap.mapId == 37) {
            if ((mob.x == 876 || mob.x == 900)
                    && mob.y == 408) {
                anchorX = 900;
                anchorY = 432;
            } else if ((mob.x == 828 || mob.x == 852)
                    && mob.y == 360) {
                anchorX = 852;
                anchorY = 384;
            } else if ((mob.x == 924 || mob.x == 876)
                    && mob.y == 624) {
                anchorX = 924;
                anchorY = 648;
            } else if ((mob.x == 732 && mob.y == 600)
                    || (mob.x == 756 && mob.y == 576)) {
                anchorX = 756;
                anchorY = 600;
            }
        }
        int rangeX = getRangeX(me, skill);
        int rangeY = getRangeY(me, skill);
        // Search steps are the range in tiles plus 2, capped at 10 each way: rangeX 50 with
        // 24-unit tiles gives 4, so nine columns are tried.
        int stepsX = rangeX / TileMap.tileSize + 2;
        int stepsY = rangeY / TileMap.tileSize + 2;
        if (stepsX > 10) {
            stepsX = 10;
        }
        if (stepsY > 10) {
            stepsY = 10;
        }
        // Rows are laid out from the anchor's snapped y, so every candidate lies on the tile grid.
        int baseY = TileMap.snapY(anchorY);
        int bestCost = Integer.MAX_VALUE;
        boolean found = false;
        for (int dy = -stepsY; dy <= stepsY; dy++) {
            int ty;
            if ((ty = baseY + dy * TileMap.tileSize) <= 0 || ty >= TileMap.height) {
                continue;
            }
            for (int dx = -stepsX; dx <= stepsX; dx++) {
                int tx;
                // A column is skipped within one tile of either map edge, when out of range of the
                // mob's real position rather than the anchor, without tile flag 2, or when its
                // tile flags carry bit 0x4000.
                if ((tx = anchorX + dx * TileMap.tileSize) <= TileMap.tileSize || tx >= TileMap.width - TileMap.tileSize || MathUtil.abs(tx - mob.x) > rangeX || MathUtil.abs(ty - mob.y) > rangeY || !TileMap.hasTile(tx, ty, 2) || (TileMap.tileFlags(tx, ty) & 0x4000) != 0) {
                    continue;
                }
                // Vertical offsets cost double, so 48 units sideways and 24 units up tie at 48;
                // ties keep the first spot scanned, which is the higher row and then the leftmost
                // column.
                int cost = MathUtil.abs(tx - anchorX) + (MathUtil.abs(ty - anchorY) << 1);
                if (!found || cost < bestCost) {
                    found = true;
                    bestCost = cost;
                    spot[0] = tx;
                    spot[1] = ty;
                }
            }

        }

        return found;
    }

    /**
     * Looks the mob up in the eight recent slots; an expired entry is cleared on the spot and
     * reports false.
     */
    private boolean isRecentTarget(Mob mob, long now) {
        if (mob == null) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (recentTargets[i] != mob) {
                continue;
            }
            if (now < recentTargetExpiry[i]) {
                return true;
            }
            recentTargets[i] = null;
            recentTargetExpiry[i] = 0L;
            return false;
        }

        return false;
    }

    /**
     * Marks a mob as recently failed for one second. Its existing slot is reused when present;
     * otherwise the first empty or expired slot is taken; with all eight live, slots are
     * overwritten in rotation using recentIndex.
     */
    private void rememberTarget(Mob mob, long now) {
        if (mob == null) {
            return;
        }
        int slot = -1;
        for (int j = 0; j < 8; j++) {
            // A slot already holding this mob wins even if an earlier free slot was found.
            if (recentTargets[j] == mob) {
                slot = j;
                break;
            }
            if (slot == -1 && (recentTargets[j] == null || now >= recentTargetExpiry[j])) {
                slot = j;
            }
        }

        if (slot == -1) {
            slot = recentIndex++ % 8;
        }
        recentTargets[slot] = mob;
        recentTargetExpiry[slot] = now + 1000L;
    }

    /**
     * Returns true when the character is in range, is waiting between moves, or a move was sent,
     * and false when no landing exists or the move fails. Each false result remembers the mob for
     * one second, so the next scans skip it, and marks the target unreachable. A given spot is
     * used only when it is non-negative and on a tile with flag 2; otherwise a fresh landing is
     * searched.
     */
    private boolean moveToLanding(Mob mob, Skill skill, int spot[]) {
        if (mob == null || skill == null) {
            return false;
        }
        Actor me = Actor.getMine();
        if (spot == null || spot.length < 2 || spot[0] < 0 || spot[1] < 0 || !TileMap.hasTile(spot[0], spot[1], 2)) {
            spot = new int[2];
            if (!findLanding(mob, skill, spot)) {
                rememberTarget(mob, System.currentTimeMillis());
                me.mobFocus = null;
                currentTarget = mob;
                targetX = -1;
                targetY = -1;
                targetUnreachable = true;
                stateName = "NO_LANDING";
                return false;
            }
        }
        targetX = spot[0];
        targetY = spot[1];
        int rangeX = getRangeX(me, skill);
        int rangeY = getRangeY(me, skill);
        // In range is judged with getRangeX and getRangeY, which include the mount margin, rather
        // than the raw skill range.
        if (MathUtil.abs(mob.x - me.x) <= rangeX && MathUtil.abs(mob.y - me.y) <= rangeY) {
            me.mobFocus = mob;
            targetUnreachable = false;
            stateName = "IN_RANGE";
            return true;
        }
        long now = System.currentTimeMillis();
        // Moves are sent no more often than every 80 ms; in between the call still reports
        // success.
        if (now - lastMoveTime < 80L) {
            stateName = "WAIT_MOVE";
            return true;
        }
        lastMoveTime = now;
        stateName = "MOVE";
        if (Actor.goTo(spot[0], spot[1])) {
            me.mobFocus = mob;
            targetUnreachable = false;
            stateName = "MOVE_SENT";
            return true;
        } else {
            rememberTarget(mob, now);
            me.mobFocus = null;
            targetUnreachable = true;
            stateName = "MOVE_FAILED";
            return false;
        }
    }

    /**
     * Returns the zone to hop to, or -1 when the zone list is unknown or has only one zone. An
     * out-of-range start falls back to the current zone and then to 0. Without quietZone it is
     * simply the next zone with wrap; with it, the least populated other zone.
     */
    private static int nextZoneIndex(int fromZone) {
        int counts[];
        if ((counts = GameScene.getInstance().zonePopulation) == null
                || counts.length <= 1) {
            return -1;
        }
        if (fromZone < 0 || fromZone >= counts.length) {
            fromZone = TileMap.zoneId;
        }
        if (fromZone < 0 || fromZone >= counts.length) {
            fromZone = 0;
        }
        if (!Actor.quietZone) {
            return (fromZone + 1) % counts.length;
        }
        int best = -1;
        int fewest = Integer.MAX_VALUE;
        // Same scan as in nextZone: each zone other than fromZone is visited once, and on a tie
        // the earliest zone after fromZone wins.
        for (int zone = (fromZone + 1) % counts.length; zone != fromZone; zone = (zone + 1) % counts.length) {
            if (best == -1 || counts[zone] < fewest) {
                best = zone;
                fewest = counts[zone];
            }
        }

        return best;
    }

    /**
     * Sends one zone change request and moves zoneStep to 2. It returns false without sending when
     * zone is negative or is the current zone, or when no way to change zones exists here.
     */
    private boolean requestZone(int zone) {
        if (zone < 0 || zone == TileMap.zoneId) {
            zoneStep = 0;
            stateName = "NO_OTHER_ZONE";
            return false;
        }
        Actor npc;
        int itemIndex;
        if ((npc = GameScene.findNpc(13)) != null && npc.status != 15) {
            itemIndex = -1;
            if (Math.abs(npc.x - Actor.getMine().x) > 22
                    || Math.abs(npc.y - Actor.getMine().y) > 22) {
                Actor.goTo(npc.x, npc.y);
            }
        } else if (TileMap.mapId == 99
                || TileMap.mapId == 103
                || TileMap.mapId == 134
                || TileMap.mapId == 135
                || TileMap.mapId == 136
                || TileMap.mapId == 137) {
            // Item 37 is preferred and item 35 is the fallback, as in switchZone.
            if ((itemIndex = Actor.itemIndex(37)) < 0) {
                itemIndex = Actor.itemIndex(35);
            }
            if (itemIndex < 0) {
                // -9999 marks that no zone change is possible, since -1 is already the index sent
                // when the npc is used.
                itemIndex = -9999;
            }
        } else {
            itemIndex = -9999;
        }
        if (itemIndex == -9999) {
            zoneStep = 0;
            targetZone = TileMap.zoneId;
            stateName = "ZONE_DENIED";
            return false;
        }
        // beginZoneChange pairs with abortZoneChange on the 10-second timeout in
        // updateZoneRequest.
        TileMap.beginZoneChange();
        Service.getInstance().changeZone(zone, itemIndex);
        targetZone = zone;
        pendingZone = zone;
        zoneStep = 2;
        zoneRequestTime = System.currentTimeMillis();
        // The deadline is pushed out again when the new zone is confirmed, and isZoneDue waits for
        // it.
        zoneDeadline = zoneRequestTime + 500L;
        stateName = "ZONE_REQUEST";
        if (isPartyLeader()) {
            Service.getInstance().chat((new StringBuffer()).append("khu ").append(zone).toString());
        }
        return true;
    }

    // zoneStep: 0 idle, 1 waiting for the zone list, 2 waiting for the requested zone.
    protected final boolean updateZoneRequest() {
        // Returns true while a request is still in progress, and false once idle, confirmed or
        // timed out.
        if (zoneStep == 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (zoneStep == 1) {
            int zone;
            // Each call retries the zone pick; the zone list itself is requested at most once per
            // second while it is missing.
            if ((zone = nextZoneIndex(requestedZone)) >= 0) {
                requestZone(zone);
            } else {
                stateName = "WAIT_ZONE_LIST";
                if (now - zoneListTime >= 1000L) {
                    Service.getInstance().requestZones();
                    zoneListTime = now;
                }
            }
            return true;
        }
        if (zoneStep == 2) {
            // The new zone counts as reached only once the map change has finished and the loading
            // screen is hidden.
            if (TileMap.zoneId == pendingZone && !Actor.changingMap && !LoadingScreen.visible) {
                zoneStep = 0;
                pendingZone = -1;
                requestedZone = -1;
                targetZone = TileMap.zoneId;
                // Confirmation leaves a 500 ms settle period before isZoneDue turns true again.
                zoneDeadline = now + 500L;
                stateName = "ZONE_READY";
                return false;
            }
            // After 10 seconds without the requested zone, the change is aborted and the current
            // zone is kept as target.
            if (now - zoneRequestTime >= 10000L) {
                TileMap.abortZoneChange();
                zoneStep = 0;
                pendingZone = -1;
                requestedZone = -1;
                targetZone = TileMap.zoneId;
                stateName = "ZONE_TIMEOUT";
                return false;
            }
            stateName = Actor.changingMap || LoadingScreen.visible ? "WAIT_MAP" : "ZONE_REQUEST";
            return true;
        }
        // Any other step value is treated as idle.
        zoneStep = 0;
        return false;
    }

    /**
     * True once no zone request is pending, no map change or loading screen is showing, and the
     * settle deadline has passed.
     */
    protected final boolean isZoneDue() {
        return zoneStep == 0
                && !Actor.changingMap
                && !LoadingScreen.visible
                && System.currentTimeMillis() >= zoneDeadline;
    }

    /**
     * One step of the tracked combat path, writing stateName at each exit. With waypoints it hands
     * over to runAttack. Otherwise it keeps the focused mob while it stays valid, not recently
     * failed and landable, or rescans every 3 seconds or when the focus fails; it then walks to
     * the landing, tries an auto skill, and casts the main skill on a mob group with nearby
     * hostile players added. With no target, it starts a zone hop when autoZone is on.
     */
    protected final void runCombatStep(int templateId, int mask) {
        if (Actor.changingMap || LoadingScreen.visible) {
            currentTarget = null;
            targetX = -1;
            targetY = -1;
            targetUnreachable = false;
            stateName = "WAIT_MAP";
            return;
        }
        if (Settings.useWaypoints && Settings.waypointX.size() > 0) {
            runAttack(templateId, mask);
            return;
        }
        Actor me;
        // Combat waits while recovering, while the connection is down, connecting or not yet
        // encrypted, and while the character is in status 14 or 5 or dead.
        if ((me = Actor.getMine()) == null
                || isRecovering()
                || !GameConnection.getInstance().isConnected()
                || GameConnection.getInstance().connecting
                || !GameConnection.getInstance().encrypted
                || me.status == 14
                || me.status == 5
                || me.hp <= 0) {
            return;
        }
        Skill skill;
        // With no picked skill, the character's current skill is used.
        if ((skill = pickSkill()) == null) {
            skill = me.currentSkill;
        }
        if (skill == null || skill.template == null) {
            return;
        }
        int landing[] = {
            -1, -1
        };
        long now = System.currentTimeMillis();
        Mob target = me.mobFocus;
        // findLanding fills landing as a side effect, and it runs only when the earlier tests
        // pass.
        boolean reachable = isValidTarget(target, templateId, mask) && !isRecentTarget(target, now) && findLanding(target, skill, landing);
        // A rescan also happens when more than 3 seconds have passed since the last action, even
        // if the focus is still good.
        if (!reachable || now - lastActionTime > 3000L) {
            if (target != null && isValidTarget(target, templateId, mask) && !reachable) {
                // A focus that is valid but has no landing is remembered so the scan below passes
                // over it.
                rememberTarget(target, now);
            }
            Mob best = null;
            Mob unreachable = null;
            Mob recent = null;
            int bestScore = Integer.MIN_VALUE;
            int unreachableDist = Integer.MAX_VALUE;
            int recentDist = Integer.MAX_VALUE;
            int spot[] = new int[2];
            int bestX = -1;
            int bestY = -1;
            Actor self = Actor.getMine();
            long scanTime = System.currentTimeMillis();
            for (int k = 0; k < GameScene.mobs.size(); k++) {
                Mob mob = (Mob) GameScene.mobs.elementAt(k);
                if (!isValidTarget(mob, templateId, mask)) {
                    continue;
                }
                int dist = MathUtil.distance(self.x, self.y, mob.x, mob.y);
                // Recently failed mobs are only kept as a fallback for reporting, nearest first.
                if (isRecentTarget(mob, scanTime)) {
                    if (recent == null || dist < recentDist) {
                        recent = mob;
                        recentDist = dist;
                    }
                    continue;
                }
                // Mobs without a landing are remembered for a second and kept as the
                // nearest-unreachable fallback.
                if (!findLanding(mob, skill, spot)) {
                    rememberTarget(mob, scanTime);
                    if (unreachable == null || dist < unreachableDist) {
                        unreachable = mob;
                        unreachableDist = dist;
                    }
                    continue;
                }
                int count = 0;
                for (int l = 0; l < GameScene.mobs.size(); l++) {
                    Mob other;
                    if ((other = (Mob) GameScene.mobs.elementAt(l)) == null || other.hp <= 0 || other.status == 0 || other.status == 1 || other.level == 3 || !canTarget(other, templateId) || !isLevelAllowed(other.level, mask) || MathUtil.abs(other.x - mob.x) > 100 || MathUtil.abs(other.y - mob.y) > 50) {
                        continue;
                    }
                    count++;
                }

                if (count > skill.maxTargets) {
                    count = skill.maxTargets;
                }
                int landingDist = MathUtil.distance(mob.x, mob.y, spot[0], spot[1]);
                // Being on a tile with flag 2 outweighs everything, then level, then neighbour
                // count, minus distance and 16 times the landing distance. Level 1 with 3
                // neighbours at distance 200 and landing distance 10 scores 1048576 + 12288 - 200
                // - 160 = 1060504.
                int score = (TileMap.hasTile(mob.x, mob.y, 2) ? 268435456 : 0) + (mob.level << 20) + (count << 12) - dist - (landingDist << 4);
                if (best == null || score > bestScore) {
                    best = mob;
                    bestScore = score;
                    bestX = spot[0];
                    bestY = spot[1];
                }
            }

            if (best != null) {
                landing[0] = bestX;
                landing[1] = bestY;
                target = best;
            } else {
                // With no landable mob, the nearest unreachable one is reported, else the nearest
                // recent one, and targetUnreachable is set when either exists.
                currentTarget = unreachable != null ? unreachable : recent;
                targetX = -1;
                targetY = -1;
                targetUnreachable = currentTarget != null;
                stateName = unreachable != null ? "NO_LANDING" : recent != null ? "NO_LANDING_BLOCKED" : "NO_TARGET";
                target = null;
            }
            me.mobFocus = target;
        }
        if (target != null) {
            // The state becomes TARGET only when the target actually changes, so an unchanged
            // target keeps its last state name.
            if (currentTarget != target) {
                targetUnreachable = false;
                stateName = "TARGET";
            }
            currentTarget = target;
            targetX = landing[0];
            targetY = landing[1];
        }
        if (target == null) {
            if (currentTarget == null) {
                stateName = "NO_TARGET";
            }
            // A hop starts only when autoZone is on and no zone request is in progress; party
            // members other than the named leader wait instead.
            if (Actor.autoZone) {
                if (zoneStep == 0) {
                    if (inParty && Settings.leaderName != null && !Actor.getMine().name.equals(Settings.leaderName)) {
                        stateName = "WAIT_LEADER_ZONE";
                        return;
                    }
                    currentTarget = null;
                    targetX = -1;
                    targetY = -1;
                    targetUnreachable = false;
                    // Starting from the current zone makes nextZoneIndex pick a different zone.
                    requestedZone = TileMap.zoneId;
                    if (Settings.useZoneList && Settings.zoneList != null && Settings.zoneList.length > 0) {
                        // The zone list index advances with wrap before the request, the same
                        // stepping cycleZone uses.
                        Settings.zoneListIndex = (Settings.zoneListIndex + 1) % Settings.zoneList.length;
                        requestZone(Settings.zoneList[Settings.zoneListIndex]);
                        return;
                    }
                    int next;
                    if ((next = nextZoneIndex(requestedZone)) >= 0) {
                        requestZone(next);
                        return;
                    }
                    // When the zone list is not known yet, step 1 lets updateZoneRequest keep
                    // trying to pick a zone.
                    zoneStep = 1;
                    zoneRequestTime = System.currentTimeMillis();
                    zoneListTime = zoneRequestTime;
                    stateName = "WAIT_ZONE_LIST";
                    Service.getInstance().requestZones();
                }
            }
            return;
        }
        if (!moveToLanding(target, skill, landing)) {
            return;
        }
        long sinceMove = System.currentTimeMillis() - lastMoveTime;
        // Casting waits 50 ms after the latest move.
        if (lastMoveTime > 0L && sinceMove < 50L) {
            stateName = "WAIT_MOVE_SYNC";
            return;
        }
        // Type 1 and 3 skills need the target within the skill range plus 30 units before casting.
        if ((skill.template.type == 1 || skill.template.type == 3)
                && (MathUtil.abs(me.x - target.x) > skill.rangeX + 30 || MathUtil.abs(me.y - target.y) > skill.rangeY + 30)) {
            stateName = "WAIT_RANGE";
            return;
        }
        long castTime = System.currentTimeMillis();
        // With quick cast on, extra skills are only tried while the default skill is active.
        if (!Actor.quickCast
                || (skill == defaultSkill || skill.template != null && defaultSkill != null && defaultSkill.template != null && skill.template.id == defaultSkill.template.id) && skill.isActive()) {
            if (tryAutoSkill(me, target, castTime)) {
                targetUnreachable = false;
                stateName = "AUTO_SKILL";
                return;
            }
        }
        // A skill still cooling down, or short of mana without quickCast, is only flagged as
        // waiting.
        if (!isCooldownReady(skill, castTime)) {
            skill.waiting = true;
            stateName = "WAIT_COOLDOWN";
            return;
        }
        if (!Actor.quickCast && me.mp < skill.manaCost) {
            skill.waiting = true;
            stateName = "NO_MANA";
            return;
        }
        // A refused selection, for example within 550 ms of another, ends the step without
        // casting.
        if (skill.template.type != 2
                && !trySkill(skill, castTime, true)) {
            stateName = "WAIT_SKILL_SWITCH";
            return;
        }
        selectedMobs.removeAllElements();
        selectedPlayers.removeAllElements();
        // Self buffs are selected without being remembered and cast on the character.
        if (skill.template.type == 2) {
            if (!trySkill(skill, castTime, false)) {
                stateName = "WAIT_BUFF_SWITCH";
                return;
            }
            skill.lastUse = castTime;
            Service.getInstance().castSelf();
            playCastEffect(me, skill);
            lastActionTime = System.currentTimeMillis();
            stateName = "BUFF_SENT";
            return;
        }
        selectedMobs.addElement(target);
        // Neighbours come from a 100 by 50 box around the target, with the same filters as
        // isValidTarget, until maxTargets is reached.
        for (int k = 0; k < GameScene.mobs.size() && selectedMobs.size() + selectedPlayers.size() < skill.maxTargets; k++) {
            Mob other;
            if ((other = (Mob) GameScene.mobs.elementAt(k)) == null
                    || other.equals(target)
                    || other.hp <= 0
                    || other.status == 0
                    || other.status == 1
                    || other.level == 3
                    || !canTarget(other, templateId)
                    || !isLevelAllowed(other.level, mask)
                    || target.x - 100 > other.x
                    || other.x > target.x + 100
                    || target.y - 50 > other.y
                    || other.y > target.y + 50
                    || isDangerNear(mask, other.drawX, other.drawY)
                    || isPlayerNear(other.drawX, other.drawY)) {
                continue;
            }
            selectedMobs.addElement(other);
        }

        // Players are added only with attackPlayers on, when hostile by the inline test, not
        // friends, within the skill range around the target's draw position, and on the side the
        // character faces: dir -1 needs other.x at or left of the character, dir 1 at or right;
        // any other dir adds none.
        if (Settings.attackPlayers) {
            int rangeX = skill.rangeX;
            int rangeY = skill.rangeY;
            for (int k = 0; k < GameScene.actors.size() && selectedMobs.size() + selectedPlayers.size() < skill.maxTargets; k++) {
                Actor other;
                if ((other = (Actor) GameScene.actors.elementAt(k)) == null
                        || other.hp <= 0
                        || other.status == 14
                        || other.status == 5
                        || other.status == 15
                        || (other.pkType != 3
                        && me.pkType != 3
                        && (other.pkType != 1 || me.pkType != 1)
                        && (me.rivalId < 0 || me.rivalId != other.charId)
                        && (me.enemyId < 0 || me.enemyId != other.charId)
                        && other.rivalId != me.charId)
                        || Settings.isFriend(other.name)
                        || target.drawX - rangeX > other.x
                        || other.x > target.drawX + rangeX
                        || target.drawY - rangeY > other.y
                        || other.y > target.drawY + rangeY
                        || !(me.dir == -1 && other.x <= me.x || me.dir == 1 && other.x >= me.x)) {
                    continue;
                }
                selectedPlayers.addElement(other);
            }

        }
        // lastUse is set before the attack is sent.
        skill.lastUse = castTime;
        Service.getInstance().attack(selectedMobs, selectedPlayers, 1);
        targetUnreachable = false;
        playCastEffect(me, skill);
        lastActionTime = System.currentTimeMillis();
        stateName = "ATTACK_SENT";
    }

    /**
     * True when an unfinished ground item is worth picking up: item 218 for class id 1, any item
     * of type 19, or a wanted item when more than two slots are free or it stacks onto one already
     * held. The item must be within lootRadius and have no tracked player near its origin. Zone
     * sweeps and noLoot never report loot.
     */
    protected boolean hasLootNearby() {
        if (this instanceof ZoneSweepBehavior || Settings.noLoot) {
            return false;
        }
        Actor me = Actor.getMine();
        // Any negative radius is stored as -1, meaning no distance limit.
        int radius = Settings.lootRadius < 0 ? -1 : Settings.lootRadius;
        for (int j = 0; j < GameScene.groundItems.size(); j++) {
            GroundItem item;
            if (!(item = (GroundItem) GameScene.groundItems.elementAt(j)).finished
                    && (me.classInfo.id == 1 && item.template.id == 218
                    || item.template.type == 19
                    || Settings.wantsItem(item.template) && (Actor.freeSlots() > 2 || item.template.stackable && Actor.hasItem(item.template.id)))
                    && (radius < 0 || MathUtil.distance(me.x, me.y, item.x, item.y) < radius)
                    && !isPlayerNear(item.originX, item.originY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects every unfinished ground item worth taking, walks to each and sends up to four pick
     * requests, then walks back to the starting spot and restores the mob focus. Nothing is done
     * with noLoot on or while recovering.
     */
    protected final void lootItems(int itemId) {
        if (Settings.noLoot) {
            return;
        }
        Actor me = Actor.getMine();
        if (isRecovering()) {
            return;
        }
        lootCandidates.removeAllElements();
        // The danger mask for looting is built from the quietZone, huntElite and huntBoss flags.
        int mask = encodeFlags(Actor.quietZone, Actor.huntElite, Actor.huntBoss);
        for (int k = 0; k < GameScene.groundItems.size(); k++) {
            GroundItem item;
            // Item 218 for class id 1 is taken whatever the bag space; other items must be wanted,
            // match itemId, or be a type 26 item during ItemTask mode 4, and also need more than
            // two free slots, type 19, or a stack already held.
            if (!(item = (GroundItem) GameScene.groundItems.elementAt(k)).finished
                    && (me.classInfo.id == 1 && item.template.id == 218
                    || (Settings.wantsItem(item.template)
                    || item.template.id == itemId
                    || this instanceof ItemTask && ItemTask.mode == 4 && item.template.type == 26)
                    && (Actor.freeSlots() > 2
                    || item.template.type == 19
                    || item.template.stackable && Actor.hasItem(item.template.id)))
                    && !isDangerNear(mask, item.x, item.y)
                    && !isPlayerNear(item.x, item.y)
                    && (Settings.lootRadius < 0 || MathUtil.distance(me.x, me.y, item.x, item.y) < Settings.lootRadius)) {
                lootCandidates.addElement(item);
            }
        }

        if (lootCandidates.size() > 0) {
            int startX = me.x;
            int startY = me.y;
            Mob focus = me.mobFocus;
            int index = 0;
            nextItem:
            while (index < lootCandidates.size()) {
                sleep(10L);
                GroundItem item = (GroundItem) lootCandidates.elementAt(index);
                Actor.goTo(item.x, TileMap.groundY(item.x, item.y));
                me.itemFocus = item;
                // Tries stop early when the item reaches state 2, is finished, or AutoControl
                // reports the pick done.
                for (int tries = 0; tries < 4 && item.state != 2 && !item.finished; tries++) {
                    Service.getInstance().pickItem(item.typeId);
                    if (AutoControl.isPickDone()) {
                        break;
                    }
                    // Stop looting altogether when a player shows up or the character dies.
                    if (isPlayerNear(me.x, me.y) || me.hp <= 0) {
                        break nextItem;
                    }
                }
                // Items are marked finished even when the pick failed, so the same item is not
                // chased again.
                item.finished = true;
                item.elapsedTime = System.currentTimeMillis();
                index++;
            }

            // The labelled break also lands here, so the character still walks back to where
            // looting began.
            sleep(100L);
            Actor.goTo(startX, startY);
            me.mobFocus = focus;
        }
    }

    /**
     * Works only on map 22, travelling there first with zone -2, which leaves the zone unchanged.
     * With a pet present it opens menu 12, 3, 0 and advances; otherwise it casts the first
     * inactive skill with template id 67 to 72 and advances.
     */
    protected final void useBuffs() {
        if (TileMap.mapId != 22) {
            goToMap(22, -2, -1, -1);
            return;
        }
        Actor me;
        if ((me = Actor.getMine()).pet != null) {
            GameScene.openMenu(12, 3, 0);
            AutoControl.advance();
            return;
        }
        Object skills[] = snapshot(me.skills);
        for (int i = 0; i < skills.length; i++) {
            Skill skill;
            if ((skill = skills[i] instanceof Skill ? (Skill) skills[i] : null) != null
                    && skill.template != null
                    && !skill.isActive()
                    && skill.template.id >= 67
                    && skill.template.id <= 72) {
                Service.getInstance().selectSkill(skill.template.id);
                Service.getInstance().castSelf();
                AutoControl.advance();
                break;
            }
        }

        sleep(200L);
    }

    /**
     * True while the character can recover, is below full hp and carries a buff of template type
     * 12; runAttack, runCombatStep and lootItems hold off while it holds.
     */
    protected static boolean isRecovering() {
        Actor me;
        if ((me = Actor.getMine()).canRecover && me.hp < me.maxHp) {
            Object buffs[] = snapshot(me.buffs);
            for (int i = 0; i < buffs.length; i++) {
                Buff buff;
                if ((buff = buffs[i] instanceof Buff ? (Buff) buffs[i] : null) != null
                        && buff.template != null
                        && buff.template.type == 12) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An interrupt ends the pause early and is swallowed, leaving the thread's interrupt status
     * cleared.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
        return;
    }

    public String toString() {
        return "";
    }

    /**
     * -1 after reset; the ranges 134 to 138, 162 to 165 and 157 to 159 change how useReturnItem,
     * saveStatus and chooseTarget behave.
     */
    public int statusCode;
    /**
     * The zone last requested or confirmed, or -1 after reset.
     */
    public int targetZone;
    /**
     * When true, encodeFlags returns -1, chooseTarget uses its level-and-position ordering, and
     * marked-mob hunting is skipped.
     */
    public boolean disabled;
    public boolean inParty;
    public int rangeLimit;
    public long gameTime;
    public long lastUpdateTime;
    public int lastX;
    public int lastY;
    /**
     * Position before the last walk; runAttack returns here after a dodge that finds nothing.
     */
    private int prevX;
    private int prevY;
    public BotBehavior linkedBehavior;
    public static boolean followMode;
    /**
     * The fallback and reference skill for pickSkill, set by reset and shared by all behaviors.
     */
    public static volatile Skill defaultSkill;
    private static volatile Skill skillSlot1;
    private static volatile Skill skillSlot2;
    private static volatile Skill skillSlot3;
    private static volatile Skill skillSlot4;
    public static boolean isBusy;
    /**
     * Marked elite, boss and other noted mobs, filled by markForAttention and pruned by
     * isDangerNear.
     */
    public static Vector pendingMobs = new Vector();
    /**
     * Players toggled by trackPlayer and checked by isPlayerNear.
     */
    private static Vector trackedPlayers = new Vector();
    public static int activeCount;
    private static boolean waitingForRevive = false;
    private static long reviveWaitStart = -1L;
    /**
     * Scratch target lists rebuilt before each attack and sent with it; showEffect reads them too.
     */
    public static Vector selectedMobs = new Vector();
    public static Vector selectedPlayers = new Vector();
    protected long lastActionTime = 0L;
    protected long lastSkillTime = 0L;
    protected long lastNotifyTime = 0L;
    public static boolean autoLooting = false;
    /**
     * Id last selected with remember set, or -1 when none.
     */
    private int lastSkillId = -1;
    private long lastSkillSent = 0L;
    private long lastAutoSkillTime = 0L;
    private long lastMoveTime = 0L;
    private Mob currentTarget;
    private String stateName = "IDLE";
    private boolean targetUnreachable;
    private int targetX = -1;
    private int targetY = -1;
    /**
     * Eight mobs that recently failed to land, each with an expiry time in the matching slot of
     * recentTargetExpiry.
     */
    private Mob recentTargets[] = new Mob[8];
    private long recentTargetExpiry[] = new long[8];
    /**
     * Rotation counter used when all eight recent slots are still live.
     */
    private int recentIndex;
    /**
     * Zone state: 0 idle, 1 waiting for the zone list, 2 waiting for the requested zone.
     */
    private int zoneStep;
    private int pendingZone = -1;
    private int requestedZone = -1;
    private long zoneRequestTime;
    private long zoneListTime;
    /**
     * Earliest time isZoneDue may report true after a zone request or confirmation.
     */
    private long zoneDeadline;
    protected boolean autoTargetActive = false;
    private static Vector lootCandidates = new Vector();
    /**
     * Shared 1 ms throttle for switchZone and nextZone.
     */
    public static long lastZoneChangeTime = 0L;
    private byte packetType;
    private ByteArrayInputStream packetBytes;
    private DataInputStream packetReader;
    /**
     * Last status saved by saveStatus, starting at 134.
     */
    public static int lastStatus = 134;
}
