// Stand-in for the JSR-184 M3G Background: keeps the clear colour (0xAARRGGBB).
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;

    public void setColor(int ARGB) {
        color = ARGB;
    }
}
