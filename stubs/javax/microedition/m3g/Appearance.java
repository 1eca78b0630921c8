// Stand-in for the JSR-184 M3G Appearance: keeps its components; a duplicate shares them but has its own texture slots.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private Material material;
    private Texture2D[] textures = new Texture2D[2];

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public Object3D duplicate() {
        Appearance copy = (Appearance) super.duplicate();
        copy.textures = textures.clone();
        return copy;
    }
}
