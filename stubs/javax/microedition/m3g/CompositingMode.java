// Stand-in for the JSR-184 M3G CompositingMode: keeps the settings; nothing is drawn.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68; // REPLACE
    private float alphaThreshold;

    public void setBlending(int mode) {
        blending = mode;
    }

    /**
     * Any value is kept, while M3G throws IllegalArgumentException outside [0, 1].
     */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }
}
