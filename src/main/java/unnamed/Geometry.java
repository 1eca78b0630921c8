/*
 * Precomputes shared 3D shape data in static fields: a 64-point straight edge, a 64-point quarter
 * circle, and 255 copies of a five-point cross-section rotated about the Y axis. Constructing a
 * Geometry replaces the static rings Vector and then rebuilds all three tables in init(). Because
 * the tables are static, every instance overwrites the same data, and callers read it through the
 * class rather than through an instance.
 */
package unnamed;

import java.util.Vector;

/**
 * Pre-generates reusable line, arc and ring shapes.
 */
public final class Geometry {
    /** Fixed blueprints for the twelve faces. */
    public static final Tile[] faces = new Tile[]{
            new Tile(new Vec3(1, 1, 1), new Vec3(0, 0, 0), false),
            new Tile(new Vec3(1, 1, 1), new Vec3(0, 0, 0), true),
            new Tile(new Vec3(1, 1, 1), new Vec3(0, 0, 0), false),
            new Tile(new Vec3(1, 1, 1), new Vec3(0, 0, 0), true),
            new Tile(new Vec3(1, 1, -1), new Vec3(0, 0, 1), false),
            new Tile(new Vec3(1, 1, -1), new Vec3(0, 0, 1), true),
            new Tile(new Vec3(1, 1, 1), new Vec3(0, 0, 0), false),
            new Tile(new Vec3(1, 1, 1), new Vec3(0, 0, 0), true),
            new Tile(new Vec3(-1, 1, 1), new Vec3(1, 0, 0), false),
            new Tile(new Vec3(-1, 1, 1), new Vec3(1, 0, 0), true),
            new Tile(new Vec3(-1, 1, -1), new Vec3(1, 0, 1), false),
            new Tile(new Vec3(-1, 1, -1), new Vec3(1, 0, 1), true)
    };
    /** Cross-section offsets used to build a tube profile. */
    public static float[] offsetsX = new float[]{
            -0.250f, -0.225f, 0.0f, 0.225f, 0.250f
    };
    /**
     * Paired index by index with offsetsX; each ring point takes its height from here and its
     * radius from offsetsX.
     */
    public static float[] offsetsY = new float[]{
            0.0f, 0.200f, 0.350f, 0.200f, 0.0f
    };
    /** Points along a straight segment. */
    public static Vec3[] linePoints;
    /** Points along a quarter circle. */
    public static Vec3[] arcPoints;
    /** Prebuilt rings: the cross-section rotated around the Y axis. */
    public static Vector rings = null;
    /**
     * Number of rotation steps in a full turn; set in buildRings before the Vector is filled.
     */
    private int ringCount;

    public Geometry() {
        // A fresh Vector is needed first, because buildRings appends its slots with addElement
        // rather than setting them.
        rings = new Vector();
        init();
    }

    private void init() {
        buildLine();
        buildArc();
        buildRings();
    }

    /** Builds 64 quarter-circle points of radius halfTile. */
    private static void buildArc() {
        // Dividing by 63 rather than 64 makes index 63 land on exactly 90 degrees, so the arc
        // covers both endpoints; each step is about 0.0249 rad.
        float step = (float) (Math.PI / 2 / 63);
        arcPoints = new Vec3[64];
        for (int i = 0; i < 64; i++) {
            arcPoints[i] = new Vec3();
            arcPoints[i].x = (float) (ChessBoard.halfTile * Math.cos(step * i));
            arcPoints[i].z = (float) (ChessBoard.halfTile * Math.sin(step * i));
        }
        // The float cos of pi/2 is not exactly zero, so the last point is pinned to (0, halfTile)
        // to join cleanly with a neighbouring piece.
        arcPoints[63].x = 0;
        arcPoints[63].z = ChessBoard.halfTile;
    }

    /** Builds 64 straight points from 0 to tileSize at z = halfTile. */
    private static void buildLine() {
        // As with the arc, 63 steps span 64 points, so index 63 reaches the far edge.
        float step = ChessBoard.tileSize / 63;
        linePoints = new Vec3[64];
        for (int i = 0; i < 64; i++) {
            linePoints[i] = new Vec3();
            linePoints[i].x = step * i;
            linePoints[i].z = ChessBoard.halfTile;
        }
        // Pins the end at exactly tileSize, whatever rounding step * 63 carries.
        linePoints[63].x = ChessBoard.tileSize;
    }

    /** Precomputes the ring vertices for every rotation step. */
    private void buildRings() {
        // With 255 steps, 254 * step is about 358.6 degrees, so no ring repeats the first one at
        // 360.
        ringCount = 0xFF;
        for (int index = 0; index < ringCount; index++) {
            rings.addElement(new Vec3[offsetsY.length]);
        }
        // 360 / 255 is about 1.41 degrees per ring.
        double angleStep = Math.toRadians(360.0 / ringCount);
        // The 90-degree start puts ring 0's offsets on the Z axis: a point with offsetsX -0.25
        // becomes x 0 (after snapping), z -0.25.
        double baseAngle = Math.toRadians(90);

        for (int rotationIndex = 0; rotationIndex < ringCount; rotationIndex++) {
            for (int pointIndex = 0; pointIndex < offsetsY.length; pointIndex++) {
                float rotatedX = (float) (offsetsX[pointIndex] * Math.cos(angleStep * rotationIndex + baseAngle));
                float rotatedZ = (float) (offsetsX[pointIndex] * Math.sin(angleStep * rotationIndex + baseAngle));

                // Snapping cancels the tiny cos/sin residues near the axes, for example about
                // -1.5e-17 at 90 degrees, so those coordinates are exactly zero.
                if (Math.abs(rotatedX) < 1e-4) rotatedX = 0;
                if (Math.abs(rotatedZ) < 1e-4) rotatedZ = 0;

                ((Vec3[]) rings.elementAt(rotationIndex))[pointIndex] =
                        new Vec3(rotatedX, offsetsY[pointIndex], rotatedZ);
            }
        }
    }
}
