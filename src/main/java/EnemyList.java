public class EnemyList {
    public static boolean contains(String a0) { return false; }
}
