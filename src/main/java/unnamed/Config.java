package unnamed;

/**
 * Fixed direction and neighbour tables shared by the rules, the HUD and the camera.
 */
final class Config {
    /** One-cell step per heading: 0 up, 1 right, 2 down, 3 left. */
    static final byte[][] directions = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /** The same four steps as Points; must equal directions. */
    static final Point[] turnPoints = {new Point(0, -1), new Point(1, 0), new Point(0, 1), new Point(-1, 0)};

    /** The 8 cells around a target, clockwise from the top-left. */
    static final byte[][] ringOffsets = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};

    /** No marker cell. */
    static final Point emptyCell = new Point(-1, -1);

    /** A head cell not yet stepped: (0, 0), not emptyCell. */
    static final Point unsetPoint = new Point();
}
