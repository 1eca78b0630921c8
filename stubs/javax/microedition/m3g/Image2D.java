// Stand-in for the JSR-184 M3G Image2D: holds the format and the image source (here the resource name); no pixels.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private int format;
    private Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
