// Stand-in for the JSR-184 M3G Mesh: one submesh; keeps its VertexBuffer and Appearance (shared by duplicates, replaced per copy by setAppearance).
package javax.microedition.m3g;

public class Mesh extends Node {
    private VertexBuffer vertices;
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.appearance = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    /**
     * Ignores index; M3G throws if out of range.
     */
    public Appearance getAppearance(int index) {
        return appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        this.appearance = appearance;
    }
}
