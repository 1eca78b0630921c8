/*
 * Drives a 3D board scene on an MIDP canvas through the M3G API. loadLevel builds a new World
 * holding the camera and the scene root; the host then calls start, after which tick advances the
 * running animations and paint renders the World into the viewport. Timed animations live in two
 * sets of parallel Vectors: nodes that grow or bob after addNode, and effects that sink, wobble or
 * shrink after addEffect. An entry is dropped once its age passes its limit. Player moves, camera
 * modes and key actions are passed to WheelController and CameraController objects, while
 * saveState and loadState write and read player 0's track in one matching field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public final class SceneCanvas extends Canvas
{
    /**
     * Size of the 3D viewport in pixels, passed to each new camera and to setViewport in paint.
     */
    public static int screenWidth = 210;
    public static int screenHeight = 210;

    /**
     * Top-left corner of the viewport on the canvas.
     */
    public static int viewportX = 15;
    public static int viewportY = 12;

    /**
     * Ages of addNode entries run from 0 up to this value, and bobStep spreads half a sine wave
     * over ages 0 to 127.
     */
    private static int ageLimit = 128;        // effect duration
	/**
	 * Age limit for addEffect entries; phaseLength splits it into three phases of 40 ages each for
	 * the wobble effect.
	 */
	private static int stepLimit = 120;
	private static int phaseLength = stepLimit/3;
    /**
     * Age advance per tick at speed 65536 (1.0 in 16.16 fixed point): fadeRate for addNode,
     * slideRate for the sink and wobble effects, tiltRate for the shrink effect.
     */
    private static int fadeRate = 4;
    private static int slideRate = 6;
    private static int tiltRate = 10;
    private static float bobAmplitude = 1.5f;
    /**
     * Radians per age, so a bobbing node completes half a sine wave, up and back to its base
     * height, by age 127.
     */
    private static float bobStep = (float) (Math.PI / (ageLimit - 1));
    private static float unitSpeed = 1.0f;
    /**
     * spinLimit bounds segment spin offsets in tick, rotationCap bounds the board scroll offset,
     * and scaleTarget / (phaseLength - 1) gives the wobble animation step, which is 300 / 39 = 7
     * in integer division.
     */
    private static int spinLimit = 499;
    private static int rotationCap = 300;
    private static int scaleTarget = 300;
    /**
     * Scales applied to 16.16 inputs; both use integer division, so spinScale is 49 and slideScale
     * is 15.
     */
    private static int spinScale = spinLimit / 10;
    private static int slideScale = rotationCap / 20;
	/**
	 * Divisor in setZoom: zoom values from 1500 to 4000 map to a factor of 0.0 to 1.0.
	 */
	private static int zoomRange = 2500;
	/**
	 * Degrees of the wobble swing, the number of steps in a mode 10 camera move, and the ticks of
	 * sliding allowed in mode 10 before slides are released.
	 */
	private static int swingAngle = 7;
	private static int moveSteps = 25;
	private static int pauseTicks = 100;


    private Graphics3D renderer;
    private World world;
    public CameraController camera;

    public GameScene scene = null;

    /**
     * Rebuilt on every getPickedTiles call.
     */
    private Vector pickedTiles = new Vector();

    /**
     * Parallel lists for addNode animations. One index refers to a node, its Float pair (base
     * value, age step), its age and its kind, so the four lists must be added to and removed from
     * together.
     */
    private Vector nodes = new Vector();
    private Vector scaleData = new Vector();
    private Vector ages = new Vector();
    private Vector kinds = new Vector();

    /**
     * Parallel lists for addEffect animations, kept in step the same way; the length of the Float
     * array depends on the effect kind.
     */
    private Vector effectNodes = new Vector();
    private Vector effectData = new Vector();
    private Vector effectAges = new Vector();
    private Vector effectKinds = new Vector();


    /**
     * cameraPos is scratch space. updateCamera, setZoom and tick use it as a position, and
     * focusPlayer uses it as a direction vector.
     */
    private Vec3 cameraPos;
    private Vec3 cameraOffset;
    /**
     * moveOrigin, moveStart, moveDelta and moveDir hold the mode 10 camera move that setViewMode
     * plans and tick plays.
     */
    private Vec3 moveOrigin;
    private Vec3 moveStart;
    private Vec3 moveDelta;
    private Vec3 moveDir;
    private Vec3 sceneOrigin;
    private Vec3 followTarget = new Vec3();

    private byte tileX, tileY;
    /**
     * Player count from the last loadLevel; tick uses it to decide whether player 1's slide is
     * released too.
     */
    private byte platerCount;
    private byte activePlayer;
    private byte selectedPlayer;
    private int userId = 0;
    private byte loopIndex;

    /**
     * Per-player animation state indexed by 0 or 1; spinStep alone is shared between both players.
     */
    private int[] spinOffset = new int[2];
    private int scrollOffset;
	private int pauseCounter;
    private int lastMode;
    private int spinStep;
    private int scrollStep, moveStep;
	private float[] tmpTranslation = new float[3];
    private float[] bodyOrientation = new float[4];
    /**
     * Filled by initAngles with 64 angles in degrees.
     */
    public float[] angleTable = new float[64];
    private float bobSpeed;
    private float bobPhase;
	private float zoomFactor;
    /**
     * Shared between the camera follow arguments and the shrink effect's age step; each use
     * overwrites it.
     */
    private float tiltAngle;
	private float moveAngleStep;
    private boolean initializing = false;
    private boolean scrollActive = false;
    private boolean cameraMoving;
	private boolean clearBackground;
    private boolean[] spinActive = new boolean[2];
    private boolean[] slideActive = new boolean[2];
    private boolean[] liftActive = new boolean[2];
    private boolean[] dragging = new boolean[2];
    private byte[] slideMode = new byte[2];
    /**
     * Returned by getPickedTiles; each call makes a new array.
     */
    private byte[] pickedBuffer;

    private int   lastValue;

    private boolean running = false;
    private boolean firstPaint;

    private Node selectedNode = null;
    private WheelController[] players = new WheelController[2];
    public Geometry geometry = null;
    /**
     * Scratch record that setViewMode uses to step one position along the track from the cursor.
     */
    private Record cameraMarker = new Record(-1, -1, new Vec3());
    /**
     * Attached to a World only for odd level directions; paint also clears with it on the
     * first-paint path.
     */
    private Background background = new Background();

    public SceneCanvas()
    {

	// initializing blocks tick and paint while the renderer and tables are set up. No World or
	// camera is created here, so loadLevel must run before start.
	initializing = true;
        cameraPos = new Vec3();
        this.moveDir = new Vec3();
        this.moveStart = new Vec3();
        this.moveDelta = new Vec3();
        this.moveOrigin = new Vec3();
        this.cameraOffset = new Vec3();
        this.sceneOrigin = new Vec3();
        this.geometry = new Geometry();
        this.renderer = Graphics3D.getInstance();
        initBackground();
        initAngles();
	initializing = false;

    }

    /**
     * Lets tick and paint run. loadLevel switches this off, so start must follow every loadLevel.
     */
    public final void start() {

        running = true;
    }

    /**
     * Replaces the World with a new one for a level. The first call creates the scene, one
     * WheelController per player and the camera; later calls reuse the scene and camera, clear the
     * board and rebuild the players.
     */
    public final void loadLevel(byte[][] levelLayout, byte levelNum, byte playerCount, boolean customLevel, byte playerDirection) {

        platerCount = playerCount;
        running = false;
        // The camera and scene root are detached from the old World first, because an M3G node
        // cannot be added to a second parent while it still has one.
        if(world !=null) {
                world.removeChild(camera.getCamera());
                world.removeChild(scene.getRoot());
            }
            world = null;
            // gc and yield give the runtime a chance to reclaim the old World before the new one
            // is allocated.
            System.gc();
            Thread.yield();
            world = new World();
        if(scene == null)
        {
                scene = new GameScene(playerCount);
                 platerCount = playerCount;
                for (byte i = 0; i < playerCount; i++)
                    players[i] = new WheelController(this, i);
                initCamera();
        }
        else
            {
                scene.getBoard().clearLevel();
                scene.getScene().reset();
                scene.getScene().addSegmentNode(playerCount);
                // The camera already exists, so it is attached directly rather than through
                // createCamera, which would build a new one.
                world.addChild(camera.getCamera());
                world.setActiveCamera(camera.getCamera());
                for (byte i = 0; i < playerCount; i++){
                        players[i] = null;
                        System.gc();
                        players[i] = new WheelController(this, i);}
            }
            world.addChild(scene.getRoot());

            // odd directions use the cleared background and map to the even one below
            if(playerDirection == 1 || playerDirection == 3 || playerDirection == 5 || playerDirection == 7)
            {
                // Direction 3, for example, attaches the shared Background and continues as
                // direction 2. Even directions leave the new World without a Background.
                applyBackground();
                playerDirection--;
                clearBackground = true;
            }
            else
                clearBackground = false;
            cameraMoving = true;
            bobPhase = 0.0f;
            bobSpeed = 0.1f;

            // Player 0 starts the level with changed cleared; loadState sets it again after
            // restoring a track.
            players[0].changed = false;
            scene.getBoard().setLevel(levelLayout, levelNum, playerDirection);


            // Both slots are reset whatever the player count, because tick loops over both.
            for(byte i = 0; i < 2; i++) {
                spinActive[i] = false;
                slideActive[i] = false;
                liftActive[i] = false;
                spinOffset[i] = 0;
                scene.getScene().animateSegment(0, i);
            }


            // The mode 10 move, slide timeout and board scroll counters restart at zero for the
            // new level.
            activePlayer = 0;
            moveStep = 0;
            pauseCounter = 0;
            scrollOffset = 0;
            scene.getBoard().animatePiece(0);
            System.gc();
            Thread.yield();
    }

    /**
     * Index 2 maps to player 1; any other value is stored as given.
     */
    public final void setActivePlayer(byte playerIndex)
        {
            activePlayer = (byte)(playerIndex == 2 ? (byte)1 : playerIndex);
        }

    /**
     * Places the camera at a fixed offset of (3, 8, 3) from its current location and keeps both
     * the base and the offset, which setZoom later scales. For example, a location of (10, 0, 4)
     * gives a position of (13, 8, 7).
     */
    public final void updateCamera()
            {
                Vec3.copy(sceneOrigin, camera.getLocation());
                cameraOffset.x = 3;
                cameraOffset.y = 8;
                cameraOffset.z = 3;
                Vec3.add(cameraPos, cameraOffset, sceneOrigin);
                camera.setPos(cameraPos.x, cameraPos.y, cameraPos.z);
                camera.updateTransform();
            }

    /**
     * Moves the camera along the offset stored by updateCamera, so updateCamera must run first. A
     * zoom of 2750 gives (2750 - 1500) / 2500 = 0.5, putting the camera at sceneOrigin plus half
     * the offset. Values under 1500 clamp to 0, which places it at sceneOrigin, and no upper clamp
     * is applied.
     */
    public final void setZoom(int zoom)
    {
        zoomFactor = (float)(zoom - 1500) / zoomRange;
        if(zoomFactor < 0.0f)
            zoomFactor = 0.0f;
        Vec3.copy(cameraPos, cameraOffset);
        cameraPos.x *= zoomFactor; cameraPos.y *= zoomFactor; cameraPos.z *= zoomFactor;
        Vec3.add(cameraPos, sceneOrigin, cameraPos);
        camera.setPos(cameraPos.x, cameraPos.y, cameraPos.z, 1.0f);
        camera.updateTransform();
    }

    public final void setPlayerMove(byte oldShape, byte x, byte z, byte shape, int progress, byte player)
    {
        players[player].advanceTrack(oldShape, x, z, shape, progress);
    }

    /**
     * Places the player's cursor and points it along a table direction. Here cameraPos holds that
     * direction's x and z, not a position.
     */
    public final synchronized void focusPlayer(byte x, byte z, byte shape, int progress, byte direction, byte playerIndex)
    {
        cameraPos.setZero();
        cameraPos.x = Config.directions[direction][0];
        cameraPos.z = Config.directions[direction][1];
        players[playerIndex].placeCursor(x, z, shape, progress, true);

        if(playerIndex == 0)
        {
            // Runs before setOffset so that updateCameraFollow can still compare the player's old
            // offset with the new direction and start a camera bob when they differ.
            updateCameraFollow(followTarget, cameraPos);
        }
        players[playerIndex].setOffset(cameraPos);
    }
    public final void setPlayerData(byte x, byte z, byte[] path, int trailLength, byte steps, byte playerIndex)
     {
         players[playerIndex].updateFromData(x, z, path, trailLength, steps);
     }

    public final void setPlayerPath(byte[] direction, byte[] startCell, byte steps, int maxLength, byte skin, byte player)
    {
        players[player].applyInput(direction, startCell, steps, maxLength, skin);
    }

    /**
     * Adds a timed copy of a scene node at a board tile. The tile id doubles as the M3G user ID
     * through which the copy is found again, so nodes on the same tile with the same flag share an
     * id.
     */
    public final synchronized void addNode(byte offsetX, byte offsetZ, byte type, byte kind, int speed)
    {
        tileX = (byte)(ChessBoard.margin + offsetX);
        tileY = (byte)(ChessBoard.margin + offsetZ);
        selectedNode = scene.getScene().selectNode(type);
        selectedNode.translate((float)tileX, 0.0f, (float)tileY);
        // For example, tile (3, 2) on a board of width 10 gets id 2 * 9 + 3 = 21.
        userId = tileY * (scene.getBoard().getWidth() - 1) + tileX;
        // flagged nodes get their own id range
        if((type & 0x20) == 32)
            userId += 500;
        selectedNode.setUserID(userId);
        if(kind == 0)
        {
            // Kind 0 grows the node from nothing. Element 0 is the per-age scale increment, chosen
            // so the full original scale is reached at age 127. For example, an original scale of
            // 1.0 gives about 0.00787 per age. Element 1 is the age advance per tick, in 16.16
            // fixed point: speed 65536 advances 4 per tick.
            selectedNode.getScale(tmpTranslation);
            scaleData.addElement(new Float [] {new Float(tmpTranslation[0] / (ageLimit - 1)), new Float((fadeRate * speed) >> 16)});
            selectedNode.setScale(0.0f, 0.0f, 0.0f);
        }
        if(kind == 1)
        {
            selectedNode.getTranslation(tmpTranslation);
            // Kind 1 stores the base height, and tick bobs the node up to 1.5 units above it.
            scaleData.addElement(new Float [] {new Float(tmpTranslation[1]), new Float((fadeRate * speed) >> 16)});
        }
        // For kind 0 the template is already scaled to zero when it is duplicated, so the copy
        // starts invisible. The list keeps the copy found by user ID, not the template.
        kinds.addElement(new Integer(kind));
        scene.getScene().getGroup().addChild((Node)selectedNode.duplicate());
        nodes.addElement(scene.getScene().getGroup().find(userId));
        ages.addElement(new Integer(0));
    }

    /**
     * Starts an end effect for the node at a tile, found with the same id scheme as addNode. Type
     * 0 removes the node at once; types 1 to 3 are queued only when a node with that id exists.
     */
    public final synchronized void addEffect(byte x, byte y, byte nodeType, byte efectType, int speed)
    {
        tileX = (byte)(ChessBoard.margin + x);
        tileY = (byte)(ChessBoard.margin + y);
        userId = tileY * (scene.getBoard().getWidth() - 1) + tileX;
        if((nodeType & 0x20) == 32)
            userId += 500;
        if(efectType == 0)
        {
            selectedNode = (Node)scene.getScene().getGroup().find(userId);
            scene.getScene().getGroup().removeChild(selectedNode);
        }
        if(efectType == 1)
        {
            if(scene.getScene().getGroup().find(userId) != null)
            {
                effectKinds.addElement(new Integer(efectType));
                // Sink effect. The node drops 1/119 of a unit per age and reaches -1.0 at age 119.
                // The age advances (6 * speed) >> 16 per tick, so speed 65536 gives 6.
                effectData.addElement(new Float [] {new Float(unitSpeed / (float)(stepLimit - 1)), new Float((slideRate * speed) >> 16)});
                effectNodes.addElement(scene.getScene().getGroup().find(userId));
                effectAges.addElement(new Integer(0));
            }
        }
        if(efectType == 2)
        {
            if(scene.getScene().getGroup().find(userId) != null)
            {
                effectKinds.addElement(new Integer(efectType));
                // Wobble data: the swing sign starting at 1.0, the animation step per age (7), the
                // sink per age in the last phase (1/39), and the age step per tick, which is 6 at
                // speed 65536.
                effectData.addElement(new Float [] {new Float(1.0f), new Float(scaleTarget / (phaseLength - 1)), new Float(unitSpeed / (float)(phaseLength - 1)), new Float((slideRate * speed) >> 16)});
                effectNodes.addElement(scene.getScene().getGroup().find(userId));
                effectAges.addElement(new Integer(0));
            }
        }
        if(efectType == 3)
        {
            if(scene.getScene().getGroup().find(userId) != null)
            {
                // The shrink age step is 10 per tick at speed 65536; speeds above 200000 use 60
                // instead.
                if(speed > 200000)
                    tiltAngle = stepLimit / 2;
                else if(speed > 300000)
                    tiltAngle = stepLimit;
                else
                    tiltAngle = (tiltRate * speed) >> 16;
                effectKinds.addElement(new Integer(efectType));
                ((Node)scene.getScene().getGroup().find(userId)).getScale(tmpTranslation);
                // Element 0 is one 120th of the current scale, so tick shrinks the node linearly
                // from 121/120 of its size toward zero as its age rises.
                effectData.addElement(new Float [] {new Float(tmpTranslation[0] / stepLimit), new Float(tiltAngle)});
                effectNodes.addElement(scene.getScene().getGroup().find(userId));
                effectAges.addElement(new Integer(0));
            }
        }

    }

    /**
     * Stores the target and records which player the next applyPlayerStep acts on.
     */
    public final void selectPlayer(byte xOffset, byte zOffset, byte playerIndex)
    {
        players[playerIndex].setDeathTarget(xOffset, zOffset);
        selectedPlayer = playerIndex;
    }

    /**
     * Acts on the player chosen by the last selectPlayer call.
     */
    public final void applyPlayerStep(int amount)
    {
        players[selectedPlayer].beginDeath(amount);
    }

        /**
         * Returns the start value of a track record. -1 picks the first record; otherwise records
         * are counted back from the last in groups of four. With 20 records, a distance of 2 reads
         * index 20 - 8 - 1 = 11, and 0 reads the last record.
         */
        public final int getLastValue(byte distToLast, byte player)
        {
            lastValue = (distToLast == -1 ? (Record)players[player].track.m_nodes.firstElement() : (Record)players[player].track.m_nodes.elementAt(players[player].track.m_nodes.size() - (distToLast * 4) - 1)).start;
            return lastValue;
        }


    /**
     * Collects start values from the player's track, newest first. The last record is always
     * taken; walking backwards, an earlier record is taken when its length exceeds the length of
     * the record just after it. Lengths 0, 1, 2, 1, 0 (oldest to newest) give indices 4, 3 and 2.
     * An empty track makes lastElement throw.
     */
    public final byte[] getPickedTiles(byte nodeIndex)
    {
            pickedTiles = null;
            pickedTiles = new Vector();
	    pickedTiles.addElement(players[nodeIndex].track.m_nodes.lastElement());
            int curLength = ((Record)pickedTiles.lastElement()).length;
	    for(int s = players[nodeIndex].track.m_nodes.size() -2; s >= 0; s--)
            {
				if(((Record)players[nodeIndex].track.m_nodes.elementAt(s)).length > curLength)
                    pickedTiles.addElement(players[nodeIndex].track.m_nodes.elementAt(s));
                curLength = ((Record)players[nodeIndex].track.m_nodes.elementAt(s)).length;
            }

            pickedBuffer = new byte[pickedTiles.size()];

            for(int s = 0; s < pickedTiles.size(); s++)
            {
                // Starts are cast to byte, so only values from -128 to 127 come through unchanged.
                pickedBuffer[s] = (byte)((Record)pickedTiles.elementAt(s)).start;
            }
        return pickedBuffer;
    }

    public final void resetPlayer(byte playerIndex)
    {
        players[playerIndex].refreshTrack();
    }

    /**
     * updateCameraFollow reads spinCount both as spinCount / 65535 and as spinCount >> 16.
     */
    public final void setPlayerSpeed(int speedLimit, byte playerIndex)
    {
        players[playerIndex].spinCount = speedLimit;
    }

        /**
         * Writes player 0's state: counts, cursor, every track record, track flags and timers,
         * spin values, the body node's orientation as four floats (angle and axis), the scroll
         * offset and the previous tail. Floats are written as raw int bits. loadState reads the
         * same fields in the same order, so the two methods must change together.
         */
        public final void saveState(DataOutputStream par1DataOutputStream)
        throws Exception
        {
            // The record count goes first so that loadState knows how many records to read.
            par1DataOutputStream.writeInt(players[0].track.m_nodes.size());
            par1DataOutputStream.writeInt(players[0].track.m_step);
            par1DataOutputStream.writeInt(players[0].track.getRingCount());
            par1DataOutputStream.writeInt(players[0].stepLimit);
            par1DataOutputStream.writeInt(players[0].cursor.start);
            par1DataOutputStream.writeInt(players[0].cursor.length);
            // The cursor x and z are stored relative to ChessBoard.margin. The record payloads below are
            // stored as absolute values.
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].cursor.payload.x - ChessBoard.margin));
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].cursor.payload.y));
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].cursor.payload.z - ChessBoard.margin));
            for(int i = 0; i < players[0].track.m_nodes.size(); i++){
                Record rec = (Record)players[0].track.m_nodes.elementAt(i);
                par1DataOutputStream.writeInt(rec.start);
                par1DataOutputStream.writeInt(rec.length);
                par1DataOutputStream.writeInt(Float.floatToIntBits(rec.payload.x));
                par1DataOutputStream.writeInt(Float.floatToIntBits(rec.payload.y));
                par1DataOutputStream.writeInt(Float.floatToIntBits(rec.payload.z));
            }
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].heading));
            par1DataOutputStream.writeInt(players[0].track.m_delta);
            par1DataOutputStream.writeInt(players[0].track.m_eatProg);
            par1DataOutputStream.writeByte(players[0].track.m_eating);
            par1DataOutputStream.writeByte(players[0].track.m_count);

            par1DataOutputStream.writeBoolean(players[0].track.m_ended);
            par1DataOutputStream.writeBoolean(players[0].track.m_selDead);
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].track.m_sinkGoal.x));
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].track.m_sinkGoal.y));
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].track.m_sinkGoal.z));
            par1DataOutputStream.writeBoolean(players[0].track.m_isDying);
            par1DataOutputStream.writeInt(players[0].track.m_sinkTime);
            par1DataOutputStream.writeInt(players[0].track.m_decayStep);
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].track.m_fade));



            par1DataOutputStream.writeBoolean(players[0].spinning);
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].spinAngle));
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].spinSpeed));
            par1DataOutputStream.writeInt(Float.floatToIntBits(players[0].spinRotation));

            scene.getScene().getBodyNode((byte)0).getOrientation(bodyOrientation);
            for(int f = 0; f < bodyOrientation.length; f++){
                par1DataOutputStream.writeInt(Float.floatToIntBits(bodyOrientation[f]));
            }
            par1DataOutputStream.writeInt(scrollOffset);

            Record rec2 = players[0].track.m_prevTail;
            par1DataOutputStream.writeInt(rec2.start);
            par1DataOutputStream.writeInt(rec2.length);
            par1DataOutputStream.writeInt(Float.floatToIntBits(rec2.payload.x));
            par1DataOutputStream.writeInt(Float.floatToIntBits(rec2.payload.y));
            par1DataOutputStream.writeInt(Float.floatToIntBits(rec2.payload.z));
        }

     /**
      * Restores player 0 from a stream written by saveState. Every field is read into players[0];
      * playerIndex is only passed to animateSegment and loadBody.
      */
     public final void loadState(DataInputStream par1DataInputStrem, byte playerIndex)
            throws Exception
        {
            int nodeCount = par1DataInputStrem.readInt();
            int stepCount = par1DataInputStrem.readInt();
            int segmentCount = par1DataInputStrem.readInt();
            players[0].track.m_nodes = null;
            players[0].track.m_nodes = new Vector();
            players[0].track.m_step = stepCount;
            players[0].track.setRingCount(segmentCount);
            players[0].stepLimit = par1DataInputStrem.readInt();

            players[0].cursor.start = par1DataInputStrem.readInt();
            players[0].cursor.length = par1DataInputStrem.readInt();
            // The cursor x and z come back as the margin-relative values that saveState wrote.
            players[0].cursor.payload.x = Float.intBitsToFloat(par1DataInputStrem.readInt());
            players[0].cursor.payload.y = Float.intBitsToFloat(par1DataInputStrem.readInt());
            players[0].cursor.payload.z = Float.intBitsToFloat(par1DataInputStrem.readInt());

            for(int l = 0; l < nodeCount; l++){
                int start = par1DataInputStrem.readInt();
                int length = par1DataInputStrem.readInt();
                float x = Float.intBitsToFloat(par1DataInputStrem.readInt());
                float y = Float.intBitsToFloat(par1DataInputStrem.readInt());
                float z = Float.intBitsToFloat(par1DataInputStrem.readInt());
                players[0].track.m_nodes.addElement(new Record(start, length, new Vec3(x, y, z)));
            }
            players[0].heading = Float.intBitsToFloat(par1DataInputStrem.readInt());

            // The cursor is placed again from the restored records before the remaining track
            // fields are read, so any values that reset and placeCursor set are replaced by the
            // stored ones that follow.
            players[0].changed = true;
            players[0].track.reset();
            // The cursor length maps back to a 16.16 progress: length 63 gives 63 * 65535 / 63 + 1
            // = 65536, and length 0 gives 1.
            players[0].placeCursor((byte)(int)players[0].cursor.payload.x, (byte)(int)players[0].cursor.payload.z, (byte)players[0].cursor.start, (players[0].cursor.length * 65535) / 63 + 1, true);

            players[0].track.m_delta = par1DataInputStrem.readInt();
            players[0].track.m_eatProg = par1DataInputStrem.readInt();
            players[0].track.m_eating = par1DataInputStrem.readByte();
            players[0].track.m_count = par1DataInputStrem.readByte();
            players[0].track.m_ended = par1DataInputStrem.readBoolean();

            scene.getScene().animateSegment(playerIndex, (byte)0);
            players[0].track.loadBody(playerIndex);

            players[0].track.m_selDead = par1DataInputStrem.readBoolean();
            players[0].track.m_sinkGoal.x = Float.intBitsToFloat(par1DataInputStrem.readInt());
            players[0].track.m_sinkGoal.y = Float.intBitsToFloat(par1DataInputStrem.readInt());
            players[0].track.m_sinkGoal.z = Float.intBitsToFloat(par1DataInputStrem.readInt());
            players[0].track.m_isDying = par1DataInputStrem.readBoolean();
            players[0].track.m_sinkTime = par1DataInputStrem.readInt();
            players[0].track.m_decayStep = par1DataInputStrem.readInt();
            players[0].track.m_fade = Float.intBitsToFloat(par1DataInputStrem.readInt());

            players[0].spinning = par1DataInputStrem.readBoolean();
            players[0].spinAngle = Float.intBitsToFloat(par1DataInputStrem.readInt());
            players[0].spinSpeed = Float.intBitsToFloat(par1DataInputStrem.readInt());
            players[0].spinRotation = Float.intBitsToFloat(par1DataInputStrem.readInt());

            for(int k = 0; k < bodyOrientation.length; k++)
                bodyOrientation[k] = Float.intBitsToFloat(par1DataInputStrem.readInt());

            // Applies the stored angle and axis to player 0's body node.
            scene.getScene().getBodyNode((byte)0).setOrientation(bodyOrientation[0], bodyOrientation[1], bodyOrientation[2], bodyOrientation[3]);

            scrollOffset = par1DataInputStrem.readInt();
            // The board scroll is set straight to the saved offset, without rerunning the scroll
            // animation.
            scene.getBoard().animatePiece(scrollOffset);

            // The camera is aimed at the anchor as the calls above left it.
            camera.setTarget(players[0].anchor.x, players[0].anchor.y, players[0].anchor.z);
            camera.followHead(players[0].heading);

            // The previous tail record comes last in saveState's order.
            int leg = par1DataInputStrem.readInt();
            int lel = par1DataInputStrem.readInt();
            float lex = Float.intBitsToFloat(par1DataInputStrem.readInt());
            float ley = Float.intBitsToFloat(par1DataInputStrem.readInt());
            float lez = Float.intBitsToFloat(par1DataInputStrem.readInt());


            players[0].track.m_prevTail.start = leg;
            players[0].track.m_prevTail.length = lel;
            players[0].track.m_prevTail.payload.x = lex;
            players[0].track.m_prevTail.payload.y = ley;
            players[0].track.m_prevTail.payload.z = lez;
        }

        /**
         * Fills angleTable in steps of 90 / 64 = 1.40625 degrees, from 0 up to 88.59375 at index
         * 63, so 90 itself is never stored.
         */
        private void initAngles()
    {
        float unit = 90.0f / 64;
        for(int j = 0; j < 64; j++)
        {
            angleTable[j] = unit * j;
        }
    }

    /**
     * Returns true while the step limit is still above the steps taken, that is while the track
     * is still growing toward its limit.
     */
    public final boolean isPlayerGrowing(byte playerIndex)
    {
        if(players[playerIndex].stepLimit > players[playerIndex].track.m_step)
            return true;
        else
            return false;
    }



    /**
     * The limit arrives as a byte, so this method can only set values from -128 to 127.
     */
    public final synchronized void setStepLimit(byte stepLimit, byte playerIndex)
    {
        players[playerIndex].stepLimit = stepLimit;
    }

    private void initCamera() {
	createCamera(0);
    }

    /**
     * resetMode 0 builds a camera with mode argument 0, and modes 1 and 2 both use 1. Any other
     * value keeps the existing camera and attaches it again. world must already exist.
     */
    private void createCamera(int resetMode) {
        switch(resetMode)
        {
            case 0:
                camera = new CameraController(screenWidth, screenHeight, 0);
                break;
            case 1:
                camera = new CameraController(screenWidth, screenHeight, 1);
                break;
            case 2:
                camera = new CameraController(screenWidth, screenHeight, 1);
                break;
        }
        world.addChild(camera.getCamera());
        world.setActiveCamera(camera.getCamera());
    }

    private void applyBackground()
    {
        world.setBackground(background);
    }

    private void initBackground()
    {
        // Set once; applyBackground attaches this same object to each World that needs it.
        background.setColor(0x6991e8);
    }

        /**
         * Switches the camera mode and keeps the previous one for tick's arc test. Mode 10 plans a
         * move of the camera to a point far along the active player's heading.
         */
        public final void setViewMode(int value)
        {
            lastMode = camera.mode;
            camera.mode = value;

            if(value == 10)
            {
                Record.copy(cameraMarker, players[activePlayer].cursor);
                // The record one length step from the cursor gives the heading. From length 0 the
                // step goes forward and the vector runs from the anchor to that point; otherwise
                // it goes back and runs from that point to the anchor. Both cases give a vector
                // from lower to higher length along the track.
                if (cameraMarker.length == 0) {
                    cameraMarker.length++;
                    Vec3.subtract(moveStart, players[activePlayer].track.getPoint(cameraMarker), players[activePlayer].anchor);
                } else {
                    cameraMarker.length--;
                    Vec3.subtract(moveStart, players[activePlayer].anchor, players[activePlayer].track.getPoint(cameraMarker));
                }
                Vec3.copy(moveDir, moveStart);
                // x and z are stretched 200 times before the anchor is added, so the target lies
                // far out; y keeps the raw difference.
                moveStart.x = moveStart.x * 200; moveStart.z = moveStart.z * 200;
                Vec3.add(moveStart, moveStart, players[activePlayer].anchor);
                Vec3.subtract(moveDelta, moveStart, camera.getLocation());
                // Spreads the move over 24 steps, so step 24 lands exactly on moveStart.
                // moveAngleStep = PI / 24 makes tick's side swing rise and fall back to zero over
                // the same steps.
                moveDelta.x = moveDelta.x * 1.0f / (moveSteps - 1);
                moveDelta.z = moveDelta.z * 1.0f / (moveSteps - 1);
                Vec3.copy(moveOrigin, camera.getLocation());
                moveStep = 0;
                moveAngleStep = (float)(Math.PI / (moveSteps - 1));

                camera.setTarget(players[activePlayer].anchor.x, players[activePlayer].anchor.y, players[activePlayer].anchor.z, 1.0f);
            }
        }

    /**
     * updateCameraFollow reads only player 0's flag.
     */
    public final void setDragging(boolean dragState, byte playerIndex)
    {
        dragging[playerIndex] = dragState;
    }

    /**
     * factor is 16.16: 65536 gives a step of 15, which reaches rotationCap 300 after 20 ticks.
     */
    public final void setScrollSpeed(int factor)
    {
        scrollStep = (factor * slideScale) >> 16;
        scrollActive = true;
        scrollOffset = 0;
    }

    private void startSpin(int speed, int scale, byte callerId)
    {
        // spinStep is shared, so the latest call sets the step for both players. A scale of 65536
        // gives 49, so a spin from 0 ends on the 11th tick, when the next step would reach 499.
        spinStep = (scale * spinScale) >> 16;

        spinActive[callerId] = true;
        spinOffset[callerId] = speed;
    }

    /**
     * Key codes: 0 segment spin, 1 player spin, 2 and 3 slide modes 0 and 1, 4 star orbit, and 10
     * both 2 and 4 at once. Other codes do nothing.
     */
    public final void setAction(byte pressedKey, boolean actionState, int param, byte callerId)
    {
        switch(pressedKey)
        {
            case 0:
                if(actionState)
                    startSpin(0, param, callerId);
                else
                {
                    spinStep = 0;
                    spinActive[callerId] = false;
                    spinOffset[callerId] = 0;
                }
                break;
            case 1:
                if(actionState)
                    players[callerId].startSpin(param);
                else
                   players[callerId].stopSpin();
                break;
            case 10:
                setAction((byte)2, actionState, param, callerId);
                setAction((byte)4, actionState, param, callerId);
                break;
            case 2:
                players[callerId].resetSway();
                slideActive[callerId] = actionState;
                slideMode[callerId] = 0;
                // Starting or stopping a slide restarts the camera bob from phase 0.
                cameraMoving = true; bobPhase = 0.0f;
                break;
            case 3:
                players[callerId].resetSway();
                slideActive[callerId] = actionState;
                slideMode[callerId] = 1;
                cameraMoving = true; bobPhase = 0.0f;
                break;
            case 4:
                // Releasing the key hides the orbit at once; while the key is held, tick shows the
                // orbit on every tick.
                if(!actionState)
                    scene.getScene().hideStarOrbit(callerId);
                liftActive[callerId] = actionState;
                break;
        }
    }

    /**
     * Copies the active player's anchor into cameraPosition, sets the camera target according to
     * the mode, and always ends with camera.update. origin is the direction vector from
     * focusPlayer.
     */
    private void updateCameraFollow(Vec3 cameraPosition, Vec3 origin)
    {
        if(activePlayer > -1)
            Vec3.copy(cameraPosition, players[activePlayer].anchor);

        switch(camera.mode)
        {
            case 0:
                // A new direction for player 0 starts a bob whose phase rises by 0.03 * spinCount
                // / 65535 per call. At spinCount 65535 that is 0.03, so the phase passes 1 after
                // 34 calls.
                if((players[0].offset.x != origin.x) || (players[0].offset.z != origin.z))
                    if(!cameraMoving)
                    {
                        cameraMoving = true;
                        bobSpeed = 0.03f * players[0].spinCount / 65535.0f;
                        bobPhase = 0.0f;
                    }
                if(cameraMoving)
                {
                    if(bobPhase < 1.0f)
                        bobPhase += bobSpeed;
                    else
                    {
                        bobPhase = 1.0f;
                        cameraMoving = false;
                    }
                }
                if(!dragging[0])
                {
                    // Without dragging the target sits on the anchor, and the fourth argument is
                    // 1.2 when idle and 0.2 otherwise.
                    tiltAngle = players[0].idle ? 1.2f : 0.2f;
                    camera.setTarget(cameraPosition.x, 0.0f, cameraPosition.z, tiltAngle);
                }
                else
                {
                    if(players[0].idle)
                    {
                        bobPhase = 0.0f;
                        cameraMoving = true;
                        players[0].idle = false;
                    }
                    // While dragging, the target leads ahead along the direction. spinCount 131072
                    // gives a tilt of 0.1, so x leads by 2.1 times origin.x and z by 2.6 times
                    // origin.z.
                    tiltAngle = 0.05f * (players[0].spinCount >> 16);
                    camera.setTarget(cameraPosition.x + ((origin.x * 2.0f) + (origin.x * tiltAngle)),
                                          0.0f,
                                          cameraPosition.z + ((origin.z * 2.5f) + (origin.z * tiltAngle)),
                                          bobPhase + tiltAngle * 2);
                }
                break;
            case 1:
                scene.getScene().getBodyNode((byte)0).getOrientation(bodyOrientation);
                camera.setRotation(bodyOrientation);
                // In mode 1 the camera copies the body's orientation. The last argument is 4.0
                // while moving and 0.8 when idle, and any positive spinCount ends idle.
                if(!players[0].idle)
                    camera.setTarget(cameraPosition.x, 0.0f, cameraPosition.z, 4.0f);
                else
                {
                    camera.setTarget(cameraPosition.x, 0.0f, cameraPosition.z, 0.8f);
                    if(players[0].spinCount > 0)
                        players[0].idle = false;
                }
                break;
            case 2:
                scene.getScene().getBodyNode((byte)0).getOrientation(bodyOrientation);
                camera.setRotation(bodyOrientation);
                camera.setTarget(cameraPosition.x, 0.0f, cameraPosition.z);
                break;
            case 10:
                scene.getScene().getBodyNode((byte)0).getOrientation(bodyOrientation);
                camera.setRotation(bodyOrientation);
                // Active player 0 uses setTarget's three-argument form; player 1 also passes 1.0.
                if(activePlayer < 1)
                    camera.setTarget(cameraPosition.x, 0.0f, cameraPosition.z);
                else
                    camera.setTarget(cameraPosition.x, 0.0f, cameraPosition.z, 1.0f);
                break;
        }

        camera.update(players[0].idle, players[0].spinCount);
    }

    /**
     * Advances one frame of every animation. Nothing runs until the constructor has finished and
     * start has been called.
     */
    public final void tick()
    {
	if(initializing)
            return;
        if(!running)
            return;

        if(scrollActive)
        {
            // The scroll stops exactly at rotationCap instead of overshooting it.
            if(scrollStep + scrollOffset >= rotationCap)
            {
                scrollOffset = rotationCap;
                scrollActive = false;
            }
            else
                scrollOffset += scrollStep;

            scene.getBoard().animatePiece(scrollOffset);
        }

        for(loopIndex = 0; loopIndex < 2; loopIndex++)
        {
            if(spinActive[loopIndex])
            {
                // A spin whose next step would reach spinLimit returns to offset 0 and stops, so
                // the segment snaps back.
                if(spinStep + spinOffset[loopIndex] >= spinLimit)
                {
                    spinOffset[loopIndex] = 0;
                    spinActive[loopIndex] = false;
                }
                else
                    spinOffset[loopIndex] += spinStep;

                scene.getScene().animateSegment(spinOffset[loopIndex], loopIndex);
            }
            if(liftActive[loopIndex])
            {
                scene.getScene().showStarOrbit(loopIndex);
            }
            if(slideActive[loopIndex])
            {
                players[loopIndex].sway(slideMode[loopIndex]);
            }
        }

        if(nodes.size() > 0)
            for(int s = 0; s < nodes.size(); s++)
            {
                // Ages up to and including ageLimit are drawn; an entry is removed on the first
                // tick after its age passes that limit.
                if(((Integer)ages.elementAt(s)).intValue() <= ageLimit)
                {
                    if(((Integer)kinds.elementAt(s)).byteValue() == 1)
                    {
                        ((Node)nodes.elementAt(s)).getTranslation(tmpTranslation);
                        // Height = base + 1.5 * sin(age * PI / 127): the base at age 0, about 1.5
                        // above it near age 64, and back to the base at 127.
                        tmpTranslation[1] = (float)((((Float[])scaleData.elementAt(s))[0]).floatValue() + bobAmplitude * Math.sin(((Integer)ages.elementAt(s)).intValue() * bobStep));
                        ((Node)nodes.elementAt(s)).setTranslation(tmpTranslation[0], tmpTranslation[1], tmpTranslation[2]);
                    }
                    // Kind 0 scale = step * (age + 1), so age 126 restores the original scale.
                    if(((Integer)kinds.elementAt(s)).byteValue() == 0)
                        ((Node)nodes.elementAt(s)).setScale((((Float[])scaleData.elementAt(s))[0]).floatValue() * (((Integer)ages.elementAt(s)).intValue() + 1), (((Float[])scaleData.elementAt(s))[0]).floatValue() * (((Integer)ages.elementAt(s)).intValue() + 1), (((Float[])scaleData.elementAt(s))[0]).floatValue() * (((Integer)ages.elementAt(s)).intValue() + 1));
                    ages.setElementAt(new Integer((((Integer)ages.elementAt(s)).intValue() + ((int)(((Float[])scaleData.elementAt(s))[1]).floatValue()))), s);
                    // A step that jumps past ageLimit from below clamps to ageLimit, so the final
                    // frame is drawn at the limit. With step 5, age 125 becomes 130 and is set to
                    // 128; with step 4 the ages land on 128 exactly.
                    if(((Integer)ages.elementAt(s)).intValue() > ageLimit && ((Integer)ages.elementAt(s)).intValue() - ((int)(((Float[])scaleData.elementAt(s))[1]).floatValue()) < ageLimit)
                        ages.setElementAt(new Integer(ageLimit), s);
                }
                else
                {
                    // The four lists shrink together so that their indices stay aligned.
                    nodes.removeElementAt(s);
                    kinds.removeElementAt(s);
                    ages.removeElementAt(s);
                    scaleData.removeElementAt(s);
                }
            }

        if(effectNodes.size() > 0)
            for(int s = 0; s < effectNodes.size(); s++)
            {
                // Effects run while their age is below stepLimit (120).
                if(((Integer)effectAges.elementAt(s)).intValue() < stepLimit)
                {
                    if(((Integer)effectKinds.elementAt(s)).byteValue() == 1)
                    {
                        ((Node)effectNodes.elementAt(s)).getTranslation(tmpTranslation);
                        // Sinks to -(age / 119); for example, age 60 gives about -0.504.
                        tmpTranslation[1] = -(((Float[])effectData.elementAt(s))[0].floatValue() * ((Integer)effectAges.elementAt(s)).intValue());
                        ((Node)effectNodes.elementAt(s)).setTranslation(tmpTranslation[0], tmpTranslation[1], tmpTranslation[2]);
                        effectAges.setElementAt(new Integer(((Integer)effectAges.elementAt(s)).intValue() + ((int)(((Float[])effectData.elementAt(s))[1]).floatValue())), s);
                    }
                    // In the first phase the sign in element 0 flips every tick, so the node
                    // alternates between +7 and -7 degrees about Y. The middle phase resets the
                    // orientation and animates at 7 times the age past 40.
                    if(((Integer)effectKinds.elementAt(s)).byteValue() == 2)
                    {
                        // three phases: wobble, animate, sink
                        if(((Integer)effectAges.elementAt(s)).intValue() < phaseLength)
                        {
                            ((Float[])effectData.elementAt(s))[0] = new Float(-(((Float[])effectData.elementAt(s))[0]).intValue());
                            ((Node)effectNodes.elementAt(s)).setOrientation(swingAngle * (((Float[])effectData.elementAt(s))[0]).intValue(), 0.0f, 1.0f, 0.0f);
                        }
                        else if(((Integer)effectAges.elementAt(s)).intValue() < 2 * phaseLength)
                        {
                            ((Node)effectNodes.elementAt(s)).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Node)effectNodes.elementAt(s)).animate((((Float[])effectData.elementAt(s))[1]).intValue() * (((Integer)effectAges.elementAt(s)).intValue() - phaseLength));
                        }
                        else
                        {
                            ((Node)effectNodes.elementAt(s)).getTranslation(tmpTranslation);
                            // The last phase sinks from y 0 by 1/39 per age past 80.
                            tmpTranslation[1] = -(((Float[])effectData.elementAt(s))[2].floatValue() * (((Integer)effectAges.elementAt(s)).intValue() - (2 * phaseLength)));
                            ((Node)effectNodes.elementAt(s)).setTranslation(tmpTranslation[0], tmpTranslation[1], tmpTranslation[2]);
                        }
                        // One age step is used for all three phases.
                        effectAges.setElementAt(new Integer(((Integer)effectAges.elementAt(s)).intValue() + ((int)(((Float[])effectData.elementAt(s))[3]).floatValue())), s);
                    }
                    // Scale = step * (120 - age + 1), shrinking linearly: with age step 10 the
                    // node goes through 121/120, 111/120 and so on of its starting scale.
                    if(((Integer)effectKinds.elementAt(s)).byteValue() == 3)
                    {
                        ((Node)effectNodes.elementAt(s)).setScale((((Float[])effectData.elementAt(s))[0]).floatValue() * (stepLimit - ((Integer)effectAges.elementAt(s)).intValue() + 1), (((Float[])effectData.elementAt(s))[0]).floatValue() * (stepLimit - ((Integer)effectAges.elementAt(s)).intValue() + 1), (((Float[])effectData.elementAt(s))[0]).floatValue() * (stepLimit - ((Integer)effectAges.elementAt(s)).intValue() + 1));
                        effectAges.setElementAt(new Integer(((Integer)effectAges.elementAt(s)).intValue() + ((int)(((Float[])effectData.elementAt(s))[1]).floatValue())), s);
                    }
                }
                else
                {
                    // Finished effects are removed from the scene group as well as from the four
                    // lists.
                    scene.getScene().getGroup().removeChild((Node)effectNodes.elementAt(s));
                    effectNodes.removeElementAt(s);
                    effectKinds.removeElementAt(s);
                    effectAges.removeElementAt(s);
                    effectData.removeElementAt(s);
                }
            }

        // Mode 10 plays the move planned by setViewMode over steps 0 to 24, then holds at
        // moveStart.
        if(camera.mode == 10)
    	{
            if(moveStep < moveSteps && moveStep > -1)
            {
                Vec3.copy(cameraPos, moveOrigin);
                cameraPos.x += (moveStep * moveDelta.x);
                cameraPos.z += (moveStep * moveDelta.z);
                // Coming from mode 1 or 2, or from mode 0 with offset z of -1, when the heading
                // lies along an axis, the path bows sideways by 2 * sin(step * PI / 24) times the
                // player's offset. The bow peaks at step 12 and returns to zero at step 24.
                if((lastMode == 1 || lastMode == 2 || (lastMode == 0 && players[activePlayer].offset.z == -1)) && (moveDir.x == 0.0f || moveDir.z == 0.0f))
                {
                    cameraPos.x = (float) (cameraPos.x + 2.0 * Math.sin(moveAngleStep * moveStep) * players[activePlayer].offset.z);
                    cameraPos.z = (float) (cameraPos.z + 2.0 * Math.sin(moveAngleStep * moveStep) * players[activePlayer].offset.x);
                }
                // The body turns by moveStep degrees about Z on each step, 0 + 1 + ... + 24 = 300
                // degrees over the whole move.
                scene.getScene().getBodyNode(activePlayer).postRotate(moveStep, 0.0f, 0.0f, 1.0f);
                moveStep++;
            }
            else
            {
                // moveStep -1 marks the move as finished until setViewMode plans another. While
                // sliding, the body keeps turning 25 degrees per tick.
                Vec3.copy(cameraPos, moveStart);
                moveStep = -1;
                if(slideActive[activePlayer])
                {
                    if(slideActive[activePlayer])
                        scene.getScene().getBodyNode(activePlayer).postRotate(moveSteps, 0.0f, 0.0f, 1.0f);
                }
            }
            if(slideActive[activePlayer])
            {
                // After more than 100 ticks of sliding in this mode, slide key 2 is released for
                // player 0 and, with two players, for player 1.
                if(pauseCounter > pauseTicks)
                {
                    pauseCounter = 0;
                    setAction((byte)2, false, 0, (byte)0);
                    if(platerCount > 1)
                        setAction((byte)2, false, 0, (byte)1);
                }
                else
                    pauseCounter++;
            }
            camera.setTarget(players[activePlayer].anchor.x, players[activePlayer].anchor.y, players[activePlayer].anchor.z, 1.0f);
            // The camera height is fixed at 3.5 during mode 10.
            camera.setPos(cameraPos.x, 3.5f, cameraPos.z, 0.8f);
            camera.update(players[0].idle, players[0].spinCount);
    	}
    }

    /**
     * Renders the World into the viewport; a frame that throws is reported and skipped.
     */
    protected final void paint(Graphics graphics) {
        if(initializing)
            return;
        if(!running)
            return;

        renderer.bindTarget(graphics);
        renderer.setViewport(viewportX, viewportY, screenWidth, screenHeight);
         try {
             // The first-paint path draws no World and only clears with the Background when
             // clearBackground is set.
             if (firstPaint) {
                 if (clearBackground) renderer.clear(background);
                 firstPaint = false;
             } else {
                 renderer.render(world);
             }
         } catch (Exception e) {
             e.printStackTrace();
             return;
         } finally{
             // releaseTarget runs even after an exception, because M3G requires a bound Graphics3D
             // to be released before it is bound again.
             renderer.releaseTarget();
         }
    }
}
