package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.nokia.mid.appl.snake3d.Texts;

/** Issue: the game rules for real — Arena's boards, frame update, items, save and load — played from the menus. */
public class GameTest {
    private static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        menu = Emu.start();
    }

    /** Job 1: classic, one player — keys turn the snake, food makes it grow and speed up, its own body ends the game, the score reaches High scores. */
    @Test
    public void classicTurnsEatsSpeedsUpDiesAndScores() throws Exception {
        menu.viewMode = 0;
        // A stage picked earlier in adventure must not speed up classic.
        menu.selectedLevel = 2;
        newGame(0);
        Emu.select(0);
        Arena a = game();
        // A frame is 50 ms however quickly it is done: the snake keeps its speed.
        assertTrue(frames(1000) <= 22);
        countdown(a);
        SnakePlayer p = a.players[0];
        assertEquals(0, a.gameMode);
        assertEquals(131072, p.speedMid);
        parkFood(a);

        // Absolute controls: the down arrow (as key 8) heads down, taken on the next cell.
        Emu.key(-2);
        Emu.waitFor("heading down", () -> p.heading == 2, 3000);
        int x = p.headCell.x;
        // Moving down is shown by an unchanged column and a row past the middle of the board.
        Emu.waitFor("moving down", () -> p.headCell.x == x && p.headCell.y > a.map[0].length / 2, 3000);
        // Relative controls: key 4 turns left, from down that is right on the board.
        menu.viewMode = 1;
        Emu.key(52);
        Emu.waitFor("heading right", () -> p.heading == 1, 3000);

        // Food two cells ahead is the 20th piece: the snake grows, scores, speeds up, and new food appears.
        p.countdown = 1;
        int length = p.segments.size();
        int fruit = a.fruitCount + 1; // with the piece placed next
        Point food = new Point(p.headCell.x + 2, p.headCell.y);
        a.spawnItem(1, (byte) food.x, (byte) food.y, (byte) 16, 0);
        Emu.waitFor("food eaten", () -> p.segments.size() == length + 1, 4000);
        assertEquals(5, menu.soundPlayer.currentIndex);
        assertEquals(5, menu.gameCanvas.game.scores[0]);
        // The 20th piece scales the speed by 23/20 with integer division: 131072 / 20 = 6553, × 23
        // = 150719.
        assertEquals(131072 / 20 * 23, p.speedMid);
        assertEquals(20, p.countdown);
        assertEquals(fruit, a.fruitCount);
        assertEquals(fruit, foodCells(a).size());
        assertFalse(foodCells(a).contains(food.x + "," + food.y));
        parkFood(a);

        // Right, right, right: the head turns into its own body.
        for (int heading : new int[] {2, 3, 0}) {
            Emu.key(54);
            Emu.waitFor("heading " + heading, () -> p.heading == heading || p.dying, 3000);
        }
        Emu.waitFor("death", () -> p.dying, 3000);
        assertEquals(8, p.deathCode);
        // The 5 starting segments plus the one grown from the food.
        assertEquals(6, p.segments.size());
        Emu.waitFor("game over sound", () -> menu.soundPlayer.currentIndex == 3, 1000);

        // Right soft key: game over, the better score shows in High scores.
        Emu.key(-7);
        Emu.waitFor("scores form", () -> Emu.title(Texts.get(101)), 3000);
        assertEquals("5", menu.gameCanvas.scores[0].scoreString());
        assertEquals("5", ((StringItem) ((Form) Emu.current()).get(2)).getText());
        Emu.command(GameMenu.backCommand);
        Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
        // The menu is shared and JUnit does not fix test order, so each test sets viewMode itself
        // and this one resets it.
        menu.viewMode = 0;
    }

    /** Job 2: custom — edited settings start the chosen board with obstacles and hold-to-speed; a wall ends it; Random starts its own board. */
    @Test
    public void customSettingsStartTheirBoardAndRules() throws Exception {
        menu.viewMode = 0;
        newGame(1);
        Emu.open(2, 71);
        editSetting(0, 59, 2);
        editSetting(4, 76, 1);
        editSetting(5, 80, 1);
        menu.boardStyle = 0;
        menu.boardHeight = 0;
        menu.snakeSpeed = 0;
        Emu.command(GameMenu.backCommand);
        Emu.waitFor("custom menu", () -> Emu.title(Texts.get(18)), 3000);
        // Row 0 plays the stored settings; row 1 rerolls them (GameMenu.randomGameScreen, pendingMode 1).
        Emu.open(0, 8);
        Emu.select(0);
        Arena a = play();
        SnakePlayer p = a.players[0];
        assertEquals(1, a.gameMode);
        assertEquals(2, a.level);
        assertTrue(a.targets.size() > 0);
        for (int i = 0; i < a.targets.size(); i++) {
            Point t = (Point) a.targets.elementAt(i);
            // Each target's z is the code it leaves on the map.
            assertEquals(t.z, a.map[t.x][t.y]);
        }
        assertFalse(hasGate(a));

        // Holding the key of the heading speeds the snake up until the wall ends the game.
        menu.gameCanvas.keyPressed(54);
        Emu.waitFor("speed-up", () -> p.currentSpeed == p.speedHigh, 3000);
        Emu.waitFor("wall", () -> p.dying, 8000);
        menu.gameCanvas.keyReleased(54);
        assertEquals(8, p.deathCode);
        // The head stops on the column just inside the right border.
        assertEquals(a.map.length - 2, p.headCell.x);
        Emu.key(-7);
        toMainMenu();

        // Random: the rerolled board and obstacle setting are the game's.
        newGame(1);
        Emu.open(1, 8);
        Emu.select(0);
        a = play();
        assertEquals(menu.boardWidth, a.level);
        assertEquals(menu.obstacleMode == 1, a.targets.size() > 0);
        assertFalse(hasGate(a));
        Arena random = a;
        Emu.waitFor("bonus item due", () -> random.awaitingEnd == (menu.snakeSpeed == 1), 1000);
        leaveWithSave();
    }

    /** Job 3: adventure — locked stages do not start; the goal length opens the gate, the gate leads to the next board, the clock runs, the last board unlocks the next stage. */
    @Test
    public void adventureGateLeadsOnAndUnlocksTheNextStage() throws Exception {
        menu.viewMode = 0;
        // Only stage 0 is open at the start of this test.
        menu.levelUnlocked = new boolean[] {true, false, false, false, false};
        newGame(2);
        Emu.select(1);
        Emu.sleep(400);
        // Row 1 is locked, so 400 ms later the stage list is still showing.
        assertTrue(Emu.title(Texts.get(29)));
        Emu.select(0);
        Arena a = play();
        SnakePlayer p = a.players[0];
        assertEquals(2, a.gameMode);
        assertEquals(0, a.level);
        int clock = a.timeLeft;
        Emu.waitFor("clock", () -> a.timeLeft < clock, 2000);
        // The clock starts at 180000 ms and less than a second has passed.
        assertTrue(clock <= 180000 && clock > 179000);

        // Board 0: gate at the top, column 10.
        p.speedMid = 262144;
        reachGoal(a, p);
        // Pressed at (9,6) while heading right, the turn takes effect at (10,6), so the snake runs
        // up column 10 to the gate.
        turnAt(p, 9, 6, 50, 0);
        Emu.waitFor("next board", () -> a.level == 1, 6000);
        // Passing a gate within the stage keeps the stage, clears finished and resets the length
        // to 5.
        assertEquals(0, p.stage);
        assertFalse(p.finished);
        assertEquals(5, p.segments.size());
        assertEquals(a.map.length, Arena.LEVELS[1].length);
        play();
        assertTrue(a.timeLeft > 170000);

        // Board 1, taken as the stage's last: gate on the right side, row 5.
        reachGoal(a, p);
        // Forcing the last level makes this gate end the stage rather than lead to another board.
        a.level = Arena.LEVELS.length - 1;
        // At (17,10) key 50 turns the snake up from (18,10). At (18,6) key 54 turns it right from
        // (18,5), so it runs along row 5.
        turnAt(p, 17, 10, 50, 0);
        turnAt(p, 18, 6, 54, 1);
        Emu.waitFor("next stage", () -> p.stage == 1, 6000);
        assertEquals(0, a.level);
        assertTrue(menu.levelUnlocked[1]);
        leaveWithSave();

        // The unlocked stage now starts, a step faster.
        newGame(2);
        Emu.select(1);
        Arena stage = play();
        SnakePlayer next = stage.players[0];
        assertEquals(1, next.stage);
        // Stage 1 starts at the speed reached after one speed-up (150719).
        assertEquals(131072 / 20 * 23, next.speedMid);
        // When the clock runs out the game is over.
        stage.timeLeft = 200;
        Emu.waitFor("time out", () -> next.dying, 2000);
        assertEquals(8, next.deathCode);
        Emu.key(-7);
        toMainMenu();
    }

    /** Job 4: pause, resume, leave with a save; Continue brings the game back where it was; a failed save does not stop the next. */
    @Test
    public void pauseResumeSaveAndContinue() throws Exception {
        menu.viewMode = 0;
        menu.obstacleMode = 1;
        menu.boardStyle = 1;
        newGame(1);
        Emu.open(0, 8);
        Emu.select(0);
        Arena a = play();
        SnakePlayer p = a.players[0];
        int start = p.headCell.x;
        Emu.waitFor("moving", () -> p.headCell.x > start, 3000);

        Emu.key(-7);
        Emu.waitFor("paused", () -> menu.gameCanvas.paused, 2000);
        int still = p.headCell.x;
        Emu.sleep(600);
        assertEquals(still, p.headCell.x);
        Emu.key(-6);
        assertFalse(menu.gameCanvas.paused);
        play();
        Emu.waitFor("moving again", () -> p.headCell.x > still, 3000);

        // Key -6 also pauses; key -7 while paused leaves with a save.
        Emu.key(-6);
        Emu.waitFor("paused", () -> menu.gameCanvas.paused, 2000);
        Vector body = new Vector();
        for (int i = 0; i < p.segments.size(); i++) {
            Point s = (Point) p.segments.elementAt(i);
            body.addElement(s.x + "," + s.y);
        }
        // clone() on a 2-D array copies only the outer array, so each row is cloned separately.
        byte[][] map = new byte[a.map.length][];
        for (int x = 0; x < map.length; x++) {
            map[x] = a.map[x].clone();
        }
        int heading = p.heading;
        int score = menu.gameCanvas.game.scores[0];
        int level = a.level;
        int targets = a.targets.size();
        Emu.key(-7);
        Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
        List main = (List) Emu.current();
        // Once a save exists, the main menu's first row is text 93.
        assertEquals(Texts.get(93), main.getString(0));

        // Settings edited meanwhile give way to the saved game's.
        menu.boardStyle = 2;
        Emu.open(0, 93);
        Emu.select(row(Texts.get(32)));
        a = game();
        SnakePlayer q = a.players[0];
        assertEquals(level, a.level);
        assertEquals(targets, a.targets.size());
        assertEquals(heading, q.heading);
        assertEquals(score, menu.gameCanvas.game.scores[0]);
        assertEquals(1, menu.boardStyle);
        assertEquals(1, q.difficulty);
        Vector restored = new Vector();
        for (int i = 0; i < q.segments.size(); i++) {
            Point s = (Point) q.segments.elementAt(i);
            restored.addElement(s.x + "," + s.y);
        }
        assertEquals(body, restored);
        for (int x = 0; x < map.length; x++) {
            for (int y = 0; y < map[x].length; y++) {
                // A food spawn due at the save may land on an empty cell.
                assertTrue(x + "," + y, map[x][y] == a.map[x][y] || map[x][y] == 0 && (a.map[x][y] & 0x50) != 0);
            }
        }
        countdown(a);
        Point first = (Point) q.segments.firstElement();
        // The head has moved once the first segment is a different object.
        Emu.waitFor("moving on", () -> q.segments.firstElement() != first, 3000);
        assertEquals(heading, q.heading);

        // With the record store full the save fails; the next game's save is written all the same.
        Common host = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = host.getRecordStoreManager();
        // Zero space available makes the save fail; the original manager is put back right after.
        host.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        leaveWithSave();
        host.setRecordStoreManager(stores);
        newGame(1);
        Emu.open(0, 8);
        Emu.select(0);
        play();
        leaveWithSave();
        // Row 32 is found only if the second save was written; row() throws otherwise.
        Emu.open(0, 93);
        row(Texts.get(32));
        Emu.command(GameMenu.backCommand);
    }

    /** Sound: the "no sound" index and a slot whose clip is missing play nothing (slot 7 is never played by the game). */
    @Test
    public void soundWithoutAClipPlaysNothing() throws Exception {
        SoundPlayer sound = menu.soundPlayer;
        // -1 is the "no sound" index and must play nothing.
        sound.play((byte) -1, 1);
        sound.load((byte) 7, "/none.mid", "audio/midi", (byte) 1);
        sound.play((byte) 7, 1);
        assertEquals(7, sound.currentIndex);
        // The clip is missing, so no player is created, yet the index still records slot 7.
        assertEquals(null, sound.player);
    }

    /** From the main menu opens New game, then the row of the game mode. */
    private static void newGame(int modeRow) throws Exception {
        toMainMenu();
        Emu.select(row(Texts.get(109)));
        Emu.waitFor("new game", () -> Emu.title(Texts.get(109)), 3000);
        // Each mode row opens its own screen: 8 for row 0, 18 for row 1, 29 for row 2.
        Emu.open(modeRow, modeRow == 0 ? 8 : modeRow == 1 ? 18 : 29);
    }

    private static void toMainMenu() throws Exception {
        // A finished game may show the scores form (text 101) before the main menu.
        Emu.waitFor("scores or main menu", () -> Emu.title(Texts.get(101)) || Emu.title(Texts.get(27)), 3000);
        if (Emu.title(Texts.get(101))) {
            Emu.command(GameMenu.backCommand);
        }
        Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
    }

    private static int row(String text) {
        List list = (List) Emu.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Settings menu row opens its list; the chosen value is confirmed and the settings menu returns. */
    private static void editSetting(int settingRow, int titleId, int value) throws Exception {
        Emu.open(settingRow, titleId);
        Emu.select(value);
        Emu.waitFor("settings menu", () -> Emu.title(Texts.get(71)), 4000);
    }

    /** Waits for the game canvas with a board and snake, then for the countdown to end. */
    private static Arena play() throws Exception {
        return countdown(game());
    }

    private static Arena game() throws Exception {
        SnakeCanvas c = menu.gameCanvas;
        Emu.waitFor("game", () -> Emu.current() == c && SnakeCanvas.getStateOf(c) == 1 && c.game != null
                && c.game.panel.players != null && c.game.panel.players[0] != null, 8000);
        return c.game.panel;
    }

    private static Arena countdown(Arena a) throws Exception {
        Emu.waitFor("countdown", () -> !a.stopRequested && !a.showCountdown, 8000);
        return a;
    }

    /** Counts the game's frames over the given time. */
    private static int frames(long ms) throws Exception {
        int frames = 0;
        long last = SnakeCanvas.frameTime;
        // Polls every 1 ms and counts each change of SnakeCanvas.frameTime as one frame.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(1)) {
            if (SnakeCanvas.frameTime != last) {
                last = SnakeCanvas.frameTime;
                frames++;
            }
        }
        return frames;
    }

    /** Pause, then the right soft key again: the game is saved and the main menu shows. */
    private static void leaveWithSave() throws Exception {
        Emu.key(-7);
        Emu.waitFor("paused", () -> menu.gameCanvas.paused, 2000);
        Emu.key(-7);
        Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
    }

    /** Presses a key while the head is on (x, y): the snake turns on entering the next cell. */
    private static void turnAt(SnakePlayer p, int x, int y, int code, int heading) throws Exception {
        Emu.waitFor("head at " + x + "," + y, () -> p.headCell.x == x && p.headCell.y == y, 8000);
        Emu.key(code);
        Emu.waitFor("heading " + heading, () -> p.heading == heading, 3000);
    }

    /** Grows the snake to one short of the board's goal and puts food just ahead: eating it opens the gate. */
    private static void reachGoal(Arena a, SnakePlayer p) throws Exception {
        int goal = Arena.targetLengths[a.level];
        while (p.segments.size() < goal - 1) {
            // The extra segments are copies of the tail cell, so the snake grows from its tail.
            p.segments.addElement(new Point((Point) p.segments.lastElement()));
        }
        menu.gameCanvas.renderer.setStepLimit((byte) p.segments.size(), (byte) 0);
        Point head = p.headCell;
        // Food two cells along the current direction, so the snake eats it without any turn.
        a.spawnItem(1, (byte) (head.x + 2 * p.direction.x), (byte) (head.y + 2 * p.direction.y), (byte) 16, 0);
        Emu.waitFor("gate open", () -> p.finished, 4000);
        assertTrue(p.segments.size() >= goal);
    }

    /** Moves the food to the top row, out of the snake's way (only the rules' map). */
    private static void parkFood(Arena a) {
        int k = 1;
        for (int x = 0; x < a.map.length; x++) {
            for (int y = 0; y < a.map[x].length; y++) {
                byte code = a.map[x][y];
                // Food codes are 16 to 19. Food already in row 1 stays put; the rest is placed
                // along row 1 from column 1.
                if (code >= 16 && code <= 19 && y != 1) {
                    a.map[x][y] = 0;
                    a.map[k++][1] = code;
                }
            }
        }
    }

    private static Vector foodCells(Arena a) {
        Vector cells = new Vector();
        for (int x = 0; x < a.map.length; x++) {
            for (int y = 0; y < a.map[x].length; y++) {
                if (a.map[x][y] >= 16 && a.map[x][y] <= 19) {
                    cells.addElement(x + "," + y);
                }
            }
        }
        return cells;
    }

    private static boolean hasGate(Arena a) {
        for (int x = 0; x < a.map.length; x++) {
            for (int y = 0; y < a.map[x].length; y++) {
                // Gate codes are -16 and below.
                if (a.map[x][y] <= -16) {
                    return true;
                }
            }
        }
        return false;
    }
}
