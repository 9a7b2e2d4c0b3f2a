public class BuffTemplate {
    public int id;
    public int type;
    public int effectId;
}
