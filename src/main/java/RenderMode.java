public class RenderMode {
    public static int NORMAL;
}
