final class ReceiverTask implements Runnable {
    public ReceiverTask(GameConnection a0, int a1) {
    }
    public void run() {
    }
}
