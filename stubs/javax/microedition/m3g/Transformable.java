// Stand-in for the JSR-184 M3G Transformable: keeps translation, orientation, scale and the generic matrix; composes them as T*R*S*M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float tx, ty, tz;
    private float sx = 1, sy = 1, sz = 1;
    private float qx, qy, qz, qw = 1; // orientation as a quaternion
    private float[] matrix;           // generic matrix M, replaced (never changed in place) by setTransform; null = identity

    public void setTranslation(float x, float y, float z) {
        tx = x; ty = y; tz = z;
    }

    public void translate(float x, float y, float z) {
        tx += x; ty += y; tz += z;
    }

    public void getTranslation(float[] xyz) {
        xyz[0] = tx; xyz[1] = ty; xyz[2] = tz;
    }

    public void setScale(float x, float y, float z) {
        sx = x; sy = y; sz = z;
    }

    public void scale(float x, float y, float z) {
        sx *= x; sy *= y; sz *= z;
    }

    public void getScale(float[] xyz) {
        xyz[0] = sx; xyz[1] = sy; xyz[2] = sz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        qx = qy = qz = 0;
        qw = 1;
        postRotate(angle, ax, ay, az);
    }

    /** R = R * rotation(angle degrees about the axis). */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis is ignored here; M3G throws for a nonzero angle.
        if (angle == 0 || len == 0)
            return;
        double half = Math.toRadians(angle) / 2;
        float s = (float) (Math.sin(half) / len), c = (float) Math.cos(half);
        float bx = ax * s, by = ay * s, bz = az * s;
        float x = qw * bx + qx * c + qy * bz - qz * by;
        float y = qw * by + qy * c + qz * bx - qx * bz;
        float z = qw * bz + qz * c + qx * by - qy * bx;
        qw = qw * c - qx * bx - qy * by - qz * bz;
        qx = x; qy = y; qz = z;
    }

    /** Angle in degrees, then the unit axis (all zero for no rotation). */
    public void getOrientation(float[] angleAxis) {
        float s = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
        float inv = s == 0 ? 0 : 1 / s;
        angleAxis[0] = (float) Math.toDegrees(2 * Math.atan2(s, qw));
        angleAxis[1] = qx * inv;
        angleAxis[2] = qy * inv;
        angleAxis[3] = qz * inv;
    }

    public void setTransform(Transform transform) {
        // A null argument throws here; M3G resets M to identity.
        matrix = new float[16];
        transform.get(matrix);
    }

    public void getCompositeTransform(Transform transform) {
        float[] o = new float[4];
        getOrientation(o);
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postRotate(o[0], o[1], o[2], o[3]);
        transform.postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
        if (matrix != null)
            transform.postMultiply(matrix);
    }
}
