// Stand-in for the JSR-184 M3G VertexBuffer: keeps which arrays are set; nothing is drawn.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions, normals;
    private VertexArray[] texCoords = new VertexArray[2];

    /**
     * Scale and bias are ignored, unlike M3G.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }
}
