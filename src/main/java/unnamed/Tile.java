package unnamed;

/**
 * Two vectors and a flag; used by the blueprints in Geometry.faces.
 */
public final class Tile {
    public Vec3 scale;
    public Vec3 offset;
    public boolean reversed;

    /**
     * Stores the given vectors by reference; callers that share a Vec3 between tiles also share
     * changes to it.
     */
    public Tile(Vec3 scale, Vec3 offset, boolean reversed) {
        this.scale = scale;
        this.offset = offset;
        this.reversed = reversed;
    }
}
