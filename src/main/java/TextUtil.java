public class TextUtil {
    public static String replace(String a0, String a1, String a2) { return null; }
}
