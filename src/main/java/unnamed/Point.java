/*
 * Integer 2D point with static helpers that take the destination as their first argument; z is
 * stored, but no shown method reads or copies it.
 */
package unnamed;

public final class Point {
    int x;
    int y;
    int z;
    
    public Point() {
    }
    
    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public Point(final Point point) {
        this.x = point.x;
        this.y = point.y;
    }
    
    public static void copy(final Point point, final Point point2) {
        point.x = point2.x;
        point.y = point2.y;
    }
    
    /**
     * Writes point2 minus point3 into point; point may be either input, since each axis is read
     * before it is written.
     */
    public static void subtract(final Point point, final Point point2, final Point point3) {
        point.x = point2.x - point3.x;
        point.y = point2.y - point3.y;
    }
    
    public static int length(final Point point) {
        return Coords.sqrt(Coords.multiply(point.x, point.x) + Coords.multiply(point.y, point.y));
    }
    
    public static boolean sameAs(final Point point, final Point point2) {
        return point.x == point2.x && point.y == point2.y;
    }
}
