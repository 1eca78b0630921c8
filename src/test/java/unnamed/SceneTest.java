package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue: a game start builds the 3D level scene (board items, target and box nodes, the snake's head
 * and body) and the scene follows play; an encircled target (code 32, id range +500) sinks out.
 */
public class SceneTest {
    /**
     * Started once for the class, since the second test builds its own SceneCanvas.
     */
    private static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        menu = Emu.start();
    }

    @Test
    public void adventureStartBuildsEveryItemNodeAndTheSnakeMovesTheHeadAndClearsATarget() throws Exception {
        Emu.open(0, 109);
        Emu.open(2, 29);
        Emu.select(0);
        Emu.waitFor("adventure level", () -> Emu.current() == menu.gameCanvas && menu.gameCanvas.game != null
                && SnakeCanvas.getStateOf(menu.gameCanvas) == 1, 10000);
        Arena arena = menu.gameCanvas.game.panel;
        SnakeScene scene = menu.gameCanvas.renderer.scene.getScene();
        Group orbit = scene.getGroup();

        // Nothing moves or spawns during the countdown: each item cell holds its node, centred on the cell.
        assertTrue(arena.showCountdown || arena.stopRequested);
        int items = 0;
        for (int x = 0; x < arena.map.length; x++) {
            for (int y = 0; y < arena.map[0].length; y++) {
                // Only cells holding 16 or more carry a node.
                if (arena.map[x][y] >= 16) {
                    Node node = (Node) orbit.find(nodeId(arena, x, y));
                    assertNotNull("node for item " + arena.map[x][y] + " at " + x + "," + y, node);
                    float[] t = new float[3];
                    node.getTranslation(t);
                    assertEquals(x + ChessBoard.margin + 0.5f, t[0], 0.01f);
                    // Board y maps to the scene's z axis.
                    assertEquals(y + ChessBoard.margin + 0.5f, t[2], 0.01f);
                    items++;
                }
            }
        }
        assertEquals("target and box on board 0", 2, arena.targets.size());
        assertTrue(items > 2);
        // At the start, the body and tail nodes hold one child each.
        assertEquals(1, scene.getBodyNode((byte) 0).getChildCount());
        assertEquals(1, scene.getTailNode((byte) 0).getChildCount());

        SnakePlayer snake = arena.players[0];
        Emu.waitFor("countdown", () -> !arena.showCountdown && !arena.stopRequested && snake.tailCell != null, 10000);
        headNearCell(snake, scene);

        // Board 0's target 32 at (8,3): grow (debug key 1, as name #120178 enables) and ring it;
        // the head node follows the head cell up, left, down and right.
        assertEquals(32, arena.map[8][3]);
        // Taken now because, once the target is cleared, the cell no longer holds 32 and nodeId
        // would drop the +500.
        int targetId = nodeId(arena, 8, 3);
        // Set directly, in place of the #120178 name code.
        menu.debugKeys = true;
        for (int i = 0; i < 8; i++) {
            // Key code 49 is the '1' key.
            Emu.key(49);
        }
        // Each row gives the head cell x and y, then the key pressed there (-1 up, -2 down, -3
        // left, -4 right).
        int[][] turns = {{8, 6, -1}, {9, 3, -3}, {8, 2, -2}, {7, 3, -4}, {7, 4, -2}};
        for (int[] turn : turns) {
            Emu.waitFor("head at " + turn[0] + "," + turn[1],
                    () -> snake.headCell.x == turn[0] && snake.headCell.y == turn[1], 5000);
            headNearCell(snake, scene);
            Emu.key(turn[2]);
        }
        Emu.waitFor("target cleared", () -> arena.targets.size() == 1, 5000);
        // The node goes later than the target, once it has sunk.
        Emu.waitFor("target node sunk and removed", () -> orbit.find(targetId) == null, 5000);
        assertNotNull("box node kept", orbit.find(nodeId(arena, 12, 9)));
    }

    /**
     * A two-player scene built as SnakeCanvas.sendGameStart builds it, driven tick by tick: player 0's step while
     * player 1 is the active one leaves player 0's anchor on its head node; food's appear animation and three
     * effects (sink, box, fast sink) each play to their end and leave the queues; the box animates within 0..300.
     */
    @Test
    public void twoPlayerSceneKeepsEachAnchorAndEndsEveryQueuedAnimation() throws Exception {
        SceneCanvas s = new SceneCanvas();
        s.loadLevel(Arena.LEVELS[0], (byte) 0, (byte) 2, false, (byte) 1);
        s.setViewMode(0);
        s.setPlayerPath(new byte[] {1, 0}, new byte[] {5, 6}, (byte) 3, 100, (byte) 0, (byte) 0);
        s.setPlayerPath(new byte[] {-1, 0}, new byte[] {16, 8}, (byte) 3, 100, (byte) 1, (byte) 1);
        s.start();
        WheelController player0 = ((WheelController[]) field("players").get(s))[0];
        float[] t = new float[3];
        s.setActivePlayer((byte) 1);
        s.focusPlayer((byte) 6, (byte) 6, (byte) 0, 0, (byte) 0, (byte) 0);
        s.scene.getScene().getBodyNode((byte) 0).getTranslation(t);
        assertEquals(t[0], player0.anchor.x, 0.001f);
        assertEquals(t[2], player0.anchor.z, 0.001f);

        s.addNode((byte) 2, (byte) 2, (byte) 16, (byte) 0, 65536);
        Group orbit = s.scene.getScene().getGroup();
        int[] boxFrames = {0, 0};
        // Records the lowest and highest time animate is given. Both start at 0, so the low end
        // can only catch a negative time.
        Node box = new Group() {
            public int animate(int time) {
                boxFrames[0] = Math.min(boxFrames[0], time);
                boxFrames[1] = Math.max(boxFrames[1], time);
                return 0;
            }
        };
        Node[] effects = {new Group(), box, new Group()};
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            // These are the ids nodeId gives for cells (2 + i, 10), matching the x and y passed to
            // addEffect.
            ids[i] = (10 + ChessBoard.margin) * (s.scene.getBoard().getWidth() - 1) + 2 + i + ChessBoard.margin;
            effects[i].setUserID(ids[i]);
            orbit.addChild(effects[i]);
            s.addEffect((byte) (2 + i), (byte) 10, (byte) 16, (byte) (i == 1 ? 2 : 1), i == 2 ? 6 * 65536 : 65536);
        }
        // Forty ticks must outlast the longest of the four animations.
        for (int i = 0; i < 40; i++) {
            s.tick();
        }
        // An empty nodes vector means every queued animation has ended.
        assertEquals(0, ((Vector) field("nodes").get(s)).size());
        for (int id : ids) {
            assertNull("effect node " + id + " removed", orbit.find(id));
        }
        assertTrue(boxFrames[0] >= 0 && boxFrames[1] > 0 && boxFrames[1] <= 300);
    }

    private static Field field(String name) throws Exception {
        Field field = SceneCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The user id SceneCanvas.loadLevel (ChessBoard) gives the node of cell (x, y). */
    private static int nodeId(Arena arena, int x, int y) {
        // For margin m, cell (8, 3) gets (3 + m) * (map.length - 1) + 8 + m.
        int id = (y + ChessBoard.margin) * (arena.map.length - 1) + x + ChessBoard.margin;
        // Cells with bit 0x20 set, such as target 32, are offset by 500.
        return (arena.map[x][y] & 0x20) != 0 ? id + 500 : id;
    }

    /** Checks the head node lies on the snake's head cell, within the step under way. */
    private static void headNearCell(SnakePlayer snake, SnakeScene scene) {
        float[] t = new float[3];
        Point cell;
        // The game thread moves the head meanwhile; reading again until the cell is unchanged ties
        // the translation to a single step.
        do {
            cell = new Point(snake.headCell);
            scene.getBodyNode((byte) 0).getTranslation(t);
        } while (!Point.sameAs(cell, snake.headCell));
        // The 1.5 tolerance allows for the head being part way into the next cell.
        assertEquals(cell.x + ChessBoard.margin + 0.5f, t[0], 1.5f);
        assertEquals(cell.y + ChessBoard.margin + 0.5f, t[2], 1.5f);
    }
}
