// Stand-in for the JSR-184 M3G Graphics3D: binds a target and draws nothing; clear and render fill the viewport with the background colour.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private int x, y, width, height;

    public static Graphics3D getInstance() {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void clear(Background background) {
        // With no target bound this does nothing, where M3G throws IllegalStateException.
        if (target instanceof Graphics) {
            Graphics g = (Graphics) target;
            g.setColor(background == null ? 0 : background.color & 0xFFFFFF);
            g.fillRect(x, y, width, height);
        }
    }

    public void render(World world) {
        clear(world.getBackground());
    }
}
