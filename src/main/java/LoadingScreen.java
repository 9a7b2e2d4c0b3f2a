public class LoadingScreen {
    public static boolean visible;
}
