// Stand-in for the JSR-184 M3G Sprite3D: a Node; the image and appearance are not kept, since nothing is drawn.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    /**
     * A null image is accepted; M3G throws.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }
}
