/**
 * Marks ConfigKeys.transport for a game link over HTTP (none is made here).
 */
public class HttpTransport {
}
