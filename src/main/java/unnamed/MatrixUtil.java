package unnamed;

import javax.microedition.m3g.Transform;

/**
 * Shares static scratch vectors and one output array, so it is not reentrant across threads.
 */
final class MatrixUtil {
    private static Vec3 scratchA;
    private static Vec3 scratchB;
    private static Vec3 scratchC;

    private static float[] matrix = null;
    
    static {
        MatrixUtil.matrix = new float[16];
        MatrixUtil.scratchC = new Vec3();
        MatrixUtil.scratchB = new Vec3();
        MatrixUtil.scratchA = new Vec3();
    }
    
    /**
     * Builds a look-at camera matrix: Z points from target to eye, X is up crossed with Z, Y
     * completes the frame, and eye is the translation. Each call returns and overwrites the same
     * array, so callers must use it before the next call. If eye equals target, or up is parallel
     * to eye minus target, normalize gets a zero vector.
     */
    public static final float[] buildMatrix(final Vec3 eye, final Vec3 target, final Vec3 up) {
        Vec3.subtract(MatrixUtil.scratchC, eye, target);
        MatrixUtil.scratchC.normalize();
        MatrixUtil.scratchA.cross(up, MatrixUtil.scratchC);
        MatrixUtil.scratchA.normalize();
        MatrixUtil.scratchB.cross(MatrixUtil.scratchC, MatrixUtil.scratchA);
        MatrixUtil.matrix[0] = MatrixUtil.scratchA.x;
        MatrixUtil.matrix[1] = MatrixUtil.scratchB.x;
        MatrixUtil.matrix[2] = MatrixUtil.scratchC.x;
        MatrixUtil.matrix[3] = eye.x;
        MatrixUtil.matrix[4] = MatrixUtil.scratchA.y;
        MatrixUtil.matrix[5] = MatrixUtil.scratchB.y;
        MatrixUtil.matrix[6] = MatrixUtil.scratchC.y;
        MatrixUtil.matrix[7] = eye.y;
        MatrixUtil.matrix[8] = MatrixUtil.scratchA.z;
        MatrixUtil.matrix[9] = MatrixUtil.scratchB.z;
        MatrixUtil.matrix[10] = MatrixUtil.scratchC.z;
        MatrixUtil.matrix[11] = eye.z;
        MatrixUtil.matrix[12] = 0.0f;
        MatrixUtil.matrix[13] = 0.0f;
        MatrixUtil.matrix[14] = 0.0f;
        MatrixUtil.matrix[15] = 1.0f;
        return MatrixUtil.matrix;
    }
    
    /**
     * Returns a new 3-element array holding elements 3, 7 and 11 of the row-major 4x4 matrix, the
     * translation.
     */
    public static float[] getTranslation(final Transform transform) {
    	float[] elements = new float[16];
        float[] translation = new float[3];
        transform.get(elements);
        translation[0] = elements[3];
        translation[1] = elements[7];
        translation[2] = elements[11];
        return translation;
    }
}
