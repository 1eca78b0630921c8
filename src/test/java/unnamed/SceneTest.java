package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import org.junit.Test;

/**
 * Issue: a game start builds the 3D level scene (board items, target and box nodes, the snake's head
 * and body) and the scene follows play; an encircled target (code 32, id range +500) sinks out.
 */
public class SceneTest {
    private GameMenu menu;

    @Test
    public void adventureStartBuildsEveryItemNodeAndTheSnakeMovesTheHeadAndClearsATarget() throws Exception {
        menu = Emu.start();
        Emu.open(0, 109);
        Emu.open(2, 29);
        Emu.select(0);
        Emu.waitFor("adventure level", () -> Emu.current() == menu.gameCanvas && menu.gameCanvas.game != null
                && SnakeCanvas.getStateOf(menu.gameCanvas) == 1, 10000);
        Arena arena = menu.gameCanvas.game.panel;
        SnakeScene scene = menu.gameCanvas.sender.scene.getScene();
        Group orbit = scene.getGroup();

        // Nothing moves or spawns during the countdown: each item cell holds its node, centred on the cell.
        assertTrue(arena.showCountdown || arena.stopRequested);
        int items = 0;
        for (int x = 0; x < arena.map.length; x++) {
            for (int y = 0; y < arena.map[0].length; y++) {
                if (arena.map[x][y] >= 16) {
                    Node node = (Node) orbit.find(nodeId(arena, x, y));
                    assertNotNull("node for item " + arena.map[x][y] + " at " + x + "," + y, node);
                    float[] t = new float[3];
                    node.getTranslation(t);
                    assertEquals(x + ChessBoard.margin + 0.5f, t[0], 0.01f);
                    assertEquals(y + ChessBoard.margin + 0.5f, t[2], 0.01f);
                    items++;
                }
            }
        }
        assertEquals("target and box on board 0", 2, arena.targets.size());
        assertTrue(items > 2);
        assertEquals(1, scene.getBodyNode((byte) 0).getChildCount());
        assertEquals(1, scene.getTailNode((byte) 0).getChildCount());

        SnakePlayer snake = arena.players[0];
        Emu.waitFor("countdown", () -> !arena.showCountdown && !arena.stopRequested && snake.tailCell != null, 10000);
        headNearCell(snake, scene);

        // Board 0's target 32 at (8,3): grow (debug key 1, as name #120178 enables) and ring it;
        // the head node follows the head cell up, left, down and right.
        assertEquals(32, arena.map[8][3]);
        int targetId = nodeId(arena, 8, 3);
        menu.clearRequested = true;
        for (int i = 0; i < 8; i++) {
            Emu.key(49);
        }
        int[][] turns = {{8, 6, -1}, {9, 3, -3}, {8, 2, -2}, {7, 3, -4}, {7, 4, -2}};
        for (int[] turn : turns) {
            Emu.waitFor("head at " + turn[0] + "," + turn[1],
                    () -> snake.headCell.x == turn[0] && snake.headCell.y == turn[1], 5000);
            headNearCell(snake, scene);
            Emu.key(turn[2]);
        }
        Emu.waitFor("target cleared", () -> arena.targets.size() == 1, 5000);
        Emu.waitFor("target node sunk and removed", () -> orbit.find(targetId) == null, 5000);
        assertNotNull("box node kept", orbit.find(nodeId(arena, 12, 9)));
    }

    /** The user id SceneCanvas.loadLevel (ChessBoard) gives the node of cell (x, y). */
    private static int nodeId(Arena arena, int x, int y) {
        int id = (y + ChessBoard.margin) * (arena.map.length - 1) + x + ChessBoard.margin;
        return (arena.map[x][y] & 0x20) != 0 ? id + 500 : id;
    }

    /** Checks the head node lies on the snake's head cell, within the step under way. */
    private static void headNearCell(SnakePlayer snake, SnakeScene scene) {
        float[] t = new float[3];
        Point cell;
        do {
            cell = new Point(snake.headCell);
            scene.getBodyNode((byte) 0).getTranslation(t);
        } while (!Point.sameAs(cell, snake.headCell));
        assertEquals(cell.x + ChessBoard.margin + 0.5f, t[0], 1.5f);
        assertEquals(cell.y + ChessBoard.margin + 0.5f, t[2], 1.5f);
    }
}
