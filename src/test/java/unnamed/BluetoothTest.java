package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.nokia.mid.appl.snake3d.Texts;

/**
 * Issue: two players over Bluetooth. A host waits under its player name, a second game process finds it
 * through BlueCove's emulated stack, joins, and both names go across before the shared board. Then both
 * snakes step in lock-step at the two-player pace, and each food eaten is replaced by one, the host's, on
 * both boards. After both snakes have ended, the host's left soft key starts a new round on both phones.
 */
public class BluetoothTest {
    @Test
    public void joinerFindsHostByNameThenBothPlayInStep() throws Exception {
        // Binds port 0 to get a free port, then closes the socket so the emulator registry can
        // take the port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The same three settings go to the joiner as -D options, so both processes use one
        // registry.
        String[] bluetooth = {"bluecove.stack=emulator", "bluecove.emu.rmiRegistryHost=localhost", "bluecove.emu.rmiRegistryPort=" + port};
        for (String property : bluetooth) {
            // Splits on "=", so a value must not contain "=".
            System.setProperty(property.split("=")[0], property.split("=")[1]);
        }
        // The emulator service both processes meet through; it runs until this JVM ends.
        Thread service = new Thread(() -> com.intel.bluetooth.rmi.Server.start(String.valueOf(port)));
        service.setDaemon(true);
        service.start();

        GameMenu menu = Emu.start();
        Emu.open(0, 109);
        Emu.open(0, 8);
        Emu.open(1, 16);
        Emu.command(GameMenu.editNameCommand);
        Emu.waitFor("name field", () -> Emu.title(Texts.get(46)), 5000);
        ((TextField) ((Form) Emu.current()).get(0)).setString("Alice");
        Emu.command(GameMenu.confirmCommand);
        Emu.waitFor("name screen", () -> Emu.title(Texts.get(16)), 5000);
        Emu.command(GameMenu.okCommand);
        Emu.waitFor("host waiting", () -> Emu.title("Alice"), 5000);

        // The joiner uses the same java binary and class path. Its stderr is dropped because only
        // stdout lines are read.
        Process joiner = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-D" + bluetooth[0], "-D" + bluetooth[1], "-D" + bluetooth[2],
                "-cp", System.getProperty("java.class.path"), BluetoothJoiner.class.getName(), "Bob")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Vector<String> lines = new Vector<>();
        Vector<String> play = new Vector<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(joiner.getInputStream())).lines()
                .filter(line -> line.matches("(PEERS|JOINED|BOARD|PLAY).*")).forEach(line -> (line.startsWith("PLAY") ? play : lines).add(line)));
        reader.setDaemon(true);
        reader.start();
        try {
            // 90 s covers the joiner's start plus its 60 s search wait.
            Emu.waitFor("joiner's board", () -> lines.size() >= 3, 90000);
            assertEquals("the search lists the host by name", "PEERS Alice", lines.get(0));
            assertEquals("JOINED Alice", lines.get(1));
            assertEquals("the host learns the joiner's name", "Bob", menu.gameCanvas.listener.getClientName());
            assertEquals("both show the same board", "BOARD" + items(menu.gameCanvas.game.panel.map), lines.get(2));

            // Play: a food two cells ahead of the host's snake, placed as the host places food.
            Arena arena = menu.gameCanvas.game.panel;
            Emu.waitFor("the joiner's countdown", () -> arena.peerStep > 0, 20000);
            Point head = arena.players[0].headCell;
            // Code 16 placed two cells along +x; this assumes the host's snake starts heading that
            // way.
            arena.spawnItem(1, (byte) (head.x + 2), (byte) head.y, (byte) 16, 0);
            Emu.waitFor("the first step", () -> arena.ownStep >= 1, 5000);
            long start = System.currentTimeMillis();
            // The random food and the one placed here; an eaten one is gone before its replacement comes.
            int[] most = {0};
            Emu.waitFor("four more steps", () -> {
                // The string starts with a space, so " 3,4=16 5,6=17" splits into 3 parts, which
                // is 2 items.
                most[0] = Math.max(most[0], items(arena.map).split(" ").length - 1);
                return arena.ownStep >= 5;
            }, 15000);
            long ms = System.currentTimeMillis() - start;
            // A cell takes 0.8 s (8192 of 65536 per 100 ms frame); a snake that also waited for the
            // peer's message meant for the other snake took twice that.
            assertTrue("four cells took " + ms + " ms", ms < 4800);
            assertTrue("never a step ahead of the joiner", arena.ownStep <= arena.peerStep);
            assertTrue("the host's snake ate the food", menu.gameCanvas.game.scores[0] >= 5);
            // 2 means at most the random food plus the placed one; a replacement never appeared
            // before the eaten food was gone.
            assertEquals("each food eaten is replaced by one, the host's", 2, most[0]);
            Emu.waitFor("the same items on the joiner's board", () -> lines.lastElement().equals("BOARD" + items(arena.map)), 5000);

            // Replay: the host's snake turns into a wall, both rounds end, and the host's left soft key asks
            // the joiner for another round on the same board.
            Emu.key(-1);
            Emu.waitFor("both snakes ended on the host", () -> arena.players[0].dying && arena.players[1].dying, 20000);
            Emu.waitFor("both snakes ended on the joiner", () -> play.lastElement().matches("PLAY 1 .* true true"), 5000);
            Emu.key(-6);
            // A new Arena object means the new round has started on the host.
            Emu.waitFor("the host's new round", () -> menu.gameCanvas.game.panel != arena, 10000);
            Arena again = menu.gameCanvas.game.panel;
            assertEquals("the same board", arena.level, again.level);
            for (SnakePlayer p : again.players) {
                assertTrue("a snake starts at its spawn cell", Point.sameAs(p.headCell, p.spawnCell));
            }
            Emu.waitFor("both snakes moving on both sides", () -> again.ownStep >= 2 && again.peerStep >= 2
                    && play.lastElement().matches("PLAY 2 ([2-9]|\\d\\d+) ([2-9]|\\d\\d+) false false"), 20000);
            assertTrue("the host shows the game", Emu.current() == menu.gameCanvas);
            Emu.waitFor("the new round's items on the joiner's board", () -> lines.lastElement().equals("BOARD" + items(again.map)), 5000);
            Emu.key(-1);
            Emu.waitFor("both snakes ended again on the host", () -> again.players[0].dying && again.players[1].dying, 20000);
            Emu.waitFor("both snakes ended again on the joiner", () -> play.lastElement().matches("PLAY 2 .* true true"), 5000);
        } finally {
            // Runs even when an assertion fails, so the joiner never outlives the test.
            joiner.destroy();
        }
    }

    /** The items on a board (codes 16 and up) as " x,y=code". */
    static String items(byte[][] map) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < map.length; x++) {
            for (int y = 0; y < map[x].length; y++) {
                if (map[x][y] >= 16) {
                    s.append(' ').append(x).append(',').append(y).append('=').append(map[x][y]);
                }
            }
        }
        return s.toString();
    }
}
