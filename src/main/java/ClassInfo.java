/**
 * A character class (ids 0..6; 6 can revive party members).
 */
public class ClassInfo {
    /**
     * Starts at 0 on every new Actor's ClassInfo.
     */
    public int id;
}
