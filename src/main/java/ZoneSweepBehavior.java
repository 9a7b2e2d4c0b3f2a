public class ZoneSweepBehavior extends BotBehavior {
    protected void onTick() {
    }
}
