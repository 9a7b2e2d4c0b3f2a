public class ConfigKeys {
    public static int IGNORED_IDS;
    public static int INCLUDED_IDS;
    public static boolean useWidthOverride;
    public static int widthOverride;
    public static boolean useHeightOverride;
    public static int heightOverride;
    public static boolean useDepthOverride;
    public static int depthOverride;
    public static int frameDelay;
    public static ReconnectHook hook;
    public static Object transport;
    public static void parse(byte a0, byte[] a1) {}
    public static void reset() {}
}
