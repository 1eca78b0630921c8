// Stand-in for the JSR-184 M3G Loader: a PNG resource gives an Image2D; an .m3g resource gives one plain placeholder scene
// (the model art is not available); a missing resource throws IOException.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        in.close();
        // The kind is chosen here by file name, while M3G tells it from the content.
        if (!name.endsWith(".m3g"))
            return new Object3D[] {new Image2D(Image2D.RGBA, name)};
        // World: 0 Group->MorphingMesh, 1 Group->[Mesh, Group->Mesh], 2 Group->Mesh
        World world = new World();
        world.addChild(group(new MorphingMesh(new VertexBuffer(), new VertexBuffer[] {new VertexBuffer()}, strip(), appearance(name))));
        Group middle = group(mesh(name));
        middle.addChild(group(mesh(name)));
        world.addChild(middle);
        world.addChild(group(mesh(name)));
        return new Object3D[] {new Camera(), new Background(), world};
    }

    private static Group group(Node child) {
        Group group = new Group();
        group.addChild(child);
        return group;
    }

    private static Mesh mesh(String name) {
        return new Mesh(new VertexBuffer(), strip(), appearance(name));
    }

    private static TriangleStripArray strip() {
        return new TriangleStripArray(0, new int[] {3});
    }

    private static Appearance appearance(String name) {
        Appearance appearance = new Appearance();
        appearance.setPolygonMode(new PolygonMode());
        appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGBA, name)));
        return appearance;
    }
}
