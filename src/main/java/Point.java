/**
 * A point on the map.
 */
public class Point {
    public int x;
    public int y;

    /**
     * Stores the coordinates as given, without bounds checks.
     */
    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
