final class PumpTask implements Runnable {
    public PumpTask(GameConnection a0) {
    }
    public void run() {
    }
}
