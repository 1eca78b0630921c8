// Stand-in for the JSR-184 M3G VertexArray: the data is not kept, since nothing is drawn.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    /**
     * Arguments unchecked; M3G validates them.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }
}
