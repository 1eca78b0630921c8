// Stand-in for the JSR-184 M3G Camera: a Node; the projection is not kept, since nothing is drawn.
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Arguments go unchecked, while M3G throws IllegalArgumentException for fovy outside (0, 180).
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
