/*
 * Builds and rebuilds the 3D scene of a level board with the M3G API: a tiled floor quad, wall
 * meshes, a posed model group, flat decal quads and billboard sprites, all under the root group
 * returned by getRoot. The constructor loads the wall texture, the wall model pieces, the decal
 * meshes and the sprite templates once. setLevel then transposes a byte grid, sizes the floor with
 * a margin, asks the scene for nodes of item codes, builds walls from negative codes and places
 * decorations from fixed layout tables. clearLevel swaps the four child groups for empty ones so
 * the next setLevel starts from a bare board. Most placed nodes are duplicates of templates built
 * earlier, so the templates stay reusable across levels.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Static fields hold configuration set once in the static initializer; instance fields hold the
 * groups, templates and grids of the board currently shown.
 */
public final class ChessBoard {
   /**
    * World units per grid cell. halfTile is derived from it once in the static block, so changing
    * tileSize later would not update halfTile.
    */
   public static float tileSize;
   public static float halfTile;
   /**
    * Empty floor cells on each side of the level. Positions add it as world units without
    * multiplying by tileSize, which matches a cell count only while tileSize is 1.
    */
   public static int margin;
   private static String boardTexturePath;
   private static String wallTexturePath;
   private static String wallModelPath;
   private static String decoPathPrefix;
   private static String decalPathPrefix;
   /**
    * Edge length in world units of each decal quad, indexed like the decal image numbers; it must
    * have at least decalCount entries.
    */
   private static byte[] decalSizes;
   private static byte decoCount;
   private static byte decalCount;
   /**
    * Factor between the short vertex units of wall meshes and world units: lengths are multiplied
    * by it before the cast to short, and the vertex buffer scale divides it back out.
    */
   private static float textureScale;
   private static byte decalIndex0;
   private static byte decalIndex1;
   private static byte decalIndex2;
   private static byte decalIndex3;
   private static byte decalIndex4;
   private static byte decoIndex0;
   private static byte decoIndex1;
   private static byte decoIndex2;
   private static byte decoIndex3;
   private static byte decoIndex4;
   private static byte decoIndex5;
   private static byte decoIndex6;
   private static byte decoIndex7;
   /**
    * Ten layouts, each a list of {column, row, mesh index} triples in level cells that are offset
    * by margin when placed; decoLayouts has the same shape with sprite indices. layoutIndex in
    * setLevel selects the same entry from both tables.
    */
   private static byte[][][] decalLayouts;
   private static byte[][][] decoLayouts;
   private int width;
   private int height;
   private int paddedWidth;
   private int paddedHeight;
   /**
    * Indexed [row][column] over the level without margin. A 1 marks a cell already covered by a
    * wall piece or by the posed group, which keeps each merged wall run from being built again
    * from its later cells.
    */
   private byte[][] occupied;
   /**
    * Scratch values holding the margin-shifted cell column and row while addTileNodes computes a
    * user ID.
    */
   private byte tileColumn;
   private byte tileRow;
   private Group rootGroup;
   private Group boardGroup;
   private Group wallGroup;
   private Group decalGroup;
   private Group decoGroup;
   private Mesh boardMesh;
   /**
    * Holds the group copied from the wall model. It is built once, attached to wallGroup by
    * placeTiles on each level and detached again by clearLevel.
    */
   private Group pieceGroup;
   private Sprite3D decoSprite;
   private Node tileNode;
   private Appearance wallAppearance;
   /**
    * Template wall meshes in the model's child order; placement code uses only elements 0 and 1.
    */
   private Vector wallMeshes;
   private Vector decalMeshes;
   private Vector decoSprites;
   private SnakeScene scene;
   /**
    * A single strip of 8 vertices shared by every wall mesh; boardStrip is a single strip of 4
    * shared by the floor and every decal quad.
    */
   private TriangleStripArray wallStrip;
   private TriangleStripArray boardStrip;
   /**
    * Level grid indexed [row][column], kept from the last setLevel call.
    */
   byte[][] map;

   public ChessBoard(SnakeScene scene) {
      this.width = this.height = this.paddedWidth = this.paddedHeight = 0;
      this.occupied = null;
      this.rootGroup = new Group();
      this.boardGroup = new Group();
      this.wallGroup = new Group();
      this.decalGroup = new Group();
      this.decoGroup = new Group();
      this.boardMesh = null;
      this.pieceGroup = new Group();
      this.decoSprite = null;
      this.wallAppearance = null;
      this.wallMeshes = new Vector();
      this.decalMeshes = new Vector();
      this.decoSprites = new Vector();
      this.scene = scene;
      // The wall appearance must exist before any createWallMesh call, since each wall mesh shares
      // it.
      this.wallAppearance = createAppearance(wallTexturePath);
      this.wallStrip = new TriangleStripArray(0, new int[]{8});
      // Both strips are created before loadDecals runs, because createDecalMesh hands boardStrip
      // to each new Mesh.
      this.boardStrip = new TriangleStripArray(0, new int[]{4});
      this.loadWallModel();
      this.loadDecals();
      this.loadDecoSprites();
      // Floor, walls, decals and sprites each sit in their own group so clearLevel can replace one
      // group per category.
      this.rootGroup.addChild(this.wallGroup);
      this.rootGroup.addChild(this.decalGroup);
      this.rootGroup.addChild(this.decoGroup);
      this.rootGroup.addChild(this.boardGroup);
   }

   /**
    * Rebuilds the board for one level. levelData is indexed [column][row] and is transposed into
    * map[row][column]. Decoration mode 2 adds sprites only, 4 adds decals only, 6 adds both, and
    * any other value adds neither. layoutIndex must be below 10, the number of entries in
    * decalLayouts and decoLayouts.
    */
   public final void setLevel(byte[][] levelData, int layoutIndex, byte decorationMode) {
      // Transposes the input: a levelData of 15 columns by 13 rows becomes map[13][15]. levelData
      // must have at least one column, since its length is read at index 0.
      this.map = new byte[levelData[0].length][levelData.length];

      int column;
      for(int row = 0; row < levelData[0].length; ++row) {
         for(column = 0; column < levelData.length; ++column) {
            this.map[row][column] = levelData[column][row];
         }
      }

      this.width = this.map[0].length;
      this.height = this.map.length;
      this.paddedWidth = this.width + 2 * margin;
      this.paddedHeight = this.height + 2 * margin;
      // Padded sizes are rounded up to even numbers so the floor texture repeats a whole number of
      // times: width 15 gives 15 + 20 = 35, which becomes 36, and the floor repeats 18 times along
      // X.
      this.paddedWidth += this.paddedWidth % 2 == 1 ? 1 : 0;
      this.paddedHeight += this.paddedHeight % 2 == 1 ? 1 : 0;
      // The byte casts limit padded sizes to 127; a larger board would wrap to a negative size.
      this.boardMesh = this.createDecalMesh((byte)this.paddedWidth, (byte)this.paddedHeight, (byte)(this.paddedWidth / 2), (byte)(this.paddedHeight / 2), boardTexturePath);
      // addTileNodes needs boardMesh to be built first, since it adds a duplicate of it as the
      // floor.
      this.addTileNodes(this.map);
      // A fresh occupied grid is allocated before placeTiles, which reads it to skip cells of wall
      // runs it has already merged.
      this.occupied = new byte[this.height][this.width];
      this.placeTiles(this.map);
      switch(decorationMode) {
      case 2:
         this.placeDecos(layoutIndex);
         return;
      case 3:
      case 5:
      default:
         return;
      case 4:
         this.placeDecals(layoutIndex);
         return;
      case 6:
         this.placeDecals(layoutIndex);
         this.placeDecos(layoutIndex);
      }
   }

   /**
    * Resets the board between levels. The pieceGroup is detached first because placeTiles adds it
    * to wallGroup again, and an M3G node can have only one parent.
    */
   public final void clearLevel() {
      this.boardMesh = null;
      this.occupied = null;
      this.wallGroup.removeChild(this.pieceGroup);
      // Each category group is taken out of the root, emptied, dropped and replaced by a new empty
      // Group added back to the root. After this call the root's children are in the order board,
      // wall, decal, deco.
      this.rootGroup.removeChild(this.boardGroup);

      int index;
      for(index = 0; index < this.boardGroup.getChildCount(); ++index) {
         this.boardGroup.removeChild(this.boardGroup.getChild(index));
      }

      this.boardGroup = null;
      // Requests a collection while no group field holds the old nodes, so their meshes and
      // textures can be freed before the next level loads.
      System.gc();
      this.boardGroup = new Group();
      this.rootGroup.addChild(this.boardGroup);
      this.rootGroup.removeChild(this.wallGroup);

      for(index = 0; index < this.wallGroup.getChildCount(); ++index) {
         this.wallGroup.removeChild(this.wallGroup.getChild(index));
      }

      this.wallGroup = null;
      System.gc();
      this.wallGroup = new Group();
      this.rootGroup.addChild(this.wallGroup);
      this.rootGroup.removeChild(this.decalGroup);

      for(index = 0; index < this.decalGroup.getChildCount(); ++index) {
         this.decalGroup.removeChild(this.decalGroup.getChild(index));
      }

      this.decalGroup = null;
      System.gc();
      this.decalGroup = new Group();
      this.rootGroup.addChild(this.decalGroup);
      this.rootGroup.removeChild(this.decoGroup);

      for(index = 0; index < this.decoGroup.getChildCount(); ++index) {
         this.decoGroup.removeChild(this.decoGroup.getChild(index));
      }

      this.decoGroup = null;
      System.gc();
      this.decoGroup = new Group();
      this.rootGroup.addChild(this.decoGroup);
   }

   /**
    * Drives the model group copied in loadWallModel, which is pieceGroup's first child; it fails
    * if that model was not loaded.
    */
   public final void animatePiece(int time) {
      this.pieceGroup.getChild(0).animate(time);
   }

   public final Group getRoot() {
      return this.rootGroup;
   }

   public final int getWidth() {
      return this.width;
   }

   /**
    * Adds the floor quad and, for each cell holding an item code, a node obtained from the scene,
    * placed at the cell position and tagged with a user ID derived from the cell.
    */
   private void addTileNodes(byte[][] tiles) {
      // The floor quad starts at the world origin and spans the whole padded board, so level cell
      // (col, row) lies at (col + margin, row + margin).
      this.boardGroup.addChild((Mesh)this.boardMesh.duplicate());

      for(byte row = 0; row < this.height; ++row) {
         for(byte col = 0; col < this.width; ++col) {
            // Codes 16 to 19 and 65 to 70 are placed at the corner of their cell; both branches do
            // the same placement.
            if (tiles[row][col] == 16 || tiles[row][col] == 17 || tiles[row][col] == 18 || tiles[row][col] == 19) {
               this.tileNode = this.scene.selectNode(tiles[row][col]);
               this.tileNode.translate((float)col * tileSize + (float)margin, 0.0F, (float)row * tileSize + (float)margin);
               this.tileColumn = (byte)(col + margin);
               this.tileRow = (byte)(row + margin);
               // The ID uses the unpadded width: with width 15, cell col 2, row 3 gives tileColumn
               // 12, tileRow 13 and ID 13 * 14 + 12 = 194.
               this.tileNode.setUserID(this.tileRow * (this.getWidth() - 1) + this.tileColumn);
               this.scene.getGroup().addChild(this.tileNode);
            }

            if (tiles[row][col] == 69 || tiles[row][col] == 65 || tiles[row][col] == 67 || tiles[row][col] == 66 || tiles[row][col] == 70 || tiles[row][col] == 68) {
               this.tileNode = this.scene.selectNode(tiles[row][col]);
               this.tileNode.translate((float)col * tileSize + (float)margin, 0.0F, (float)row * tileSize + (float)margin);
               this.tileColumn = (byte)(col + margin);
               this.tileRow = (byte)(row + margin);
               this.tileNode.setUserID(this.tileRow * (this.getWidth() - 1) + this.tileColumn);
               this.scene.getGroup().addChild(this.tileNode);
            }

            if (tiles[row][col] == 33 || tiles[row][col] == 32) {
               this.tileNode = this.scene.selectNode(tiles[row][col]);
               // Codes 32 and 33 are placed at the cell centre instead of its corner, and their
               // IDs are offset by 500, so the same cell as above yields 694.
               this.tileNode.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.tileColumn = (byte)(col + margin);
               this.tileRow = (byte)(row + margin);
               this.tileNode.setUserID(this.tileRow * (this.getWidth() - 1) + this.tileColumn + 500);
               this.scene.getGroup().addChild(this.tileNode);
            }
         }
      }

   }

   /**
    * Builds a flat quad in the XZ plane at height 0, from the origin to (sizeX, 0, sizeZ). Byte
    * vertices with scale 1 make each value one world unit and cap the size at 127.
    */
   private Mesh createDecalMesh(byte sizeX, byte sizeZ, byte repeatX, byte repeatZ, String texturePath) {
      byte[] positions = new byte[]{0, 0, 0, sizeX, 0, 0, 0, 0, sizeZ, sizeX, 0, sizeZ};
      // The texture is turned relative to the quad: the second coordinate runs along X from 0 to
      // repeatX, and the first runs from repeatZ at z = 0 down to 0 at z = sizeZ. Repeats above 1
      // rely on the wrapping mode set in createAppearance.
      byte[] texCoords = new byte[]{repeatZ, 0, repeatZ, repeatX, 0, 0, 0, repeatX};
      VertexArray positionArray = new VertexArray(positions.length / 3, 3, 1);
      VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 1);
      positionArray.set(0, positions.length / 3, positions);
      texCoordArray.set(0, texCoords.length / 2, texCoords);
      VertexBuffer buffer;
      (buffer = new VertexBuffer()).setPositions(positionArray, 1.0F, null);
      buffer.setTexCoords(0, texCoordArray, 1.0F, null);
      return new Mesh(buffer, this.boardStrip, createAppearance(texturePath));
   }

   /**
    * Builds a wall of the given world length starting at the local origin and running along +X.
    * For a length of 2.5 the vertices span 0 to 250 in X, 0 to 50 in Y and -25 to 25 in Z, which
    * the 1/100 scale turns into a wall 2.5 long, 0.5 high and 0.5 thick.
    */
   private Mesh createWallMesh(float length) {
      length *= textureScale;
      // The 8 vertices climb the near face at z = -25, cross the top at y = 50 and descend the far
      // face at z = 25, so the strip forms three quads with no bottom and no end caps.
      short[] positions = new short[]{0, 0, -25, (short)length, 0, -25, 0, 50, -25, (short)length, 50, -25, 0, 50, 25, (short)length, 50, 25, 0, 0, 25, (short)length, 0, 25};
      // The second texture coordinate steps 0, 0.33, 0.66, 1 after scaling, giving each of the
      // three faces about a third of the image, while the first repeats the image once per world
      // unit of length.
      short[] texCoords = new short[]{0, 0, (short)length, 0, 0, 33, (short)length, 33, 0, 66, (short)length, 66, 0, 100, (short)length, 100};
      VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
      VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
      positionArray.set(0, positions.length / 3, positions);
      texCoordArray.set(0, texCoords.length / 2, texCoords);
      VertexBuffer buffer;
      (buffer = new VertexBuffer()).setPositions(positionArray, 1.0F / textureScale, null);
      buffer.setTexCoords(0, texCoordArray, 1.0F / textureScale, null);
      return new Mesh(buffer, this.wallStrip, this.wallAppearance);
   }

   /**
    * Loads the first object of the file at path as an Image2D and wraps it in a textured
    * appearance with flat shading and perspective correction. An IOException is printed and not
    * rethrown, and execution continues with image still null.
    */
   private static Appearance createAppearance(String path) {
      Image2D image = null;
      Texture2D texture = null;

      try {
         image = (Image2D)Loader.load(path)[0];
      } catch (IOException e) {
         e.printStackTrace();
      }

      texture = new Texture2D(image);
      texture.setFiltering(210, 210);
      texture.setWrapping(241, 241);
      texture.setBlending(228);
      Appearance appearance;
      (appearance = new Appearance()).setPolygonMode(new PolygonMode());
      appearance.getPolygonMode().setPerspectiveCorrectionEnable(true);
      appearance.getPolygonMode().setCulling(161);
      appearance.getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
      appearance.setTexture(0, texture);
      // Returns a duplicate, so the caller holds its own Appearance object.
      return (Appearance)appearance.duplicate();
   }

   /**
    * Corner template: element 0 shifted a quarter tile toward -X, element 1 shifted a quarter tile
    * toward +X, and a second copy of element 1 turned -90 degrees about Y and shifted a quarter
    * tile toward +Z. With tileSize 1 the quarter tile is 0.25.
    */
   private Group createCornerWalls() {
      Group group = new Group();
      Object mesh = null;
      mesh = (Mesh)((Mesh)this.wallMeshes.elementAt(0)).duplicate();
      ((Mesh)mesh).translate(-halfTile / 2.0F, 0.0F, 0.0F);
      group.addChild((Mesh)((Mesh)mesh).duplicate());
      mesh = (Mesh)((Mesh)this.wallMeshes.elementAt(1)).duplicate();
      ((Mesh)mesh).translate(halfTile / 2.0F, 0.0F, 0.0F);
      group.addChild((Mesh)((Mesh)mesh).duplicate());
      mesh = (Mesh)((Mesh)this.wallMeshes.elementAt(1)).duplicate();
      ((Mesh)mesh).postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
      ((Mesh)mesh).translate(0.0F, 0.0F, halfTile / 2.0F);
      group.addChild((Mesh)((Mesh)mesh).duplicate());
      return group;
   }

   /**
    * Straight template: element 0 shifted a quarter tile toward -X and element 1 shifted a quarter
    * tile toward +X.
    */
   private Group createStraightWalls() {
      Group group = new Group();
      Object mesh = null;
      mesh = (Mesh)((Mesh)this.wallMeshes.elementAt(0)).duplicate();
      ((Node)mesh).translate(-halfTile / 2.0F, 0.0F, 0.0F);
      group.addChild((Mesh)((Mesh)mesh).duplicate());
      mesh = (Mesh)((Mesh)this.wallMeshes.elementAt(1)).duplicate();
      ((Node)mesh).translate(halfTile / 2.0F, 0.0F, 0.0F);
      group.addChild((Mesh)((Mesh)mesh).duplicate());
      return group;
   }

   /**
    * Wall of a computed length whose mesh starts a quarter tile behind the group origin, with a
    * copy of template element 1 placed a quarter tile in front of it.
    */
   private Group createWallGroup(float length) {
      Group group = new Group();
      Object wallMesh = null;
      wallMesh = this.createWallMesh(length);
      ((Mesh)wallMesh).translate(-halfTile / 2.0F, 0.0F, 0.0F);
      group.addChild((Mesh)((Mesh)wallMesh).duplicate());
      Object endMesh = null;
      endMesh = (Mesh)((Mesh)this.wallMeshes.elementAt(1)).duplicate();
      ((Node)endMesh).translate(halfTile / 2.0F, 0.0F, 0.0F);
      group.addChild((Mesh)((Mesh)endMesh).duplicate());
      return group;
   }

   /**
    * Turns negative cell codes into wall geometry under wallGroup and positions the posed group.
    * Codes -16 to -19 place the posed group, -12 to -15 place wall ends with computed lengths, -8
    * to -11 straight pieces, -3 to -7 corner and single pieces, and -2 or -1 merge horizontal or
    * vertical runs into single long meshes.
    */
   private void placeTiles(byte[][] tiles) {
      Node node = null;
      Group cornerWalls = this.createCornerWalls();
      Group straightWalls = this.createStraightWalls();
      // The pose is reset first because postRotate and translate below add to the existing
      // transform; without this a second level would stack onto the previous pose.
      this.pieceGroup.setTranslation(0.0F, 0.0F, 0.0F);
      this.pieceGroup.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
      this.pieceGroup.animate(0);

      for(byte row = 0; row < this.height; ++row) {
         for(byte col = 0; col < this.width; ++col) {
            int runLength = 0;
            float extraLength = 0.0F;
            float offset = 0.0F;
            boolean placed = false;
            // tiles -19..-16 mark where the piece group stands
            boolean piecePlaced = false;
            switch(tiles[row][col]) {
            case -19:
               this.wallGroup.addChild(this.pieceGroup);
               this.pieceGroup.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
               piecePlaced = true;
               break;
            case -18:
               this.wallGroup.addChild(this.pieceGroup);
               this.pieceGroup.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
               piecePlaced = true;
               break;
            case -17:
               this.wallGroup.addChild(this.pieceGroup);
               this.pieceGroup.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
               piecePlaced = true;
               break;
            case -16:
               this.wallGroup.addChild(this.pieceGroup);
               piecePlaced = true;
               break;
            case -15:
               // This case reads the cells on both sides of col, so a -15 tile must not sit in the
               // first or last column; -13 has the same rule, and -14 and -12 need rows on both
               // sides.
               if (tiles[row][col - 1] != -2) {
                  extraLength = halfTile;
               }

               if (tiles[row][col + 1] == -16 || tiles[row][col + 1] == -18) {
                  offset = halfTile / 2.0F;
                  extraLength = offset;
               }

               if (tiles[row][col - 1] == -8 || tiles[row][col - 1] == -10 || tiles[row][col - 1] == -3 || tiles[row][col - 1] == -6) {
                  extraLength += halfTile;
               }

               // For example, left neighbour -8 and right neighbour neither -16 nor -18:
               // extraLength is halfTile plus halfTile, 1.0, so the wall is 1.5 long, then turned
               // 180 degrees so it runs toward -X.
               float wallLength = halfTile + extraLength;
               node = (Node)this.createWallGroup(wallLength).duplicate();
               node.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile + offset, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -14:
               if (tiles[row - 1][col] != -1) {
                  extraLength = halfTile;
               }

               if (tiles[row - 1][col] == -17 || tiles[row - 1][col] == -19) {
                  offset = -halfTile / 2.0F;
                  extraLength = halfTile / 2.0F;
               }

               if (tiles[row + 1][col] == -11 || tiles[row + 1][col] == -9 || tiles[row + 1][col] == -5 || tiles[row + 1][col] == -6) {
                  extraLength += halfTile;
               }

               // Same length rule along columns, reading the rows above and below; the -90 degree
               // turn points the wall along the column.
               node = (Node)this.createWallGroup(halfTile + extraLength).duplicate();
               node.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile + offset);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -13:
               if (tiles[row][col + 1] != -2) {
                  extraLength = halfTile;
               }

               if (tiles[row][col - 1] == -16 || tiles[row][col - 1] == -18) {
                  offset = -halfTile / 2.0F;
                  extraLength = halfTile / 2.0F;
               }

               if (tiles[row][col + 1] == -8 || tiles[row][col + 1] == -10 || tiles[row][col + 1] == -4 || tiles[row][col + 1] == -5) {
                  extraLength += halfTile;
               }

               // With right neighbour -2 and left neighbour not -16 or -18, extraLength stays 0
               // and the wall is halfTile long; this case keeps the default orientation along +X.
               node = (Node)this.createWallGroup(halfTile + extraLength).duplicate();
               node.translate((float)col * tileSize + (float)margin + halfTile + offset, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -12:
               if (tiles[row - 1][col] != -1) {
                  extraLength = halfTile;
               }

               if (tiles[row + 1][col] == -17 || tiles[row + 1][col] == -19) {
                  offset = halfTile / 2.0F;
                  extraLength = halfTile / 2.0F;
               }

               if (tiles[row - 1][col] == -11 || tiles[row - 1][col] == -9 || tiles[row - 1][col] == -3 || tiles[row - 1][col] == -4) {
                  extraLength += halfTile;
               }

               node = (Node)this.createWallGroup(halfTile + extraLength).duplicate();
               node.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile + offset);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -11:
               // Codes -11, -10, -9 and -8 are the same straight template turned 0, 90, -180 and
               // -90 degrees about Y around the cell centre.
               node = (Node)straightWalls.duplicate();
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -10:
               node = (Node)straightWalls.duplicate();
               node.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -9:
               node = (Node)straightWalls.duplicate();
               node.postRotate(-180.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -8:
               node = (Node)straightWalls.duplicate();
               node.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -7:
               // A single copy of template element 0 placed a quarter tile before the cell centre
               // in X, with no rotation.
               node = (Node)((Mesh)this.wallMeshes.elementAt(0)).duplicate();
               node.translate((float)col * tileSize + (float)margin + halfTile / 2.0F, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -6:
               // Codes -6, -5, -4 and -3 are the corner template turned 90, -180, -90 and 0
               // degrees about Y.
               node = (Node)cornerWalls.duplicate();
               node.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -5:
               node = (Node)cornerWalls.duplicate();
               node.postRotate(-180.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -4:
               node = (Node)cornerWalls.duplicate();
               node.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -3:
               node = (Node)cornerWalls.duplicate();
               node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
               placed = true;
               break;
            case -2:
               if (this.occupied[row][col] == 0) {
                  // merge a horizontal run of wall tiles into one mesh
                  int end = col;
                  byte tile = tiles[row][end];

                  // Rows are scanned left to right, so the first -2 reached is the left end of its
                  // run. A run of three -2 cells starting at col 4 marks cols 4, 5 and 6, leaves
                  // runLength 3, and stops at the first different tile or at the board edge.
                  while (tile == -2 && end < this.width) {
                     this.occupied[row][end] = 1;
                     ++end;
                     if (end < this.width) {
                        tile = tiles[row][end];
                     }

                     ++runLength;
                  }

                  // The mesh is runLength + halfTile long and starts a quarter tile before the
                  // run's first cell, so the run above spans x = 13.75 to 17.25 with margin 10.
                  node = this.createWallMesh((float)runLength + halfTile);
                  node.translate((float)col * tileSize + (float)margin - halfTile / 2.0F, 0.0F, (float)row * tileSize + (float)margin + halfTile);
                  placed = true;
               }
               break;
            case -1:
               if (this.occupied[row][col] == 0) {
                  // merge a vertical run of wall tiles into one mesh
                  int end = row;
                  byte tile = tiles[end][col];

                  // Rows are scanned top to bottom, so the first -1 reached in a column is the top
                  // of its vertical run; the mesh is built along X and turned -90 degrees to run
                  // along +Z.
                  while (tile == -1 && end < this.height) {
                     this.occupied[end][col] = 1;
                     ++end;
                     if (end < this.height) {
                        tile = tiles[end][col];
                     }

                     ++runLength;
                  }

                  node = this.createWallMesh((float)runLength + halfTile);
                  node.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
                  node.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin - halfTile / 2.0F);
                  placed = true;
               }
               break;
            default:
               break;
            }

            // The posed group is translated after its rotation, so it ends up centred on its cell
            // whatever direction it faces.
            if (piecePlaced) {
               this.pieceGroup.translate((float)col * tileSize + (float)margin + halfTile, 0.0F, (float)row * tileSize + (float)margin + halfTile);
               this.occupied[row][col] = 1;
            }

            if (placed) {
               // The node is duplicated on insertion, so the cornerWalls and straightWalls
               // templates and the template meshes stay unparented for reuse.
               this.wallGroup.addChild((Node)node.duplicate());
            }
         }
      }

   }

   /**
    * Loads the wall model file and expects a World as its third object whose children are Groups
    * each wrapping a Mesh as first child. Each mesh is switched to flat, unlit, uncorrected
    * rendering and copied into wallMeshes in child order, and the third child group is also copied
    * into pieceGroup.
    */
   private void loadWallModel() {
      Object3D[] objects = null;

      try {
         objects = Loader.load(wallModelPath);
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The loop stops one short of the World's child count, so the last child is never taken as a
      // template.
      for(int index = 0; index < ((World)objects[2]).getChildCount() - 1; ++index) {
         Mesh mesh;
         (mesh = (Mesh)((Group)((World)objects[2]).getChild(index)).getChild(0)).getAppearance(0).getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
         mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
         mesh.getAppearance(0).getTexture(0).setBlending(228);
         // Dropping normals and material leaves the meshes unlit, so they are drawn with texture
         // colour only.
         mesh.getVertexBuffer().setNormals(null);
         mesh.getAppearance(0).setMaterial(null);
         mesh = (Mesh)mesh.duplicate();
         // Translation is cleared so the offsets applied later in the template builders and in
         // placeTiles are exact.
         mesh.setTranslation(0.0F, 0.0F, 0.0F);
         this.wallMeshes.addElement(mesh);
      }

      ((Mesh)((Group)((World)objects[2]).getChild(2)).getChild(0)).getAppearance(0).getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
      ((Mesh)((Group)((World)objects[2]).getChild(2)).getChild(0)).getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
      ((Mesh)((Group)((World)objects[2]).getChild(2)).getChild(0)).getVertexBuffer().setNormals(null);
      ((Mesh)((Group)((World)objects[2]).getChild(2)).getChild(0)).getAppearance(0).setMaterial(null);
      ((Mesh)((Group)((World)objects[2]).getChild(2)).getChild(0)).getAppearance(0).getTexture(0).setBlending(228);
      // This copy becomes pieceGroup's child 0, the node animatePiece drives.
      this.pieceGroup.addChild((Group)((Group)((World)objects[2]).getChild(2)).duplicate());
   }

   /**
    * Builds one sprite template per deco image, all sharing one appearance with an alpha-tested
    * compositing mode. Images are named by index, so decoCount 8 loads deco_0 to deco_7 under the
    * deco prefix.
    */
   private void loadDecoSprites() {
      Image2D image = null;
      Appearance appearance;
      (appearance = new Appearance()).setCompositingMode(new CompositingMode());
      appearance.getCompositingMode().setBlending(64);
      appearance.getCompositingMode().setAlphaThreshold(1.0F);

      for(int index = 0; index < decoCount; ++index) {
         try {
            image = (Image2D)Loader.load(decoPathPrefix + index + ".png")[0];
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.decoSprite = new Sprite3D(true, image, appearance);
         // This offset and scale stay on each template and add to the placement applied in
         // placeDecos.
         this.decoSprite.translate(0.1F, 0.2F, 0.1F);
         this.decoSprite.scale(0.5F, 0.5F, 0.5F);
         this.decoSprites.addElement(this.decoSprite.duplicate());
      }

   }

   /**
    * Adds one duplicate decal quad per entry of the chosen layout; entry[2] selects the mesh and
    * must be below decalCount.
    */
   private void placeDecals(int layoutIndex) {
      byte[] entry = null;

      for(int index = 0; index < decalLayouts[layoutIndex].length; ++index) {
         entry = decalLayouts[layoutIndex][index];
         Mesh mesh;
         (mesh = (Mesh)((Mesh)this.decalMeshes.elementAt(entry[2])).duplicate()).translate(0.0F, 0.01F, 0.0F);
         // Entry {3, 3, 0} gives a 2 by 2 quad with its corner at (13, 0.01, 13), covering x and z
         // from 13 to 15.
         mesh.translate(tileSize * (float)entry[0] + (float)margin, 0.0F, tileSize * (float)entry[1] + (float)margin);
         this.decalGroup.addChild(mesh);
      }

   }

   /**
    * Builds decalCount quads, each square with edge decalSizes[index] and its texture shown once,
    * so the last one, index 4, is 4 by 4.
    */
   private void loadDecals() {
      for(int index = 0; index < decalCount; ++index) {
         this.decalMeshes.addElement(this.createDecalMesh(decalSizes[index], decalSizes[index], (byte)1, (byte)1, decalPathPrefix + index + ".png"));
      }

   }

   /**
    * Adds one duplicate sprite per entry of the chosen layout; entry[2] must be below decoCount.
    */
   private void placeDecos(int layoutIndex) {
      for(int index = 0; index < decoLayouts[layoutIndex].length; ++index) {
         byte[] entry = decoLayouts[layoutIndex][index];
         this.decoSprite = (Sprite3D)((Sprite3D)this.decoSprites.elementAt(entry[2])).duplicate();
         // translate adds to the template offset, so entry {2, 5, 0} ends at (2 + 10 + 0.1, 0.2, 5
         // + 10 + 0.1) = (12.1, 0.2, 15.1).
         this.decoSprite.translate((float)entry[0] * tileSize + (float)margin, 0.0F, (float)entry[1] * tileSize + (float)margin);
         this.decoGroup.addChild(this.decoSprite);
      }

   }

   static {
      tileSize = 1.0F;
      // Computed from tileSize at class load, giving 0.5; the quarter-tile offsets used throughout
      // are halfTile / 2, that is 0.25.
      halfTile = tileSize / 2.0F;
      margin = 10;
      boardTexturePath = "/chess.png";
      wallTexturePath = "/wall_64X64.png";
      wallModelPath = "/walls.m3g";
      decoPathPrefix = "/deco_";
      decalPathPrefix = "/decal_";
      decalSizes = new byte[]{2, 2, 2, 2, 4};
      decoCount = 8;
      decalCount = 5;
      // With 100 units per world unit, a wall's 50 unit height and thickness become 0.5 in the
      // world.
      textureScale = 100.0F;
      decalIndex0 = 0;
      decalIndex1 = 1;
      decalIndex2 = 2;
      decalIndex3 = 3;
      decalIndex4 = 4;
      decoIndex0 = 0;
      decoIndex1 = 1;
      decoIndex2 = 2;
      decoIndex3 = 3;
      decoIndex4 = 4;
      decoIndex5 = 5;
      decoIndex6 = 6;
      decoIndex7 = 7;
      // Coordinates are in level cells before the margin is added; placeDecals and placeDecos do
      // not check them against the level size.
      decalLayouts = new byte[][][]{{{3, 3, decalIndex0}, {14, 9, decalIndex1}, {1, 8, decalIndex2}, {12, 1, decalIndex2}, {19, 5, decalIndex3}, {7, 4, decalIndex4}}, {{9, 8, decalIndex0}, {13, 16, decalIndex0}, {17, 1, decalIndex1}, {5, 17, decalIndex1}, {4, 10, decalIndex2}, {7, 2, decalIndex3}, {15, 10, decalIndex4}}, {{2, 14, decalIndex0}, {17, 9, decalIndex1}, {5, 19, decalIndex1}, {10, 5, decalIndex2}, {14, 2, decalIndex3}, {8, 10, decalIndex3}, {2, 4, decalIndex4}, {15, 17, decalIndex4}}, {{15, 13, decalIndex0}, {5, 11, decalIndex1}, {17, 19, decalIndex1}, {13, 4, decalIndex2}, {3, 17, decalIndex2}, {8, 8, decalIndex3}, {10, 16, decalIndex3}, {2, 4, decalIndex4}}, {{8, 8, decalIndex0}, {2, 15, decalIndex0}, {4, 1, decalIndex1}, {9, 13, decalIndex1}, {15, 4, decalIndex2}, {4, 19, decalIndex2}, {1, 5, decalIndex3}, {15, 15, decalIndex3}, {1, 7, decalIndex4}, {14, 11, decalIndex4}}, {{3, 3, decalIndex0}, {11, 18, decalIndex0}, {13, 8, decalIndex1}, {19, 19, decalIndex1}, {20, 3, decalIndex2}, {2, 12, decalIndex2}, {4, 16, decalIndex2}, {8, 11, decalIndex3}, {16, 16, decalIndex3}, {9, 2, decalIndex4}, {1, 19, decalIndex4}}, {{7, 1, decalIndex0}, {17, 13, decalIndex0}, {4, 11, decalIndex1}, {6, 20, decalIndex1}, {20, 1, decalIndex2}, {11, 15, decalIndex2}, {9, 9, decalIndex3}, {11, 8, decalIndex3}, {1, 6, decalIndex4}, {18, 18, decalIndex4}}, {{2, 2, decalIndex0}, {22, 20, decalIndex0}, {17, 1, decalIndex1}, {11, 19, decalIndex1}, {15, 12, decalIndex2}, {1, 18, decalIndex2}, {9, 9, decalIndex3}, {24, 11, decalIndex3}, {16, 17, decalIndex3}, {18, 6, decalIndex4}, {7, 13, decalIndex4}}, {{12, 2, decalIndex0}, {22, 10, decalIndex0}, {5, 14, decalIndex0}, {20, 11, decalIndex1}, {13, 18, decalIndex1}, {3, 5, decalIndex2}, {9, 9, decalIndex3}, {16, 5, decalIndex4}, {0, 9, decalIndex4}, {18, 15, decalIndex4}}, {{7, 1, decalIndex0}, {22, 15, decalIndex0}, {16, 16, decalIndex0}, {18, 2, decalIndex1}, {6, 10, decalIndex1}, {1, 5, decalIndex2}, {10, 6, decalIndex3}, {20, 7, decalIndex4}, {11, 12, decalIndex4}, {1, 15, decalIndex4}}};
      decoLayouts = new byte[][][]{{{2, 5, decoIndex0}, {12, 5, decoIndex1}, {5, 10, decoIndex2}, {4, 2, decoIndex3}, {18, 3, decoIndex4}, {13, 9, decoIndex5}, {17, 7, decoIndex2}, {9, 6, decoIndex5}, {11, 8, decoIndex6}, {2, 10, decoIndex7}}, {{2, 8, decoIndex0}, {12, 6, decoIndex0}, {15, 17, decoIndex0}, {8, 18, decoIndex2}, {18, 2, decoIndex2}, {7, 3, decoIndex3}, {11, 11, decoIndex3}, {2, 19, decoIndex4}, {5, 14, decoIndex5}, {17, 19, decoIndex5}, {3, 5, decoIndex6}, {16, 10, decoIndex7}}, {{3, 3, decoIndex1}, {14, 15, decoIndex1}, {4, 14, decoIndex1}, {17, 7, decoIndex2}, {9, 19, decoIndex2}, {9, 2, decoIndex4}, {11, 6, decoIndex4}, {17, 12, decoIndex4}, {16, 3, decoIndex5}, {3, 18, decoIndex5}, {8, 10, decoIndex6}, {18, 20, decoIndex6}, {2, 7, decoIndex7}, {10, 11, decoIndex7}}, {{17, 3, decoIndex2}, {5, 10, decoIndex2}, {15, 14, decoIndex2}, {3, 2, decoIndex3}, {12, 7, decoIndex3}, {5, 15, decoIndex3}, {16, 20, decoIndex3}, {10, 11, decoIndex4}, {16, 9, decoIndex5}, {2, 11, decoIndex5}, {11, 17, decoIndex5}, {6, 20, decoIndex5}, {15, 18, decoIndex6}, {7, 6, decoIndex7}, {3, 19, decoIndex7}}, {{3, 5, decoIndex0}, {16, 12, decoIndex0}, {6, 6, decoIndex1}, {4, 18, decoIndex1}, {17, 7, decoIndex2}, {5, 10, decoIndex2}, {11, 8, decoIndex6}, {11, 8, decoIndex6}, {17, 19, decoIndex7}, {7, 14, decoIndex7}, {4, 2, decoIndex3}, {10, 11, decoIndex3}, {5, 20, decoIndex3}, {16, 3, decoIndex5}, {3, 13, decoIndex5}, {15, 15, decoIndex5}}, {{20, 11, decoIndex0}, {9, 16, decoIndex0}, {12, 5, decoIndex1}, {21, 21, decoIndex1}, {20, 2, decoIndex2}, {4, 10, decoIndex2}, {13, 19, decoIndex2}, {7, 3, decoIndex6}, {2, 20, decoIndex6}, {12, 11, decoIndex7}, {2, 12, decoIndex4}, {21, 5, decoIndex4}, {16, 17, decoIndex4}, {3, 2, decoIndex5}, {9, 8, decoIndex5}, {8, 21, decoIndex5}}, {{10, 13, decoIndex0}, {21, 16, decoIndex0}, {12, 5, decoIndex1}, {5, 18, decoIndex1}, {21, 3, decoIndex2}, {6, 9, decoIndex2}, {13, 9, decoIndex6}, {11, 21, decoIndex6}, {8, 2, decoIndex7}, {17, 12, decoIndex7}, {2, 14, decoIndex7}, {2, 1, decoIndex3}, {17, 6, decoIndex3}, {18, 19, decoIndex3}, {12, 16, decoIndex4}, {2, 21, decoIndex4}, {3, 8, decoIndex5}, {21, 10, decoIndex5}}, {{6, 9, decoIndex0}, {25, 18, decoIndex0}, {5, 20, decoIndex0}, {11, 4, decoIndex1}, {2, 13, decoIndex1}, {13, 15, decoIndex1}, {24, 3, decoIndex2}, {15, 10, decoIndex2}, {16, 21, decoIndex2}, {11, 7, decoIndex3}, {21, 12, decoIndex3}, {18, 2, decoIndex4}, {7, 14, decoIndex4}, {15, 18, decoIndex4}, {3, 4, decoIndex5}, {19, 7, decoIndex5}, {11, 21, decoIndex5}}, {{19, 3, decoIndex0}, {7, 12, decoIndex0}, {12, 5, decoIndex1}, {19, 11, decoIndex1}, {6, 18, decoIndex1}, {3, 5, decoIndex2}, {17, 7, decoIndex2}, {14, 15, decoIndex2}, {12, 9, decoIndex6}, {16, 18, decoIndex6}, {2, 10, decoIndex7}, {9, 1, decoIndex5}, {8, 10, decoIndex5}, {10, 17, decoIndex5}}, {{2, 3, decoIndex0}, {23, 11, decoIndex0}, {11, 16, decoIndex0}, {12, 5, decoIndex1}, {15, 12, decoIndex1}, {5, 19, decoIndex1}, {21, 6, decoIndex2}, {5, 10, decoIndex2}, {22, 2, decoIndex6}, {11, 9, decoIndex6}, {2, 13, decoIndex6}, {21, 16, decoIndex6}, {17, 14, decoIndex7}, {12, 3, decoIndex4}, {6, 6, decoIndex4}, {4, 15, decoIndex4}, {25, 17, decoIndex4}, {18, 4, decoIndex5}, {26, 7, decoIndex5}}};
   }
}
