/**
 * Pauses the calling thread.
 */
public class Delay {
    public static void pause(long ms) {
        // Delegates to BotBehavior.sleep, so it behaves exactly like that method.
        BotBehavior.sleep(ms);
    }
}
