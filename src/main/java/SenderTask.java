final class SenderTask implements Runnable {
    public SenderTask(GameConnection a0, int a1) {
    }
    public void run() {
    }
}
