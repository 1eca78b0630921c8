package unnamed;

/**
 * Two vectors and a flag; used by the blueprints in Geometry.faces.
 */
public final class Tile {
    public Vec3 position;
    public Vec3 normal;
    public boolean visible;

    /**
     * Stores the given vectors by reference; callers that share a Vec3 between tiles also share
     * changes to it.
     */
    public Tile(Vec3 position, Vec3 normal, boolean visible) {
        this.position = position;
        this.normal = normal;
        this.visible = visible;
    }
}
