public class SocketTransport {
}
