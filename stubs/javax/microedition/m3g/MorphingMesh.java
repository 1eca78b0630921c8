// Stand-in for the JSR-184 M3G MorphingMesh: a Mesh that keeps its morph targets; no morphing is done.
package javax.microedition.m3g;

public class MorphingMesh extends Mesh {
    private VertexBuffer[] targets;

    public MorphingMesh(VertexBuffer base, VertexBuffer[] targets, IndexBuffer submesh, Appearance appearance) {
        super(base, submesh, appearance);
        this.targets = targets;
    }

    public VertexBuffer getMorphTarget(int index) {
        return targets[index];
    }
}
