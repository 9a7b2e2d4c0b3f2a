/*
 * Loads every picture once, into static fields, when the class is first used, each through
 * GameCanvas.loadImage. The static block then loads the sprite sheet only when
 * Controller.spriteSheet is still null, so a sheet set earlier is kept.
 */
import javax.microedition.lcdui.Image;

/**
 * The pictures the effects draw (src/main/resources/hd): the trails of the homing missiles
 * (StatusIcon, one frame per row), the effect sheet (Effects) and the sprite sheet of the game
 * screen (Controller.spriteSheet, the missiles' bodies).
 */
public class IconSheets {
    public static Image dotSheet = GameCanvas.loadImage("/hd/iconDot.png");
    public static Image bigIconSheet = GameCanvas.loadImage("/hd/iconBig.png");
    public static Image wideIconSheet = GameCanvas.loadImage("/hd/iconWide.png");
    public static Image smallIconSheet = GameCanvas.loadImage("/hd/iconSmall.png");
    public static Image smallAltIconSheet = GameCanvas.loadImage("/hd/iconSmallAlt.png");
    public static Image squareIconSheet = GameCanvas.loadImage("/hd/iconSquare.png");
    static Image effectSheet = GameCanvas.loadImage("/hd/effects.png");

    static {
        // Runs after the field initialisers above, once per class load.
        if (Controller.spriteSheet == null) {
            Controller.spriteSheet = GameCanvas.loadImage("/hd/sprites.png");
        }
    }
}
