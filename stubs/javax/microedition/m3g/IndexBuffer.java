// Stand-in for the JSR-184 M3G IndexBuffer: a type only.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
