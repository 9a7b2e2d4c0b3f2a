/**
 * A single callback, onReconnected, with no arguments and no result.
 */
public interface ReconnectHook {
    void onReconnected();
}
