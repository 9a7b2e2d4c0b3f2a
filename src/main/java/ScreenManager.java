/**
 * The screen item that has the focus; the quick menu clears it when it opens.
 */
public class ScreenManager {
    /**
     * Held as a plain Object; readers cast it.
     */
    public static Object current;
}
