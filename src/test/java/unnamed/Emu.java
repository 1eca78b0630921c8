package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.appl.snake3d.Texts;

import static org.junit.Assert.assertTrue;

/** Test helper: runs unnamed.GameMIDlet in MicroEmulator's headless host (240x320 device) in this JVM. */
final class Emu {
    static GameMIDlet midlet;
    static GameMenu menu;

    /** Starts the MIDlet as the host does (extra host options first) and waits for the main menu after the splash. */
    static GameMenu start(String... options) throws Exception {
        // The cast to GameMIDlet below needs the MIDlet loaded by this JVM's own class loader. The
        // MIDlet class must come last.
        String[] args = {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "unnamed.GameMIDlet"};
        String[] all = new String[options.length + args.length];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(args, 0, all, options.length, args.length);
        Headless.main(all);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // The menu is a private field of the MIDlet, so it is read by reflection.
        Field game = GameMIDlet.class.getDeclaredField("game");
        game.setAccessible(true);
        menu = (GameMenu) game.get(midlet);
        // 15 s allows for the splash screen.
        waitFor("main menu", () -> title(Texts.get(27)), 15000);
        return menu;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static boolean title(String title) {
        Displayable d = current();
        return d != null && title.equals(d.getTitle());
    }

    static void waitFor(String what, BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // The condition is checked at least once, even when ms is 0, and is polled every 20 ms
            // until the deadline fails the test.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Gives a command to the current screen; GameMenu drops commands closer than 250 ms. */
    static void command(Command command) throws InterruptedException {
        // 260 ms stays above the 250 ms gap GameMenu requires, so no command is dropped.
        Thread.sleep(260);
        menu.commandAction(command, current());
    }

    /** Picks a row of the current list, as the select key does. */
    static void select(int row) throws InterruptedException {
        ((List) current()).setSelectedIndex(row, true);
        command(GameMenu.okCommand);
    }

    /** Selects a row, then waits for the screen with the given text id as its title. */
    static void open(int row, int titleId) throws InterruptedException {
        select(row);
        waitFor("screen " + titleId, () -> title(Texts.get(titleId)), 3000);
    }

    /** A key pressed and released on the game screen. */
    static void key(int code) {
        // Press and release are sent with no delay between them, so this is a tap, not a hold.
        menu.gameCanvas.keyPressed(code);
        menu.gameCanvas.keyReleased(code);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
