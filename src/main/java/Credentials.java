public class Credentials {
    public static String account;
    public static String password;
}
