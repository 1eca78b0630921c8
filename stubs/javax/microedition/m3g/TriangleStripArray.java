// Stand-in for the JSR-184 M3G TriangleStripArray: the strips are not kept, since nothing is drawn.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    /**
     * No argument checks, unlike M3G.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
