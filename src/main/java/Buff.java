public class Buff {
    public BuffTemplate template;
    public int startTime;
    public int duration;
}
