public class ItemTask extends BotBehavior {
    public static Item item;
    public static int mode;
    public static void refresh() {}
    protected void onTick() {
    }
}
