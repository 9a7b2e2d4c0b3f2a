/*
 * Checks that effects, missiles and cooldowns arrive from the LoginTest.StandIn server, load their
 * data through the record store and effect caches, and play until they leave Screen.loadQueue. It
 * also checks the binary formats those loaders read, using bytes built here. One login in logIn()
 * is shared by every test, and they all draw on one offscreen canvas. graphics() clears that
 * canvas to black before each paint, and pixel() reads single colours back from it. queued() finds
 * the newest queued effect, which is then awaited until it finishes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Auto effects, skill effects, missiles and cooldowns from the stand-in; the rules under them. */
public class EffectsTest {
    /**
     * Shared by all tests: command() makes the server push a message, and count() tells how many
     * matching requests the client has sent it.
     */
    static LoginTest.StandIn server;
    static Image canvas;

    @BeforeClass
    public static void logIn() throws Exception {
        LoginTest.startMidlet();
        server = new LoginTest.StandIn();
        // Clearing the own actor first means the wait below can only pass once this login has
        // produced a new one.
        Actor.mine = null;
        GameListener.logIn("fx", "pw");
        // Waiting for at least one mob is needed because missileReachesItsTargetAndHits takes
        // mobs.elementAt(0).
        assertTrue(LoginTest.waitFor(() -> Actor.getMine() != null && GameScene.mobs.size() > 0, 8000));
        // Screen-sized, so every drawing position the tests check falls inside it.
        canvas = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    @AfterClass
    public static void stop() {
        // Closes the client connection before its server goes away.
        GameConnection.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void autoEffectLoadsFromTheAnsweredRequestsAndPlaysToItsEnd() throws Exception {
        server.command("effect 5 1");
        // The queued effect stays in loadQueue while it plays, so its removal below means it ran
        // to its end.
        assertTrue(LoginTest.waitFor(() -> queued(AutoEffect.class) != null, 3000));
        Screen e = queued(AutoEffect.class);
        assertTrue(LoginTest.waitFor(() -> !Screen.loadQueue.contains(e), 5000));
        // Each piece must be asked for exactly once, even though the effect is redrawn every frame
        // until it loads.
        assertTrue(LoginTest.waitFor(() -> server.count("effect request id 5 layout") == 1, 3000));
        assertTrue(LoginTest.waitFor(() -> server.count("effect request id 5 image") == 1, 3000));
        // The fetched image must also have been saved under "effauto 5", which
        // imageInTheRecordStoreIsNotRequested relies on.
        assertNotNull(RecordStorage.load("effauto 5"));
    }

    @Test
    public void skillEffectDataReachesSkillEffectThroughTheStore() throws Exception {
        Actor me = Actor.getMine();
        Skill skill = null;
        for (int i = 0; i < me.skills.size(); i++) {
            Skill s = (Skill) me.skills.elementAt(i);
            // Keeps the last skill whose template id is 1; other skills leave the previous choice
            // unchanged.
            skill = s.template.id == 1 ? s : skill;
        }
        GameScene.skillEffects[1].sheetId = 77; // an effect id no other test loads
        BotBehavior.playSkillEffect(me, skill, 0);
        SkillEffect e = EffectPainter.playingOn(me);
        assertEquals(77, e.effectId);
        // Painting is repeated inside the wait because paintTopEff is what moves the load forward,
        // so both images 0 and 1 must have arrived.
        assertTrue(LoginTest.waitFor(() -> {
            e.paintTopEff(graphics(), 88, 120, 0);
            return e.loaded && EffectStore.getImage((short) 77, 0).image != null && EffectStore.getImage((short) 77, 1).image != null;
        }, 5000));
        assertNotNull(((EffectData) EffectStore.dataCache.get("77")).data);
        e.paintTopEff(graphics(), 88, 120, 0); // each frame: a 16x16 part of layer 0 at (-8..-4, -36)
        // With the effect drawn at (88, 120), the part covers y 84..99 and starts at x 80..84, so
        // (90, 92) is inside it for every frame.
        assertTrue(pixel(90, 92) != 0);
        assertTrue(LoginTest.waitFor(() -> server.count("skill effect request id 77 ") == 1, 3000));
        assertTrue(LoginTest.waitFor(() -> server.count("effect image request id 77 image 0 ") == 1, 3000));
        // While it plays, links join the cast's targets (BotBehavior.showEffect, EffectPainter.drawLinks).
        Mob a = new Mob(), b = new Mob();
        // The links are checked at x 85, halfway between the mobs at x 20 and x 150.
        a.drawX = 20;
        b.drawX = 150;
        a.drawY = b.drawY = 60;
        BotBehavior.selectedMobs.addElement(a);
        BotBehavior.selectedMobs.addElement(b);
        me.playEffect(GameScene.skillEffects[1], 3000);
        // With the view at the origin, drawing coordinates equal canvas pixels.
        World.viewX = World.viewY = 0;
        EffectPainter.paint(graphics());
        // Cleared right after painting, so later tests draw no links. The pixel is already on the
        // canvas.
        BotBehavior.selectedMobs.removeAllElements();
        assertEquals(0xffff80, pixel(85, 50));
    }

    @Test
    public void missileReachesItsTargetAndHits() throws Exception {
        Mob mob = (Mob) GameScene.mobs.elementAt(0);
        int hp = mob.hp;
        server.command("missile mob");
        assertTrue(LoginTest.waitFor(() -> queued(HomingMissile.class) != null, 3000));
        Screen m = queued(HomingMissile.class);
        assertTrue(LoginTest.waitFor(() -> !Screen.loadQueue.contains(m), 5000));
        // One hit takes exactly 15 hp off the first mob.
        assertEquals(hp - 15, mob.hp);
    }

    @Test
    public void usedHotkeySkillsCooldownIsActiveForItsDurationOnTheSkillBar() throws Exception {
        Skill s = new Skill();
        s.template = new SkillTemplate();
        s.template.id = 42;
        // 600 ms, so the sleep of 650 ms below outlasts it by 50 ms.
        s.coolDown = 600;
        // The previous hotkey is restored in the finally block, so the other tests keep the skill
        // bar they started with.
        Skill old = GameScene.hotkeys[3];
        GameScene.hotkeys[3] = s;
        try {
            s.lastUse = System.currentTimeMillis(); // as BotBehavior marks a use
            // update() registers the cooldown under the template id 42, which find() then looks
            // up.
            EffectPainter.update();
            Cooldown cd = CooldownRegistry.find((short) 42);
            assertTrue(cd.isActive());
            EffectPainter.paint(graphics()); // slot 3 of 4 at the bottom right: its dark cover below the done part
            int x = GameCanvas.screenWidth - 34, y = GameCanvas.screenHeight - MenuScreen.MARGIN - 4;
            assertEquals(0x333333, pixel(x, y));
            Thread.sleep(650);
            assertFalse(cd.isActive());
            EffectPainter.paint(graphics());
            assertTrue(pixel(x, y) != 0x333333);
        } finally {
            GameScene.hotkeys[3] = old;
        }
    }

    @Test
    public void imageInTheRecordStoreIsNotRequested() throws Exception {
        // The image is saved before the spawn, so loading finds it in the record store and only
        // the layout is requested.
        RecordStorage.save("effauto 9", png(8, 0xff0000));
        AutoEffect.spawnEffect((short) 9, 100, 100, (byte) 1, (short) 0, 1);
        Screen e = queued(AutoEffect.class);
        assertTrue(LoginTest.waitFor(() -> !Screen.loadQueue.contains(e), 5000));
        assertTrue(LoginTest.waitFor(() -> server.count("effect request id 9 layout") == 1, 3000));
        assertEquals(0, server.count("effect request id 9 image"));
    }

    @Test
    public void purgesDropIdleImagesAfterAMinuteAndTemplatesAfterTenMinutes() throws Exception {
        AutoEffect.storeEffectData((short) 11, png(8, 0xff0000));
        AutoEffect.loadTemplate((short) 11, layout(4));
        // Both caches are private statics, so they are read through field(). Their keys are the id
        // as a string.
        Hashtable images = (Hashtable) field("effectCache"), templates = (Hashtable) field("templateCache");
        ((AutoEffectImage) images.get("11")).lastAccess -= 59000;
        ((ResourceEntry) templates.get("11")).loadedAt -= 599000;
        AutoEffect.purgeEffectData();
        AutoEffect.purgeTemplates();
        assertNotNull(images.get("11"));
        assertNotNull(templates.get("11"));
        ((AutoEffectImage) images.get("11")).lastAccess -= 2000;
        ((ResourceEntry) templates.get("11")).loadedAt -= 2000;
        AutoEffect.purgeEffectData();
        AutoEffect.purgeTemplates();
        assertNull(images.get("11"));
        assertNull(templates.get("11"));
    }

    @Test
    public void durationReplacesTheLoopCountAndNegativeLoopsRepeat() throws Exception {
        AutoEffect.loadTemplate((short) 12, layout(4));
        AutoEffect.storeEffectData((short) 12, png(8, 0xff0000));
        long start = System.currentTimeMillis();
        // The arguments are id, x, y, loop count, duration and a final 1. This spawn plays its
        // four-frame layout twice with no duration.
        AutoEffect.spawnEffect((short) 12, 10, 10, (byte) 2, (short) 0, 1);
        Screen twice = queued(AutoEffect.class);
        // Duration 2 replaces the loop count of 2. The effect must outlive the two-loop one and
        // end no sooner than 1900 ms after the start.
        AutoEffect.spawnEffect((short) 12, 10, 10, (byte) 2, (short) 2, 1);
        Screen timed = queued(AutoEffect.class);
        // A loop count of -1 repeats, so this effect is still queued after the timed one ends. It
        // is removed by hand so that it does not stay queued for the other tests.
        AutoEffect.spawnEffect((short) 12, 10, 10, (byte) -1, (short) 0, 1);
        Screen forever = queued(AutoEffect.class);
        assertTrue(LoginTest.waitFor(() -> !Screen.loadQueue.contains(twice), 3000));
        assertTrue(Screen.loadQueue.contains(timed));
        assertTrue(LoginTest.waitFor(() -> !Screen.loadQueue.contains(timed), 4000));
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertTrue(Screen.loadQueue.contains(forever));
        Screen.loadQueue.removeElement(forever);
    }

    @Test
    public void mirroredSkillEffectReflectsItsPartsUnlessNoMirror() throws Exception {
        // png(8, red, blue) is red at x 0..3 and blue at x 4..7. Placed 4 to the right of x 50,
        // the part spans 54..61: red at 55, blue at 61.
        storeSkillEffect(20, 4, false, new byte[] {1, 0, 0, 0, 8, 8}); // image 0, 8x8 from (0, 0)
        EffectStore.storeImage((short) 20, 0, png(8, 0xff0000, 0x0000ff));
        SkillEffect e = new SkillEffect((short) 20, 0, 0, false, false);
        e.paintTopEff(graphics(), 50, 50, 0);
        assertEquals(0xff0000, pixel(55, 52));
        assertEquals(0x0000ff, pixel(61, 52));
        // Mirror flag 2 reflects the part about x 50: it spans 50-4-8 = 38 to 45, with blue first.
        e.paintTopEff(graphics(), 50, 50, 2); // spans 38..45, its colours swapped
        assertEquals(0x0000ff, pixel(39, 52));
        assertEquals(0xff0000, pixel(45, 52));
        e.noMirror = true;
        // With noMirror set, flag 6 draws unreflected, so x 55 is red again.
        e.paintTopEff(graphics(), 50, 50, 6);
        assertEquals(0xff0000, pixel(55, 52));
    }

    @Test
    public void versionOneHeaderReadsPartsAsShortsAnyOtherAsBytes() throws Exception {
        EffectStore.storeImage((short) 21, 44, png(8, 0xff0000, 0x0000ff));
        EffectStore.storeImage((short) 22, 44, png(8, 0xff0000, 0x0000ff));
        // 255, version, part count; a part of image 44, 4x8 from (4, 0): shorts in version 1, else bytes
        storeSkillEffect(21, 0, true, new byte[] {-1, 1, 1, 0, 44, 0, 4, 0, 0, 0, 4, 0, 8});
        // Version 0 takes the same fields as single bytes, and its sequence entry is a byte.
        storeSkillEffect(22, 0, false, new byte[] {-1, 0, 1, 44, 4, 0, 4, 8});
        for (int id = 21; id <= 22; id++) {
            SkillEffect e = new SkillEffect((short) id, 0, 0, false, false);
            e.paintTopEff(graphics(), 50, 50, 0);
            assertTrue(e.loaded);
            // Placed at x 0, the 4-wide part spans 50..53, so x 51 shows source x 5, which is
            // blue.
            assertEquals(0x0000ff, pixel(51, 52)); // from srcX 4 of the image: its blue half
        }
    }

    @Test
    public void sequenceLongerThan127PlaysToItsEnd() throws Exception {
        EffectStore.storeImage((short) 23, 0, png(8, 0xff0000, 0x0000ff));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {1, 0, 0, 0, 8, 8}); // image 0, 8x8 from (0, 0)
        o.writeShort(2); // frame 0: the part at (4, 0); frame 1: at (40, 0)
        o.write(new byte[] {1, 0, 4, 0, 0, 0, 0, 0, 1, 0, 40, 0, 0, 0, 0, 0});
        // 200 does not fit a signed byte (it reads as -56), so the count must be read unsigned for
        // the sequence to play to its end.
        o.writeByte(200); // frame 0 199 times, then frame 1
        // i / 199 is 0 for i 0..198 and 1 for i 199.
        for (int i = 0; i < 200; i++) o.writeShort(i / 199);
        o.write(new byte[7]); // id, tables, offsets
        EffectStore.storeData((short) 23, b.toByteArray());
        SkillEffect e = new SkillEffect((short) 23, 0, 0, false, false);
        // The first paint starts the load, and the updates then advance 199 entries to frame 1.
        e.paintTopEff(graphics(), 50, 50, 0);
        for (int i = 0; i < 199; i++) e.update();
        e.paintTopEff(graphics(), 50, 50, 0);
        // Frame 1 moves the part to x 90..97, so nothing remains at x 55. Its red left half covers
        // x 91.
        assertEquals(0, pixel(55, 52));
        assertEquals(0xff0000, pixel(91, 52));
    }

    // The parts, then one frame with part 0 at (x, 0) on layer 0, the sequence of it, empty tables.
    private static void storeSkillEffect(int id, int x, boolean shortIndex, byte[] parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(parts);
        // One frame, holding one part, at (x, 0).
        o.writeShort(1);
        o.writeByte(1);
        o.writeShort(x);
        o.writeShort(0);
        // The width of the part index must match how the header is read: a short for the version 1
        // header, a byte otherwise.
        if (shortIndex) {
            o.writeShort(0);
        } else {
            o.writeByte(0);
        }
        o.write(new byte[] {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // mirror, layer, sequence 0, tables
        EffectStore.storeData((short) id, b.toByteArray());
    }

    private static Screen queued(Class c) {
        // Scans a copy of the queue from its end, so the newest instance is returned. That is how
        // durationReplacesTheLoopCountAndNegativeLoopsRepeat tells its three spawns apart.
        Object[] q = Screen.loadQueue.toArray();
        for (int i = q.length - 1; i >= 0; i--) {
            if (c.isInstance(q[i])) return (Screen) q[i];
        }
        return null;
    }

    private static ScaledGraphics graphics() {
        ScaledGraphics g = new ScaledGraphics(canvas.getGraphics());
        g.setColor(0);
        // Black everywhere, so a pixel value of 0 means nothing was drawn there.
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        return g;
    }

    private static int pixel(int x, int y) {
        int[] p = new int[1];
        canvas.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so the results compare with plain 0xRRGGBB values.
        return p[0] & 0xffffff;
    }

    // A PNG w wide and 8 high, split into bands of the colours.
    private static byte[] png(int w, int... rgb) throws Exception {
        java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(w, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The band is x * colours / w. For w 8 and two colours, x 0..3 takes the first colour and
        // x 4..7 the second.
        for (int x = 0; x < w; x++) for (int y = 0; y < 8; y++) im.setRGB(x, y, rgb[x * rgb.length / w]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    // An auto effect layout: image (0, 0, 8, 8), one clip with it at (0, 0), frames times clip 0.
    private static byte[] layout(int frames) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {1, 0, 0, 0, 8, 8, 0, 1, 1, 0, 0, 0, 0, 0});
        o.writeShort(frames);
        // Each frame entry is clip 0, written as a two-byte zero.
        o.write(new byte[frames * 2]);
        return b.toByteArray();
    }

    private static Object field(String name) throws Exception {
        // Reads a private static field of AutoEffect; null is passed because no instance is
        // needed.
        java.lang.reflect.Field f = AutoEffect.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
