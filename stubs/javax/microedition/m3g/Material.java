// Stand-in for the JSR-184 M3G Material: a type only (the game passes null).
package javax.microedition.m3g;

public class Material extends Object3D {
}
