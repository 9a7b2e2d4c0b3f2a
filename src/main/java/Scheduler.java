/**
 * Starts the threads of the game connection.
 */
public class Scheduler {
    /** Starts the connect thread that GameConnection.connect has just made. */
    public static void start() {
        Thread t = GameConnection.getInstance().connectThread;
        // Does nothing when connect made no thread; starting a thread twice throws
        // IllegalThreadStateException.
        if (t != null) {
            t.start();
        }
    }
}
