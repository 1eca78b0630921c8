// Stand-in for the JSR-184 M3G Object3D: keeps the user ID; find, duplicate and animate as the game calls them.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    private int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Searches this object and, for a Group, its subtree. */
    public Object3D find(int userID) {
        // Checks only this object; M3G also searches referenced objects.
        return this.userID == userID ? this : null;
    }

    /** Animation tracks are not kept, so nothing changes. */
    public int animate(int time) {
        return 0;
    }

    /** A shallow copy: referenced objects are shared (subclasses copy what they own). */
    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }
}
