public class EscortBehavior extends BotBehavior {
    protected void onTick() {
    }
}
