/*
 * Decodes each incoming game message by its type and writes the result into the shared game state.
 * This covers the character list and the login steps, the bag, item templates and infos, effect
 * data and images, and the world: map, mobs, players, npcs, ground items, party, own character,
 * skills and buffs. onPacket dispatches and then closes the packet once the reader returns;
 * unknown types are skipped. Each reader must take the fields in exactly the order the server
 * writes them, since every read advances one stream. Connection failures and losses go to
 * ReconnectManager when a reconnect applies; otherwise a message is shown.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * Receives every message of the game connection (the table is in README.md) and hands it to the
 * part of the program that it concerns.
 */
public class GameListener {
    /** The one listener set on GameConnection. */
    static final GameListener instance = new GameListener();

    /** Decodes an image (PNG) from the server; null when the bytes are none. */
    public static Image createImage(byte[] data) {
        try {
            // Null or empty bytes give null without trying to decode; invalid image bytes make
            // Image.createImage throw IllegalArgumentException, a RuntimeException, so they also
            // give null.
            return data == null || data.length == 0 ? null : Image.createImage(data, 0, data.length);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void onPacket(Packet packet) throws Exception {
        // The stream is taken once and passed to the reader, which reads the fields in the
        // server's order.
        DataInputStream in = packet.getInputStream();
        switch (packet.type) {
            case 2: readCharacterList(in); break;
            case 4: enterGame(in); break;
            case 5: showServerText(in.readUTF()); break;
            case 127: break; // ping answer: GameConnection has already marked the link alive
            case 19: readBag(in); break;
            case 80: readItemTemplates(in); break;
            case 81: readItemInfos(in); break;
            case 70: readVoiceTicket(in); break;
            // All effect types share one reader, which tells them apart by type.
            case 61: case 63: case 64: case 65: case 67: readEffect(packet.type, in); break;
            case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16:
            case 17: case 18: case 20: case 21: case 46: readWorld(packet.type, in); break;
            default:
                break;
        }
        packet.close();
    }

    /** 19: the bag into ItemStore (menu and item filter) and the own character's bag (Item per slot). */
    private void readBag(DataInputStream in) throws IOException {
        ItemStore store = ItemStore.getInstance();
        // The store reads the whole message, and the bag below is rebuilt from it.
        store.read(in);
        Actor me = Actor.getMine();
        if (me == null) return;
        // One Item per slot index; slots with no item stay null.
        Item[] bag = new Item[store.slots];
        synchronized (store) { // the item filter removes from the store on the game thread
            for (int i = 0; i < store.items.size(); i++) {
                StoredItem it = (StoredItem) store.items.elementAt(i);
                // Items whose index lies past the slot count are skipped; with 20 slots, an item
                // at index 20 is left out.
                if (it.index >= bag.length) continue;
                Item item = new Item();
                item.template = it.template;
                item.index = it.index;
                bag[it.index] = item;
            }
        }
        // The whole array is replaced at once, so me.bag is either the old bag or the complete new
        // one.
        me.bag = bag;
    }

    /**
     * The world messages 6-18, 20, 21 and 46 (README): the map, mobs, players, npcs, ground items, zone
     * populations, party, own character, skills and buffs into Actor, TileMap and GameScene; 15 and
     * 16 go to the running behavior.
     */
    private void readWorld(int type, DataInputStream in) throws IOException {
        TileMap.awaitUpdates();
        // me is null before message 4; the cases about the own character then read nothing more.
        Actor me = Actor.getMine();
        switch (type) {
            case 6: {
                LoadingScreen.visible = true;
                // The old map's objects are cleared first, while the loading screen is shown.
                GameScene.clearMap();
                // cols stays 0 until the new tiles, links and sizes are in place and is set last,
                // so code that sizes the map by cols finds no map in the meantime.
                TileMap.cols = 0;
                TileMap.mapId = in.readShort();
                TileMap.zoneId = in.readByte();
                // The zone count sizes a new population array whose counts stay 0 until message
                // 14.
                GameScene.getInstance().zonePopulation = new int[in.readByte()];
                TileMap.town = in.readBoolean();
                TileMap.status = in.readByte();
                // Example: tile size 24 with 100 by 50 tiles gives 5000 tiles and a map 2400 by
                // 1200.
                int ts = in.readByte(), cols = in.readShort(), rows = in.readShort();
                int[] tiles = new int[cols * rows];
                for (int i = 0; i < tiles.length; i++) {
                    // Masked to 0..65535, so tile ids above 32767 are not read as negative.
                    tiles[i] = in.readShort() & 0xffff;
                }
                int[] links = new int[in.readByte()];
                for (int i = 0; i < links.length; i++) {
                    links[i] = in.readShort();
                }
                TileMap.links = links;
                TileMap.tiles = tiles;
                TileMap.tileSize = ts;
                TileMap.rows = rows;
                TileMap.cols = cols;
                TileMap.width = cols * ts;
                TileMap.height = rows * ts;
                // The map-change flag is cleared only after the new map is fully set.
                Actor.changingMap = false;
                LoadingScreen.visible = false;
                break;
            }
            case 7: {
                int id = in.readInt();
                Mob mob = null;
                // Looks the mob up by id; the ternary keeps mob null until the id matches, and a
                // match also ends the loop.
                for (int i = 0; i < GameScene.mobs.size() && mob == null; i++) {
                    mob = (Mob) GameScene.mobs.elementAt(i);
                    mob = mob.id == id ? mob : null;
                }
                // An unknown id makes a new mob, which is listed only after all its fields are
                // read, so no half-filled mob is ever listed.
                boolean added = mob == null;
                mob = added ? new Mob() : mob;
                mob.id = id;
                mob.templateId = in.readShort();
                // templateId is set just before, so getTemplate returns this mob's template, which
                // then takes the name and base hp from the message.
                MobTemplate t = mob.getTemplate();
                t.name = in.readUTF();
                t.baseHp = in.readInt();
                mob.level = in.readByte();
                mob.isBoss = in.readBoolean();
                mob.status = in.readByte();
                mob.hp = in.readInt();
                mob.maxHp = in.readInt();
                // The draw position jumps to the new position, so no movement from the old spot is
                // drawn.
                mob.x = mob.drawX = in.readShort();
                mob.y = mob.drawY = in.readShort();
                // Example: flags 5 sets stunned and burn but not slow.
                int flags = in.readByte();
                mob.isStunned = (flags & 1) != 0;
                mob.canSlow = (flags & 2) != 0;
                mob.canBurn = (flags & 4) != 0;
                if (added) {
                    GameScene.mobs.addElement(mob);
                }
                // On every update, a dead mob or one with status 0 is dropped from the bot's
                // attention and a live one is added.
                if (mob.hp <= 0 || mob.status == 0) {
                    BotBehavior.unmarkAttention(mob);
                } else {
                    BotBehavior.markForAttention(mob);
                }
                break;
            }
            case 8: {
                int id = in.readInt();
                // Walks a snapshot while removing from the live list, so removals do not shift the
                // walk; every mob with this id is removed.
                Object[] mobs = BotBehavior.snapshot(GameScene.mobs);
                for (int i = 0; i < mobs.length; i++) {
                    Mob mob = (Mob) mobs[i];
                    if (mob.id == id) {
                        // Status 0 is set on the removed object as well, so code still holding it
                        // sees it as gone.
                        mob.status = 0;
                        GameScene.mobs.removeElement(mob);
                        BotBehavior.unmarkAttention(mob);
                    }
                }
                break;
            }
            case 9: {
                int id = in.readInt();
                Actor a = findPlayer(id);
                // An existing player is updated in place, so the party entries and other
                // references to it stay current.
                boolean added = a == null;
                a = added ? new Actor() : a;
                a.charId = id;
                a.name = in.readUTF();
                a.classInfo.id = in.readByte();
                a.x = in.readShort();
                a.y = in.readShort();
                a.hp = in.readInt();
                a.maxHp = in.readInt();
                a.status = in.readByte();
                a.state = in.readByte();
                a.pkType = in.readByte();
                a.rivalId = in.readInt();
                if (added) {
                    GameScene.actors.addElement(a);
                }
                // The party entry for this character now points at the actor, so a member who
                // appears on the map gets its actor.
                linkParty(id, a);
                BotBehavior.trackPlayer(a);
                break;
            }
            case 10: {
                Actor a = findPlayer(in.readInt());
                if (a != null) {
                    GameScene.actors.removeElement(a);
                    // The member stays in the party list but has no actor while away from this
                    // map, and EscortBehavior's leader lookup then skips it.
                    linkParty(a.charId, null);
                    // Neither condition holds any more, so trackPlayer drops it.
                    a.pkType = 0;
                    a.rivalId = -1;
                    BotBehavior.trackPlayer(a);
                }
                break;
            }
            case 11: {
                GroundItem it = new GroundItem();
                it.typeId = in.readInt();
                it.template = new ItemKind();
                it.template.id = in.readShort();
                it.template.type = in.readByte();
                it.template.stackable = in.readBoolean();
                // The registry's template (80) decides what the item is.
                ItemTemplate t = ItemRegistry.findById((short) it.template.id);
                // When the registry has no template, the message's own type and stackable are
                // kept; for example, a registry template with maxStack 99 makes the item
                // stackable.
                if (t != null) {
                    it.template.type = t.category;
                    it.template.stackable = t.maxStack > 1;
                }
                it.x = in.readShort();
                it.y = in.readShort();
                it.originX = in.readShort();
                it.originY = in.readShort();
                // The drop is placed at the origin and given the item's position as its target.
                it.drop = new MapObject((short) it.typeId, (short) it.template.id, it.originX, it.originY);
                it.drop.setTarget(it.x, it.y);
                // Items are added without checking for duplicates, so an id sent twice is listed
                // twice until message 12 removes both.
                GameScene.groundItems.addElement(it);
                break;
            }
            case 12: {
                int id = in.readInt();
                int picker = in.readInt();
                Object[] items = BotBehavior.snapshot(GameScene.groundItems);
                for (int i = 0; i < items.length; i++) {
                    GroundItem it = (GroundItem) items[i];
                    if (it.typeId == id) {
                        // A nonzero picker marks the item as picked (state 2) before it is
                        // removed; picker 0 keeps its state.
                        it.state = picker != 0 ? 2 : it.state;
                        GameScene.groundItems.removeElement(it);
                    }
                }
                // Only the own character's pickups are passed to AutoControl, with the id even if
                // that item was not listed.
                if (me != null && picker == me.charId) {
                    AutoControl.picked(id);
                }
                break;
            }
            case 13: {
                int id = in.readShort();
                // Npcs are found by a short id kept in typeId; an unknown npc is listed before its
                // fields are read.
                Actor npc = GameScene.findNpc(id);
                if (npc == null) {
                    npc = new Actor();
                    npc.typeId = id;
                    GameScene.npcs.addElement(npc);
                }
                npc.name = in.readUTF();
                npc.x = in.readShort();
                npc.y = in.readShort();
                npc.status = in.readByte();
                break;
            }
            case 14: {
                // Counts are read unsigned, so each zone holds 0 to 255.
                int[] counts = new int[in.readByte()];
                for (int i = 0; i < counts.length; i++) {
                    counts[i] = in.readUnsignedByte();
                }
                GameScene.getInstance().zonePopulation = counts;
                // AutoControl is told only after the new counts are in place.
                AutoControl.zonesArrived();
                break;
            }
            case 15:
            case 16: {
                BotBehavior b = Settings.currentBehavior;
                // The rest of the message is read as raw bytes even when no behavior is running,
                // so the stream is always fully consumed.
                byte[] data = new byte[in.available()];
                in.readFully(data);
                if (b != null) {
                    // Type and data are set before handlePacket so that the behavior has them when
                    // it handles the packet.
                    b.setPacketType((byte) type);
                    b.setPacketData(data);
                    b.handlePacket();
                }
                break;
            }
            case 17: {
                // The party list is rebuilt from nothing; a count of 0 leaves no party.
                GameScene.partyMembers.removeAllElements();
                for (int n = in.readByte(); n > 0; n--) {
                    PartyMember m = new PartyMember();
                    m.charId = in.readInt();
                    // A member gets the own actor, a player on this map, or null when the
                    // character is not here; message 9 links it later.
                    m.actor = me != null && me.charId == m.charId ? me : findPlayer(m.charId);
                    GameScene.partyMembers.addElement(m);
                }
                break;
            }
            case 18:
                // Without an own character these fields are left unread.
                if (me != null) {
                    me.x = in.readShort();
                    me.y = in.readShort();
                    me.hp = in.readInt();
                    me.maxHp = in.readInt();
                    me.mp = in.readInt();
                    me.status = in.readByte();
                    me.pkPoint = in.readShort();
                    me.pkType = in.readByte();
                    me.rivalId = in.readInt();
                    me.enemyId = in.readInt();
                    me.attackRange = in.readShort();
                    me.playTime = in.readInt();
                    me.reviveItems = in.readByte();
                    me.canRecover = in.readBoolean();
                    me.mounted = in.readBoolean();
                    me.dir = in.readByte();
                    String pet = in.readUTF();
                    // An empty name means no pet and is stored as null.
                    me.pet = pet.length() > 0 ? pet : null;
                }
                break;
            case 20:
                if (me != null) {
                    Vector skills = new Vector();
                    for (int n = in.readByte(); n > 0; n--) {
                        byte id = in.readByte();
                        // Known skills are updated in place, so the hotkeys and currentSkill that
                        // point at them stay current; a new skill gets a new template.
                        Skill s = findSkill(me, id);
                        if (s == null) {
                            s = new Skill();
                            s.template = new SkillTemplate();
                            s.template.id = id;
                        }
                        s.template.type = in.readByte();
                        s.template.buffId = in.readByte();
                        s.maxTargets = in.readByte();
                        s.rangeX = in.readShort();
                        s.rangeY = in.readShort();
                        s.coolDown = in.readInt();
                        s.manaCost = in.readShort();
                        int sheet = in.readByte();
                        // Only ids inside skillEffects get an entry, and a sheet of 0 or less sets
                        // that slot to null.
                        if (id >= 0 && id < GameScene.skillEffects.length) {
                            Effect e = sheet > 0 ? new Effect() : null;
                            if (e != null) {
                                e.sheetId = sheet;
                            }
                            GameScene.skillEffects[id] = e;
                        }
                        // Skills missing from the message are dropped, because the list is
                        // rebuilt.
                        skills.addElement(s);
                    }
                    me.skills = skills;
                    // Read after the list is replaced, so these ids look up the new skills; an
                    // unknown id gives null.
                    me.currentSkill = findSkill(me, in.readByte());
                    // Hotkey slots 1 to 4 are filled; slot 0 is not touched.
                    for (int i = 1; i <= 4; i++) {
                        GameScene.hotkeys[i] = findSkill(me, in.readByte());
                    }
                }
                break;
            case 21:
                if (me != null) {
                    Vector buffs = new Vector();
                    // Every buff in this message gets the same startTime: the time the message was
                    // read, in whole seconds since 1970.
                    int now = (int) (System.currentTimeMillis() / 1000L);
                    for (int n = in.readByte(); n > 0; n--) {
                        Buff b = new Buff();
                        b.template = new BuffTemplate();
                        b.template.id = in.readByte();
                        b.template.type = in.readByte();
                        b.template.effectId = in.readByte();
                        b.duration = in.readShort();
                        b.startTime = now;
                        buffs.addElement(b);
                    }
                    me.buffs = buffs;
                }
                break;
            case 46: {
                // The npc's menu (the answer to GameScene.openMenu); the info line shows its first wrapped line.
                short npc = in.readShort();
                // The entry is not kept; only its first text is shown, or an empty line when it
                // has none.
                MenuEntry menu = new MenuEntry((byte) 0, in.readUTF(), "", new String[0], new short[0], npc);
                GameScene.showInfo(menu.texts.length > 0 ? menu.texts[0] : "");
                break;
            }
        }
    }

    /**
     * Linear search by character id over a snapshot; null when the player is not on this map.
     */
    private static Actor findPlayer(int charId) {
        Object[] actors = BotBehavior.snapshot(GameScene.actors);
        for (int i = 0; i < actors.length; i++) {
            if (((Actor) actors[i]).charId == charId) {
                return (Actor) actors[i];
            }
        }
        return null;
    }

    /**
     * Matches the id against each skill's template id; null when the own character has no such
     * skill.
     */
    private static Skill findSkill(Actor me, int id) {
        Object[] skills = BotBehavior.snapshot(me.skills);
        for (int i = 0; i < skills.length; i++) {
            if (((Skill) skills[i]).template.id == id) {
                return (Skill) skills[i];
            }
        }
        return null;
    }

    // The party member of that character id now stands for actor (null: not on this map).
    private static void linkParty(int charId, Actor actor) {
        // Every member with this id is updated; a character outside the party changes nothing.
        Object[] members = BotBehavior.snapshot(GameScene.partyMembers);
        for (int i = 0; i < members.length; i++) {
            if (((PartyMember) members[i]).charId == charId) {
                ((PartyMember) members[i]).actor = actor;
            }
        }
    }

    /**
     * The effect messages 61, 63-65 and 67 (README): auto effect layouts and images into AutoEffect,
     * skill effect data and images into EffectStore, auto effects and homing missiles onto
     * Screen.loadQueue.
     */
    private void readEffect(int type, DataInputStream in) throws IOException {
        if (type == 64) {
            // Java evaluates the arguments left to right, so the reads follow the message's field
            // order.
            AutoEffect.spawnEffect(in.readShort(), in.readShort(), in.readShort(), in.readByte(), in.readShort(), in.readByte());
        } else if (type == 65) {
            int x = in.readShort(), y = in.readShort(), kind = in.readByte();
            // Kind 2 carries a ground position; every other kind names a unit by its id.
            if (kind == 2) {
                GroundUnit ground = new GroundUnit();
                ground.x = in.readShort();
                ground.y = in.readShort();
                HomingMissile.spawnAt(x, y, ground);
                return;
            }
            // The remaining fields are read even when no unit is found, so the stream stays
            // aligned; nothing is spawned in that case.
            AirUnit unit = AirUnit.find(kind, in.readInt());
            boolean isAir = in.readBoolean();
            short level = in.readShort();
            int sprite = in.readShort(), damage = in.readInt(), splash = in.readInt();
            if (unit != null) {
                HomingMissile.spawn(x, y, isAir, level, sprite, damage, splash, unit);
            }
        } else {
            // Only 61 has the kind byte and only 67 has the image id; for the other types they are
            // 0.
            int kind = type == 61 ? in.readByte() : 0;
            short id = in.readShort();
            int imageId = type == 67 ? in.readShort() : 0;
            // The payload comes after its length; readFully throws EOFException if the message is
            // shorter.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            // A 61 with kind 1 is a template; any other 61 is effect data.
            if (type == 61 && kind == 1) {
                AutoEffect.loadTemplate(id, data);
            } else if (type == 61) {
                AutoEffect.storeEffectData(id, data);
            } else if (type == 63) {
                EffectStore.storeData(id, data);
            } else {
                // Only 67 reaches this line, since 64 and 65 are handled above.
                EffectStore.storeImage(id, imageId, data);
            }
        }
    }

    /** 70: the voice ticket (host, port, token, character id); VoiceChat joins that voice server. */
    private void readVoiceTicket(DataInputStream in) throws IOException {
        // The arguments are read left to right, which is the order host, port, token, character
        // id.
        VoiceChat.getInstance().join(in.readUTF(), in.readInt(), in.readUTF(), in.readInt());
    }

    /** 80: item templates into ItemRegistry, their icons into ResourceCache.imageCache. */
    private void readItemTemplates(DataInputStream in) throws Exception {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            // The constructor's arguments are read left to right, matching the message's field
            // order.
            ItemTemplate t = new ItemTemplate(in.readShort(), in.readByte(), in.readByte(), in.readUTF(),
                in.readUTF(), in.readByte(), in.readShort(), in.readShort(), in.readBoolean());
            ItemRegistry.register(t);
            // Each template is followed by its icon bytes with the length first; a length of 0
            // gives no icon and no cache entry.
            byte[] icon = new byte[in.readShort()];
            in.readFully(icon);
            Image image = createImage(icon);
            // Cached under the template id as decimal text.
            if (image != null)
                ResourceCache.imageCache.put(String.valueOf(t.id), image);
        }
    }

    /** 81: item infos into Controller.itemInfos, indexed by their position in the message. */
    private void readItemInfos(DataInputStream in) throws Exception {
        // The whole array is replaced, and entries are found by their position, not by typeId.
        ItemInfo[] infos = new ItemInfo[in.readShort()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new ItemInfo();
            infos[i].typeId = in.readByte();
            infos[i].category = in.readByte();
            infos[i].displayName = in.readUTF();
        }
        Controller.itemInfos = infos;
    }

    /**
     * Starts a login (mainScreen's command, after asking account and password): sets the listener,
     * connects to GameMidlet.IP/PORT unless a link is already up and queues the login, which goes out
     * once the server's key has arrived.
     */
    public static void logIn(String account, String password) {
        Credentials.account = account;
        Credentials.password = password;
        GameConnection conn = GameConnection.getInstance();
        conn.setListener(instance);
        // A link that is already up or connecting is reused, so a second login does not open a
        // second connection.
        if (!conn.isConnected() && !conn.connecting) {
            conn.connect(GameMidlet.IP, GameMidlet.PORT);
        }
        // The status stays until a later message replaces or clears it.
        GameCanvas.showStatus("Đang kết nối...");
        ResourceLoader.getInstance().login(account, password, "2.2.1");
    }

    /** 2: the character list; a reconnect chooses by itself, else the saved name, selectedIndex, the first. */
    private void readCharacterList(DataInputStream in) throws IOException {
        CharacterList list = CharacterList.read(in);
        // During a reconnect the list is still read from the stream, but ReconnectManager makes
        // the choice.
        if (ReconnectManager.isActive()) {
            ReconnectManager.selectCharacter();
            return;
        }
        String name = list.choose();
        if (name == null) {
            GameCanvas.showMessage("Không có nhân vật.");
            return;
        }
        CharacterList.selectedName = name;
        ResourceLoader.getInstance().selectCharacter(name);
        GameCanvas.showStatus(Strings.ENTERING_GAME);
    }

    /**
     * 4: the own character and the map basics (README); then the game screen is current. The world
     * arrives in the messages that follow.
     */
    private void enterGame(DataInputStream in) throws IOException {
        Actor me = new Actor();
        me.charId = in.readInt();
        me.name = in.readUTF();
        me.classInfo.id = in.readByte();
        // The level is read and dropped so that the later fields stay aligned.
        in.readShort(); // level
        me.x = in.readShort();
        me.y = in.readShort();
        me.hp = in.readInt();
        me.maxHp = in.readInt();
        me.mp = in.readInt();
        TileMap.mapId = in.readShort();
        TileMap.zoneId = in.readByte();
        // A new Actor replaces any old one, so nothing from an earlier session carries over.
        Actor.mine = me;
        AirUnit.isOnline = true;
        ConfigKeys.transport = new SocketTransport();
        GameCanvas.needsRelogin = false;
        GameCanvas.state = Controller.IN_GAME;
        // A reconnect keeps its dialogs; a normal login clears the connecting status.
        if (!ReconnectManager.isActive()) {
            GameCanvas.clear();
        }
        Controller.gameScreen.show();
        // The threads start only after the state is set and the game screen is shown.
        GameConnection.getInstance().startThreads();
    }

    /** 5: a server text; the reconnect may consume it. */
    private void showServerText(String text) {
        // Shown only when the reconnect did not handle the text.
        if (!ReconnectManager.handleServerMessage(text)) {
            GameCanvas.showMessage(text);
        }
    }

    public void onConnectFailed() {
        // While a reconnect is active, a failed connect is retried instead of shown.
        if (ReconnectManager.isActive()) {
            ReconnectManager.scheduleRetry();
        } else {
            GameCanvas.showMessage("Không thể kết nối tới máy chủ.");
        }
    }

    public void onConnectionLost() {
        if (ReconnectManager.isReconnectable()) {
            ReconnectManager.scheduleReconnect();
        } else {
            GameCanvas.showMessage("Mất kết nối với máy chủ.");
        }
    }
}
