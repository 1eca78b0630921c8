package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.snake3d.Texts;

/**
 * Test helper run as a second game process: joins over Bluetooth as a player would (New game, Bluetooth
 * search, the host from the peer list, the name form) and prints what it sees, then the board each time
 * its items change and its round, steps and ended snakes whenever they change. Args: player name.
 * Ends when its standard input closes.
 */
public final class BluetoothJoiner {
    public static void main(String[] args) throws Exception {
        GameMenu menu = Emu.start();
        Emu.open(0, 109);
        Emu.select(3);
        // More than one item on the search form is taken to mean a host was found; 60 s allows for
        // the emulated search and the host's setup.
        Emu.waitFor("a host in the search", () -> Emu.current() instanceof Form && ((Form) Emu.current()).size() > 1, 60000);
        Emu.command(GameMenu.confirmCommand);
        Emu.waitFor("peer list", () -> Emu.title(Texts.get(35)), 5000);
        List peers = (List) Emu.current();
        StringBuilder names = new StringBuilder("PEERS");
        for (int i = 0; i < peers.size(); i++) {
            names.append(' ').append(peers.getString(i));
        }
        System.out.println(names);
        // Row 0 is taken as the host, so the host must be the only peer listed (the test checks
        // "PEERS Alice").
        Emu.open(0, 16);
        Emu.command(GameMenu.editNameCommand);
        Emu.waitFor("name field", () -> Emu.title(Texts.get(46)), 5000);
        ((TextField) ((Form) Emu.current()).get(0)).setString(args[0]);
        Emu.command(GameMenu.confirmCommand);
        Emu.waitFor("name screen", () -> Emu.title(Texts.get(16)), 5000);
        Emu.command(GameMenu.okCommand);
        // Joined only once the canvas has a listener and reaches state 22, which is when the
        // host's board has been applied.
        Emu.waitFor("board from the host", () -> menu.gameCanvas.listener != null && SnakeCanvas.getStateOf(menu.gameCanvas) == 22, 30000);
        System.out.println("JOINED " + menu.gameCanvas.listener.getClientName());
        String board = "BOARD" + BluetoothTest.items(menu.gameCanvas.game.panel.map);
        System.out.println(board);
        // The board again whenever its items change; the round (counted from 1), the steps of both snakes
        // and whether each has ended, whenever they change.
        Thread watch = new Thread(() -> {
            String last = board;
            String lastPlay = "";
            Hud round = menu.gameCanvas.game;
            int rounds = 1;
            while (true) {
                // A new game object marks a new round; the check runs every 20 ms.
                if (menu.gameCanvas.game != round) {
                    round = menu.gameCanvas.game;
                    rounds++;
                }
                Arena arena = round.panel;
                String now = "BOARD" + BluetoothTest.items(arena.map);
                if (!now.equals(last)) {
                    System.out.println(last = now);
                }
                // BluetoothTest matches this field order ("PLAY round own peer dying0 dying1");
                // reordering breaks its patterns.
                String play = "PLAY " + rounds + " " + arena.ownStep + " " + arena.peerStep + " " + arena.players[0].dying + " " + arena.players[1].dying;
                if (!play.equals(lastPlay)) {
                    System.out.println(lastPlay = play);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        // Blocks until the test closes the pipe or destroys this process; the daemon watcher does
        // not keep the JVM alive.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.exit(0);
    }
}
