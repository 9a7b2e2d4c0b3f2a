public class GroundUnit {
    public int x;
    public int y;
    public boolean expired;
}
