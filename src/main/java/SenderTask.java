/**
 * Sends the queued packets of one connection generation until that generation ends.
 */
final class SenderTask implements Runnable {
    private final GameConnection owner;
    private final int generation;

    public SenderTask(GameConnection owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    public void run() {
        while (owner.isConnectedGeneration(generation)) {
            // null means nothing is queued for this generation.
            Packet packet = owner.pollMessage(generation);
            if (packet == null) {
                try {
                    // Waits 10 ms when idle, then checks the generation again, so an ended link
                    // stops the loop within about 10 ms.
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
                continue;
            }
            owner.sendForGeneration(generation, packet);
            // Closed right after sendForGeneration returns.
            packet.close();
        }
    }
}
