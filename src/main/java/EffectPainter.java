/*
 * Ties skill effects to actors and paints them together with the queue and the skill bar. play
 * stores one SkillEffect per actor in the playing table; update, once a frame, advances each one
 * and drops it when finished or when its data is still missing after 5 s, then moves missile
 * targets and refreshes each hotkey's Cooldown. paint, called after the world, shifts g to the map
 * view for the queue and actor effects and keeps g in a static so drawLinks can draw meanwhile,
 * then undoes the shift and draws the skill bar in screen space.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the effects add to the game screen: the queued effects (Screen.loadQueue: auto effects and
 * homing missiles), the skill effects playing on characters with the links to the attack's
 * targets, and the skill bar with a Cooldown per hotkey skill.
 */
public class EffectPainter {
    /** The SkillEffect playing on each Actor (Actor.playEffect). */
    private static final Hashtable playing = new Hashtable();
    /** The graphics the game screen paints with, while paint runs (drawLinks draws on it). */
    private static ScaledGraphics graphics;

    /**
     * Plays the effect's SkillEffect (id = its sheetId) on the actor in place of the one before:
     * end 0 plays one pass, above 0 plays for that many ms.
     */
    static void play(Actor actor, Effect effect, int end) {
        // A null actor or effect, or a sheetId of 0 or less, plays nothing, and any previous
        // effect keeps playing.
        if (actor == null || effect == null || effect.sheetId <= 0) {
            return;
        }
        // A negative end is treated as 0, one pass.
        SkillEffect e = new SkillEffect((short) effect.sheetId, end > 0 ? end : 0, 0, false, false);
        // The start time that update's 5 s load timeout counts from.
        e.timestamp = System.currentTimeMillis();
        playing.put(actor, e);
    }

    /** The SkillEffect playing on the actor, or null. */
    static SkillEffect playingOn(Actor actor) {
        return (SkillEffect) playing.get(actor);
    }

    /**
     * One frame (GameCore.tick): the skill effects advance and end when finished (or when their
     * data has not come within 5 s); the missiles' targets follow their units; the skill bar's
     * cooldowns follow their skills.
     */
    public static void update() {
        long now = System.currentTimeMillis();
        Enumeration actors = playing.keys();
        while (actors.hasMoreElements()) {
            Object actor = actors.nextElement();
            SkillEffect e = (SkillEffect) playing.get(actor);
            e.update();
            // An effect started 6 s ago whose data never loaded is dropped; a loaded one runs
            // until finished.
            if (e.finished || !e.loaded && now - e.timestamp > 5000L) {
                playing.remove(actor);
            }
        }
        AirUnit.followAll();
        Skill[] keys = GameScene.hotkeys;
        // Index 0 is skipped: hotkeys start at index 1.
        for (int i = 1; keys != null && i < keys.length; i++) {
            cooldownOf(keys[i], i);
        }
    }

    /**
     * The Cooldown of a hotkey skill, registered the first time: it starts at the skill's last
     * use and lasts its cooldown; a skill waiting on it makes it flash until it ends.
     */
    static Cooldown cooldownOf(Skill skill, int slot) {
        if (skill == null || skill.template == null) {
            return null;
        }
        // One Cooldown per skill template id, so a skill on two hotkeys shares it and index ends
        // up as the later slot.
        Cooldown cd = CooldownRegistry.find(skill.template.id);
        if (cd == null) {
            cd = new Cooldown();
            cd.id = skill.template.id;
            cd.sprite = new SpriteSheet();
            cd.sprite.frameId = skill.template.id;
            CooldownRegistry.register(cd);
        }
        // Rewritten every frame from the skill, so a changed cooldown or a new use shows at once.
        cd.index = slot;
        cd.duration = skill.coolDown;
        cd.startTime = skill.lastUse;
        // The skill's waiting flag is consumed here and becomes a flash on its Cooldown.
        if (skill.waiting) {
            skill.waiting = false;
            cd.flashing = true;
        }
        return cd;
    }

    /**
     * Paints over the world (Controller.paint, after GameScene.paint): the queue and the skill
     * effects on the map's view (World.viewX/viewY), then the skill bar on the screen.
     */
    public static void paint(ScaledGraphics g) {
        int vx = World.viewX;
        int vy = World.viewY;
        // Map coordinates from here to the finally block, which shifts back before the skill bar.
        g.translate(-vx, -vy);
        graphics = g;
        try {
            Object[] queue;
            // Copied under the queue's lock so painting does not hold it; items added meanwhile
            // wait for the next frame.
            synchronized (Screen.loadQueue) {
                queue = new Object[Screen.loadQueue.size()];
                Screen.loadQueue.copyInto(queue);
            }
            for (int i = 0; i < queue.length; i++) {
                ((Screen) queue[i]).paint(g);
            }
            Actor me = Actor.getMine();
            Enumeration actors = playing.keys();
            while (actors.hasMoreElements()) {
                Actor a = (Actor) actors.nextElement();
                SkillEffect e = playingOn(a);
                if (e == null) {
                    continue;
                }
                // Actors with a negative dir get flip 2, all others 0.
                int flip = a.dir < 0 ? 2 : 0;
                // The bottom part is painted first, then the top, both at the actor's map point.
                e.paintBottomEff(g, a.x, a.y, flip);
                e.paintTopEff(g, a.x, a.y, flip);
                // Only for the own character, and only once the effect's data has loaded, is its
                // sheet kept and passed to BotBehavior.
                if (a == me && a.effect != null && e.loaded) {
                    keepSheet(e);
                    BotBehavior.showEffect(a.effect);
                }
            }
        } catch (RuntimeException ex) {
            // A failing paint is printed instead of stopping the frame; finally still restores g
            // so the skill bar draws.
            System.out.println("effects paint: " + ex);
        } finally {
            graphics = null;
            g.translate(vx, vy);
        }
        paintSkillBar(g);
    }

    /** GameScene.sheets[id - 1] holds the frames of the loaded skill effect id (BotBehavior.showEffect). */
    private static void keepSheet(SkillEffect e) {
        int id = e.effectId;
        Sheet[] sheets = GameScene.sheets;
        // Grows to exactly id entries so sheets[id - 1] exists: id 5 with 3 sheets grows to 5 and
        // keeps the first 3.
        if (sheets == null || sheets.length < id) {
            Sheet[] grown = new Sheet[id];
            if (sheets != null) {
                System.arraycopy(sheets, 0, grown, 0, sheets.length);
            }
            GameScene.sheets = sheets = grown;
        }
        if (sheets[id - 1] == null) {
            sheets[id - 1] = new Sheet();
        }
        // Rebuilt only when the group count differs, so the frames are not copied every frame.
        if (sheets[id - 1].frames == null || sheets[id - 1].frames.length != e.groups.size()) {
            Object[] frames = new Object[e.groups.size()];
            e.groups.copyInto(frames);
            sheets[id - 1].frames = frames;
        }
    }

    /**
     * Draws a line from origin to each point (map places) while the effect of layer (the actor,
     * Actor.getEffectLayer) paints on the game screen; otherwise nothing.
     */
    public static void drawLinks(Vector points, Point origin, Object layer) {
        ScaledGraphics g = graphics;
        // Links show only while paint runs and the layer has a playing effect; through
        // Actor.getEffectLayer the layer is the actor itself.
        if (g == null || points == null || origin == null || layer == null || playing.get(layer) == null) {
            return;
        }
        g.setColor(0xffff80);
        for (int i = 0; i < points.size(); i++) {
            Point p = (Point) points.elementAt(i);
            // Both ends are raised 10 pixels above the map points.
            g.drawLine(origin.x, origin.y - 10, p.x, p.y - 10);
        }
    }

    /** The skill bar: hotkeys 1..4 in slots at the bottom right, over the soft keys. */
    private static void paintSkillBar(ScaledGraphics g) {
        Skill[] keys = GameScene.hotkeys;
        // One row, 12 pixels above the soft key margin.
        int y = GameCanvas.screenHeight - MenuScreen.MARGIN - 12;
        for (int i = 1; keys != null && i < keys.length; i++) {
            // Right-aligned 22 pixels apart with the last hotkey 12 from the right edge; with 5
            // entries, slot 1 sits 3 × 22 = 66 further left.
            int x = GameCanvas.screenWidth - 12 - (keys.length - 1 - i) * 22;
            g.setColor(0x303030);
            g.drawRect(x - 10, y - 10, 19, 19);
            // update() keeps the cooldowns in step each frame; here they are only drawn.
            Skill s = keys[i];
            // Only a skill with a template has a Cooldown; an empty slot draws its frame alone.
            Cooldown cd = s == null || s.template == null ? null : CooldownRegistry.find(s.template.id);
            if (cd != null) {
                cd.draw(x, y, g);
            }
        }
    }
}
