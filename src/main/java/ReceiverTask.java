/**
 * Watches one connection generation: fails a connect that hangs, then runs the watchdog (pings,
 * stale link, full queue) about once a second while the generation is connected.
 */
final class ReceiverTask implements Runnable {
    /** A connect that takes longer fails. */
    static final long CONNECT_TIMEOUT = 15000L;
    private final GameConnection owner;
    /**
     * The generation watched; once GameConnection moves on, both loops see no match and end.
     */
    private final int generation;

    public ReceiverTask(GameConnection owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    public void run() {
        long start = System.currentTimeMillis();
        while (owner.isConnectingGeneration(generation)) {
            // Measured from the start of run: 15000 ms polled every 100 ms is about 150 checks.
            if (System.currentTimeMillis() - start >= CONNECT_TIMEOUT) {
                System.out.println("Connect timed out");
                // Fails only this generation; returning skips the watchdog loop.
                owner.handleFailure(generation, true);
                return;
            }
            pause(100L);
        }
        // Reached when connecting ends; after a failure this loop does not run.
        while (owner.isConnectedGeneration(generation)) {
            owner.checkWatchdog();
            pause(1000L);
        }
    }

    private static void pause(long ms) {
        try {
            // An interruption is ignored; the loop conditions alone decide when to stop.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
