/*
 * Holds the static state of the current map, which the message handlers fill and the game screen
 * reads, and draws that state as plain shapes. paint() clamps a view around the own character and
 * publishes it in World.view*. It then draws tiles, ground items, npcs, players, mobs and the own
 * body in that order, so later shapes cover earlier ones. Every list is copied with
 * BotBehavior.snapshot before it is walked, so other threads may change the Vectors during a
 * paint. clearMap must run on a map or zone change.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * What the server told of the current map: other players, npcs, mobs, ground items, the party,
 * the own hotkeys and the zone populations. The game screen paints it with paint().
 */
public class GameScene {
    /** Other players on this map. */
    public static Vector actors = new Vector();
    public static Vector mobs = new Vector();
    public static Vector groundItems = new Vector();
    public static Vector partyMembers = new Vector();
    static Vector npcs = new Vector();
    /** Hotkey skills 1..4. */
    public static Skill[] hotkeys = new Skill[5];
    public static Sheet[] sheets;
    /** Effect of each skill id, played when a skill is cast. */
    public static Effect[] skillEffects = new Effect[128];
    /** Players in each zone of the map. */
    public int[] zonePopulation = new int[0];
    private static String info = "";

    /**
     * The one instance returned by getInstance; zonePopulation lives on it.
     */
    private static final GameScene instance = new GameScene();

    public static GameScene getInstance() {
        return instance;
    }

    public static Actor findNpc(int id) {
        Object[] list = BotBehavior.snapshot(npcs);
        for (int i = 0; i < list.length; i++) {
            // Returns the first npc whose typeId matches, or null when none does.
            if (((Actor) list[i]).typeId == id) {
                return (Actor) list[i];
            }
        }
        return null;
    }

    public static void openMenu(int npc, int menu, int option) {
        Service.getInstance().openMenu(npc, menu, option);
    }

    /** Sets the info line of the game screen. */
    public static void showInfo(String text) {
        // Null becomes the empty string, which text() skips, so no info line is drawn.
        info = text == null ? "" : text;
    }

    /** Asks the server for the own character again. */
    public void refresh() {
        Service.getInstance().requestCharacter();
    }

    /** Empties the lists a map or zone change makes stale. */
    static void clearMap() {
        actors.removeAllElements();
        mobs.removeAllElements();
        groundItems.removeAllElements();
        npcs.removeAllElements();
        BotBehavior.clearAttention();
        BotBehavior.clearTrackedPlayers();
        for (int i = 0; i < partyMembers.size(); i++) {
            PartyMember m = (PartyMember) partyMembers.elementAt(i);
            // Only a member whose actor is the own character keeps it; the other members' actors
            // belonged to the old map and are dropped.
            m.actor = m.actor == Actor.getMine() ? m.actor : null;
        }
    }

    /**
     * Paints the map around the own character in plain shapes: standable tiles, ground items,
     * npcs, players and mobs with names and hp, then the info line and the auto-play marker.
     */
    public static void paint(ScaledGraphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setColor(0x102030);
        g.fillRect(0, 0, w, h);
        Actor me = Actor.getMine();
        // Without an own character, only the background is painted.
        if (me == null) {
            return;
        }
        g.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Example with w 240: me.x 100 gives 100 - 120 = -20, clamped to 0. On a map 1000 wide,
        // me.x 950 gives 830, clamped to 760. A map narrower than the screen always gives 0.
        int vx = clamp(me.x - w / 2, TileMap.width - w);
        // The vertical bound is the map height less half the screen height, unlike the horizontal
        // one.
        int vy = clamp(me.y - h / 2, TileMap.height - h / 2);
        World.viewX = vx;
        World.viewY = vy;
        World.viewWidth = w;
        World.viewHeight = h;
        int ts = TileMap.tileSize;
        int[] tiles = TileMap.tiles;
        int cols = TileMap.cols;
        // Starts at the tile that holds the view's top-left corner and stops past the view or the
        // map edge. With ts 24 and vy 50, rows start at 2.
        for (int r = vy / ts; r * ts < vy + h && r < TileMap.rows; r++) {
            for (int c = vx / ts; c * ts < vx + w && c < cols; c++) {
                // An index past the array reads as 0, which is never filled.
                int f = r * cols + c < tiles.length ? tiles[r * cols + c] : 0;
                // Only tiles with bit 2 are filled; bit 0x4000 picks the second colour.
                if ((f & 2) != 0) {
                    g.setColor((f & 0x4000) != 0 ? 0x804040 : 0x6b4f2a);
                    g.fillRect(c * ts - vx, r * ts - vy, ts, ts);
                }
            }
        }
        Object[] list = BotBehavior.snapshot(groundItems);
        for (int i = 0; i < list.length; i++) {
            GroundItem it = (GroundItem) list[i];
            // Each paint moves the drop by one step, so the drop's speed follows the frame rate.
            it.step();
            int x = it.drop.startX, y = it.drop.startY;
            // The icon is looked up by the template id as a string. When icons are off or no image
            // is cached, a gold square is drawn instead.
            Image img = GameCanvas.iconsDisabled ? null : (Image) ResourceCache.imageCache.get(String.valueOf(it.template.id));
            if (img == null) {
                g.setColor(0xffd700);
                g.fillRect(x - vx - 3, y - vy - 6, 6, 6);
            } else if (x != it.x || y != it.y) {
                g.drawImage(img, x - vx, y - vy, Graphics.BOTTOM | Graphics.HCENTER);
            } else { // landed: on its tile (ItemIcon, made once)
                if (it.icon == null) {
                    // Tile coordinates come from a fixed 24, not TileMap.tileSize, and sit one row
                    // above the item.
                    it.icon = new ItemIcon(x / 24, y / 24 - 1);
                    it.icon.itemId = it.template.id;
                }
                // ItemIcon draws in map coordinates, so the graphics are shifted by the view and
                // then shifted back.
                g.translate(-vx, -vy);
                it.icon.draw(g);
                g.translate(vx, vy);
            }
        }
        list = BotBehavior.snapshot(npcs);
        for (int i = 0; i < list.length; i++) {
            Actor a = (Actor) list[i];
            drawBody(g, a.x - vx, a.y - vy, 0x30c030, a.name, 0, 0);
        }
        list = BotBehavior.snapshot(actors);
        for (int i = 0; i < list.length; i++) {
            Actor a = (Actor) list[i];
            drawBody(g, a.x - vx, a.y - vy, 0x4080ff, a.name, a.hp, a.maxHp);
        }
        list = BotBehavior.snapshot(mobs);
        for (int i = 0; i < list.length; i++) {
            Mob m = (Mob) list[i];
            // Mobs with a level above 0, and bosses, are magenta; the rest are red.
            drawBody(g, m.drawX - vx, m.drawY - vy, m.level > 0 || m.isBoss ? 0xff00ff : 0xe03030,
                    m.getTemplate().name, m.hp, m.maxHp);
            // The mob the own character is focused on gets a white frame around its body.
            if (m == me.mobFocus) {
                g.setColor(0xffffff);
                g.drawRect(m.drawX - vx - 8, m.drawY - vy - 22, 16, 22);
            }
        }
        // The own body is drawn last, so it stays on top.
        drawBody(g, me.x - vx, me.y - vy, 0xffffff, me.name, me.hp, me.maxHp);
        g.setColor(0xffffff);
        text(g, "Map " + TileMap.mapId + " khu " + TileMap.zoneId + (LoadingScreen.visible ? " ..." : ""), 2, 2, Graphics.TOP | Graphics.LEFT);
        text(g, info, 2, 16, Graphics.TOP | Graphics.LEFT);
        BotBehavior b = Settings.currentBehavior;
        // The red dot and AUTO label appear only while a behavior is set.
        if (b != null) {
            g.setColor(0xff4040);
            g.fillRect(w - 8, 4, 5, 5);
            g.setColor(0xffff00);
            text(g, "AUTO " + b + " " + Settings.infoValue, w - 11, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Keeps v within 0..max; a negative max (a map smaller than the screen) gives 0.
     */
    private static int clamp(int v, int max) {
        return v > max ? (max > 0 ? max : 0) : (v < 0 ? 0 : v);
    }

    // A body of 12x20 standing on (x, y), an hp bar over it and the name over that.
    private static void drawBody(ScaledGraphics g, int x, int y, int color, String name, int hp, int maxHp) {
        g.setColor(color);
        g.fillRect(x - 6, y - 20, 12, 20);
        if (maxHp > 0) {
            g.setColor(0x600000);
            g.fillRect(x - 10, y - 25, 20, 3);
            g.setColor(0x00e000);
            // The product is taken in long so that 20 * hp cannot overflow; for example, hp 50 of
            // 200 gives 5 pixels. An hp above maxHp draws a bar wider than 20.
            g.fillRect(x - 10, y - 25, hp <= 0 ? 0 : (int) (20L * hp / maxHp), 3);
        }
        g.setColor(0xffffff);
        text(g, name, x, y - 27, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void text(ScaledGraphics g, String s, int x, int y, int anchor) {
        if (s != null && s.length() > 0) {
            // The text goes to the raw Graphics, so logical coordinates are multiplied by
            // ScaledGraphics.scale here. The font is also set on the raw Graphics.
            g.graphics.drawString(s, x * ScaledGraphics.scale, y * ScaledGraphics.scale, anchor);
        }
    }
}
