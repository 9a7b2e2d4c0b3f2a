/**
 * Holds whichever of a sheet, a mob or an actor an effect aims at; all three start null.
 */
public class EffectTarget {
    public Sheet sheet;
    public Mob mob;
    public Actor actor;
    public EffectTarget() {
    }
}
