public class PatrolBehavior extends BotBehavior {
    protected void onTick() {
    }
}
