/*
 * objects refers to the same Vector as GameScene.actors when the class loads, not to a copy.
 */
import java.util.Vector;

/**
 * The objects of the map others look at (the players of GameScene.actors) and the view the game
 * screen last painted, in map pixels.
 */
public class World {
    public static Vector objects = GameScene.actors;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
}
