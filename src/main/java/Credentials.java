/**
 * The account and password of the last login, for a reconnect.
 */
public class Credentials {
    /**
     * Static, so both stay set for later reconnects until overwritten.
     */
    public static String account;
    public static String password;
}
