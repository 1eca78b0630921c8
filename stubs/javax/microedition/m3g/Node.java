// Stand-in for the JSR-184 M3G Node: a Transformable with a parent Group.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Group parent;

    public Object3D duplicate() {
        Node copy = (Node) super.duplicate();
        copy.parent = null;
        return copy;
    }
}
