/**
 * The picture of a Cooldown: frameId is the frame of Effects that Cooldown.draw draws.
 */
public class SpriteSheet {
    /**
     * Index of the Effects frame drawn; the class's only state.
     */
    public int frameId;
}
