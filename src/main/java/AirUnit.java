public class AirUnit {
    public static boolean isOnline;
    /** The own character once in the game (AirUnit.isOnline is set with it). */
    public static Object getPlayer() { return Actor.getMine(); }
    /** Applies the saved item filter to the bag now (after the filter panel saves); see ItemStore.applyFilter. */
    public static void refresh() { ItemStore.getInstance().applyFilter(ConfigStore.get(), 0); }
    public int x;
    public int y;
    public int height;
    public int state;
    public void takeHit(int a0, int a1, boolean a2, int a3) {}
}
