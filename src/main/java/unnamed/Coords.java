package unnamed;

/**
 * 16.16 fixed-point helpers: 65536 is one cell, speeds are in cells per second.
 */
final class Coords {
    /** Fixed-point product; the long keeps large speeds from overflowing. */
    static int multiply(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    /** Fixed-point square root. */
    static int sqrt(int a) {
        // For 4.0 (262144), shifting by 16 gives 2^34, whose root 131072 is 2.0.
        return (int) Math.sqrt((long) a << 16);
    }

    /** Whole cell to fixed point. */
    static int toWorld(int cell) {
        return cell << 16;
    }
}
