/**
 * Puts the current frame on the screen now (GameConnection calls it when its threads start).
 */
public interface Renderer {
    /**
     * Called with no arguments and returns nothing.
     */
    void flush();
}
