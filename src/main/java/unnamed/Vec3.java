/*
 * Holds a mutable float x, y, z triple; most operations write into a target object instead of
 * returning a new vector, so callers can reuse instances. The static helpers subtract, add,
 * multiply and copy each read and write only matching components, so their target may also be one
 * of their inputs.
 */
package unnamed;

/**
 * Lightweight 3D vector used by geometry generation and orientation helpers.
 */
public final class Vec3 {
    public float x = 0;
    public float y = 0;
    public float z = 0;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Reads only the first three elements; a shorter array throws.
     */
    public Vec3(float[] arr) {
        x = arr[0];
        y = arr[1];
        z = arr[2];
    }

    public Vec3(Vec3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    /**
     * Used only by normalize.
     */
    private float length() {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    /**
     * Does not read all inputs before writing: if this object is also left or right, the later lines
     * read fields already overwritten.
     */
    public final void cross(Vec3 left, Vec3 right) {
        // For example, x = (1,0,0) and y = (0,1,0) give (0,0,1).
        this.x = left.y * right.z - left.z * right.y;
        this.y = left.z * right.x - left.x * right.z;
        this.z = left.x * right.y - left.y * right.x;
    }

    public final void normalize() {
        // A zero-length vector gives an infinite factor, and every component becomes NaN, so
        // callers need a nonzero vector.
        float inverseLength = 1.0f / this.length();
        this.x *= inverseLength;
        this.y *= inverseLength;
        this.z *= inverseLength;
    }

    public static void subtract(Vec3 difference, Vec3 left, Vec3 right) {
        difference.x = left.x - right.x;
        difference.y = left.y - right.y;
        difference.z = left.z - right.z;
    }

    public static void add(Vec3 sum, Vec3 left, Vec3 right) {
        sum.x = left.x + right.x;
        sum.y = left.y + right.y;
        sum.z = left.z + right.z;
    }

    /**
     * Component-wise product, not a dot product: (2,3,4) and (1,0,2) give (2,0,8).
     */
    public static void multiply(Vec3 product, Vec3 left, Vec3 right) {
        product.x = left.x * right.x;
        product.y = left.y * right.y;
        product.z = left.z * right.z;
    }

    public final void setZero() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public static void copy(Vec3 destination, Vec3 source) {
        destination.x = source.x;
        destination.y = source.y;
        destination.z = source.z;
    }

    /**
     * Exact float comparison that ignores y, so points at different heights over the same x, z
     * match.
     */
    public static boolean equalsXZ(Vec3 left, Vec3 right) {
        return left.x == right.x && left.z == right.z;
    }
}
