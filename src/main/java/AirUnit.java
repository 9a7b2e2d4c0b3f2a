public class AirUnit {
    public static boolean isOnline;
    public static Object getPlayer() { return null; }
    public static void refresh() {}
    public int x;
    public int y;
    public int height;
    public int state;
    public void takeHit(int a0, int a1, boolean a2, int a3) {}
}
