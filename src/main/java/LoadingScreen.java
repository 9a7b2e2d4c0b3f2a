/**
 * True while a map the server sent is being loaded; the game screen then shows a loading line.
 */
public class LoadingScreen {
    /**
     * volatile so a change made on another thread is seen by the next frame.
     */
    public static volatile boolean visible;
}
