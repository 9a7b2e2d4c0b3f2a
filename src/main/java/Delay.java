public class Delay {
    public static void pause(long a0) {}
}
