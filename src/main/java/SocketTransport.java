/**
 * Marks ConfigKeys.transport while the game runs over the socket link.
 */
public class SocketTransport {
}
