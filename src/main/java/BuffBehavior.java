public class BuffBehavior extends BotBehavior {
    protected void onTick() {
    }
}
