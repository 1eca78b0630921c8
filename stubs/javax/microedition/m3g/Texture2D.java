// Stand-in for the JSR-184 M3G Texture2D: keeps its Image2D and settings; nothing is drawn.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private Image2D image;
    private int levelFilter = 208, imageFilter = 210; // FILTER_BASE_LEVEL, FILTER_NEAREST
    private int wrapS = 241, wrapT = 241;            // WRAP_REPEAT
    private int blending = 227;                      // FUNC_MODULATE

    /**
     * No null or size checks, unlike M3G.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
