/**
 * The picture of a Cooldown: frameCount is the frame of Effects that Cooldown.draw draws.
 */
public class SpriteSheet {
    public int frameCount;
}
