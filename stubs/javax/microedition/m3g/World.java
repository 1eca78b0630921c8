// Stand-in for the JSR-184 M3G World: a Group that keeps its active Camera and Background.
package javax.microedition.m3g;

public class World extends Group {
    private Camera activeCamera;
    private Background background;

    /**
     * Null is accepted; M3G throws.
     */
    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
