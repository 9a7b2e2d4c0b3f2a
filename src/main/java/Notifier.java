public class Notifier {
    public static void show(String a0) {}
}
