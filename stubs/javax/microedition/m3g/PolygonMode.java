// Stand-in for the JSR-184 M3G PolygonMode: keeps the settings; nothing is drawn.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;

    private int culling = CULL_BACK;
    private int shading = 165; // SHADE_SMOOTH
    private boolean perspectiveCorrection;

    public void setCulling(int mode) {
        // Any value is accepted; M3G rejects unknown modes.
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
