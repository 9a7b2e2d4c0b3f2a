public class Scheduler {
    public static void start() {}
}
