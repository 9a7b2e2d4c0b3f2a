/**
 * A buff on the own character, stamped in client seconds when it arrived.
 */
public class Buff {
    public BuffTemplate template;
    /**
     * Set on arrival in client seconds; duration is kept beside it.
     */
    public int startTime;
    public int duration;
}
