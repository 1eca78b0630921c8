// Stand-in for the JSR-184 M3G Group: keeps its children; find and duplicate cover the subtree.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector<Node> children = new Vector<Node>();

    /**
     * Adds the child with no checks, whereas M3G throws IllegalArgumentException for a child that
     * already has a parent.
     */
    public void addChild(Node child) {
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (children.removeElement(child))
            child.parent = null;
    }

    public Node getChild(int index) {
        return children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++)
            found = getChild(i).find(userID);
        return found;
    }

    /** Copies the children deeply. */
    public Object3D duplicate() {
        Group copy = (Group) super.duplicate();
        copy.children = new Vector<Node>();
        for (int i = 0; i < children.size(); i++)
            copy.addChild((Node) getChild(i).duplicate());
        return copy;
    }
}
