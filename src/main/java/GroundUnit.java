/**
 * A point on the ground that a homing missile flies to (HomingMissile.spawnAt); expired once it
 * arrives.
 */
public class GroundUnit {
    public int x;
    public int y;
    public boolean expired;
}
