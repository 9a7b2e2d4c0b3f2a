/**
 * GameConnection.startThreads' long-lived pump: wakes about once a second (or when woken) and runs the
 * watchdog, until a new connect clears pumpActive.
 */
final class PumpTask implements Runnable {
    private final GameConnection owner;

    public PumpTask(GameConnection owner) {
        this.owner = owner;
    }

    public void run() {
        // Checked once per wake, so clearing pumpActive ends the loop within about a second plus
        // one watchdog check.
        while (GameConnection.pumpActive) {
            GameConnection.waitMillis(1000L);
            GameConnection.pumpWoken = true;
            owner.checkWatchdog();
        }
        // Set false only after the loop has ended.
        GameConnection.pumpStarted = false;
    }
}
