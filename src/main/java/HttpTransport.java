public class HttpTransport {
}
