/*
 * Drives the game's menus through MicroEmulator with the Emu helper. Each test starts the MIDlet,
 * walks screens by row and expected title text id, and asserts what GameMenu's fields and the
 * shown LCDUI items hold. The static block runs before any test. It points user.home at a new temp
 * directory and selects BlueCove's in-JVM emulated stack, so file record stores start from an
 * empty folder and hosting a two-player game reaches the name screen. After every step the helpers
 * wait for a title, because screens change on MicroEmulator's threads; exitGame then sends Exit so
 * a test does not leave its MIDlet running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.appl.snake3d.Texts;

/** Issue: options, help, high scores, the player-name codes, Exit, and settings kept over a restart. */
public class MenuTest {
    static {
        try {
            // MicroEmulator keeps its config and, with "--rms file", the record stores under user.home.
            System.setProperty("user.home", Files.createTempDirectory("menus-home").toString());
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so the IOException from
            // createTempDirectory is wrapped.
            throw new RuntimeException(e);
        }
        // BlueCove's emulated stack inside this JVM (port 0: no RMI server), so hosting reaches the name screen.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
    }

    @After
    public void exitGame() throws Exception {
        // Skipped once a test's own exit() has let MicroEmulator's launcher become the current
        // MIDlet, since Exit was already sent then.
        if (Emu.midlet != null && MIDletBridge.getCurrentMIDlet() == Emu.midlet) {
            Emu.command(GameMenu.exitCommand);
        }
    }

    @Test
    public void optionsApplyTheChosenRow() throws Exception {
        GameMenu menu = start();
        // Main-menu row 2 opens the options, the screen titled by text 119.
        Emu.open(2, 119);
        // Option row 0 is the sound list (title 47); its row 1 sets the sound player's mask to 0,
        // and row 0 sets it back to 1.
        choose(0, 47, 1);
        assertEquals("sound off mutes the player", 0, menu.soundPlayer.mask);
        choose(0, 47, 0);
        assertEquals("sound on", 1, menu.soundPlayer.mask);
        Emu.open(1, 38);
        // Every row of the skin list (title 38) must carry an icon.
        List skins = (List) Emu.current();
        for (int i = 0; i < skins.size(); i++) {
            assertNotNull("skin icon " + i, skins.getImage(i));
        }
        Emu.select(2);
        Emu.waitFor("options", () -> Emu.title(Texts.get(119)), 5000);
        Emu.open(2, 56);
        // Before the #fpCam code the view list (title 56) has two rows;
        // nameScreenCodesAndEmptyName shows it growing to three.
        assertEquals("third view locked", 2, ((List) Emu.current()).size());
        Emu.select(1);
        Emu.waitFor("options", () -> Emu.title(Texts.get(119)), 5000);
        // The stored values are not the picked rows: game-mode row 1 gives gameModeIndex 2, and
        // the last sound pick, row 0, gives soundIndex 1, while view row 1 gives viewMode 1.
        choose(3, 43, 1);
        assertEquals(2, menu.gameModeIndex);
        assertEquals(1, menu.viewMode);
        assertEquals(1, menu.soundIndex);
    }

    @Test
    public void helpShowsItsFourPages() throws Exception {
        start();
        Emu.open(3, 103);
        // Each pair is a help row's page title id and the text id its single StringItem starts
        // with, for example row 0 opens title 25, whose text begins with text 3.
        int[][] pages = {{25, 3}, {24, 2}, {22, 0}, {23, 1}};
        for (int row = 0; row < pages.length; row++) {
            Emu.open(row, pages[row][0]);
            Form page = (Form) Emu.current();
            assertEquals(1, page.size());
            assertTrue(((StringItem) page.get(0)).getText().startsWith(Texts.get(pages[row][1])));
            // Back returns to the help list before the next row is opened.
            Emu.command(GameMenu.backCommand);
            Emu.waitFor("help list", () -> Emu.title(Texts.get(103)), 3000);
        }
    }

    @Test
    public void highScoresShowDateAndScoreOfEachTable() throws Exception {
        GameMenu menu = start();
        Emu.open(1, 101);
        // No device date format: text 95 is the pattern, which holds no DD/MM/YYYY token.
        assertTables(Texts.get(95), Texts.get(95), Texts.get(95));
        // Item 2 is the classic table's score, "0" before any game is played.
        assertEquals("0", text((Form) Emu.current(), 2));
        Emu.command(GameMenu.backCommand);
        Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
        // With this format today's date is shown in place of the pattern; finally clears it so
        // other tests see no device format.
        System.setProperty("com.nokia.mid.dateformat", "DD/MM/YYYY");
        try {
            // A classic game: the snake runs into the wall, then the right soft key ends it.
            Emu.open(0, 109);
            // Classic list (title 8), row 0; row 1 is the two-player hosting path that
            // openNameScreen takes.
            Emu.open(0, 8);
            Emu.select(0);
            // A deathCode of 7 or more on player 0 marks the crash; 60 s leaves the snake time to
            // reach the wall.
            Emu.waitFor("crash", () -> menu.gameCanvas.game != null && menu.gameCanvas.game.panel.players != null
                    && menu.gameCanvas.game.panel.players[0].deathCode >= 7, 60000);
            menu.gameCanvas.keyPressed(-7);
            menu.gameCanvas.keyReleased(-7);
            Emu.waitFor("classic score", () -> Emu.title(Texts.get(101)), 5000);
            String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            // The expected score is read from the finished game, so the test does not depend on
            // how far the snake got.
            String score = "" + menu.gameCanvas.game.scores[0];
            Form classic = (Form) Emu.current();
            // The result form holds the heading with a newline, the date padded with four spaces,
            // and the score.
            assertEquals(3, classic.size());
            assertEquals(Texts.get(20) + "\n", text(classic, 0));
            assertEquals(today + "    ", text(classic, 1));
            assertEquals(score, text(classic, 2));
            Emu.command(GameMenu.backCommand);
            Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
            Emu.open(1, 101);
            // Only the classic table got an entry, so custom and adventure keep the placeholder
            // date.
            assertTables(today, "--/--/----", "--/--/----");
            assertEquals(score, text((Form) Emu.current(), 2));
        } finally {
            System.clearProperty("com.nokia.mid.dateformat");
        }
    }

    @Test
    public void nameScreenCodesAndEmptyName() throws Exception {
        GameMenu menu = start();
        Emu.open(0, 109);
        Emu.open(2, 29);
        // Stage row 4 carries an image while stage 5 is locked.
        assertNotNull("stage 5 locked", ((List) Emu.current()).getImage(4));
        Emu.command(GameMenu.backCommand);
        Emu.waitFor("new game", () -> Emu.title(Texts.get(109)), 3000);
        openNameScreen(false);
        Emu.command(GameMenu.editNameCommand);
        Emu.waitFor("name field", () -> Emu.title(Texts.get(46)), 3000);
        Form field = (Form) Emu.current();
        ((TextField) field.get(0)).setString("");
        // Confirm on MicroEmulator's event thread, as its soft keys do.
        Emu.sleep(260);
        Display.getDisplay(Emu.midlet).callSerially(() -> menu.commandAction(GameMenu.confirmCommand, field));
        // An empty name is refused with an alert showing text 34.
        Emu.waitFor("refused", () -> Emu.current() instanceof Alert
                && Texts.get(34).equals(((Alert) Emu.current()).getString()), 3000);
        long shown = System.currentTimeMillis();
        Emu.waitFor("name screen", () -> Emu.current() instanceof Form && Emu.title(Texts.get(16)), 6000);
        // The alert's 3 s timeout must pass before the name screen returns, so more than 2 s has
        // to elapse.
        assertTrue("alert stays its 3 s", System.currentTimeMillis() - shown > 2000);
        // The refused name leaves the name item at text 8.
        assertEquals(Texts.get(8), ((StringItem) ((Form) Emu.current()).get(0)).getText());

        // After #12345 no stage row carries an image, so all five stages are unlocked.
        typeName("#12345");
        confirmCode("#12345");
        Emu.open(0, 109);
        Emu.open(2, 29);
        List stages = (List) Emu.current();
        for (int i = 0; i < 5; i++) {
            assertNull("stage " + (i + 1) + " unlocked", stages.getImage(i));
        }

        Emu.command(GameMenu.backCommand);
        Emu.waitFor("new game", () -> Emu.title(Texts.get(109)), 3000);
        openNameScreen(false);
        // #fpCam unlocks the third view, so the view list grows to three rows.
        typeName("#fpCam");
        confirmCode("#fpCam");
        Emu.open(2, 119);
        Emu.open(2, 56);
        assertEquals("third view", 3, ((List) Emu.current()).size());

        Emu.command(GameMenu.backCommand);
        Emu.waitFor("options", () -> Emu.title(Texts.get(119)), 3000);
        Emu.command(GameMenu.backCommand);
        // Back from the options lands on the main menu, hence fromMain true.
        openNameScreen(true);
        typeName("#120178");
        confirmCode("#120178");
        // #120178 enables debugKeys, yet playerName stays text 8, even though the name screen
        // showed each code.
        assertTrue(menu.debugKeys);
        assertEquals(Texts.get(8), menu.playerName);
    }

    @Test
    public void exitSavesSettingsAndTheNextStartLoadsThem() throws Exception {
        // The file store keeps the settings across restarts inside this JVM.
        startWithFileStore();
        Emu.open(2, 119);
        // Each triple is an option row, its list title id, and the row to pick.
        int[][] choices = {{0, 47, 1}, {1, 38, 2}, {2, 56, 1}, {3, 43, 1}};
        for (int[] c : choices) {
            choose(c[0], c[1], c[2]);
        }
        Emu.command(GameMenu.backCommand);
        exit();
        // A start reads the settings stores and deletes them; Exit writes them back (saveAll).
        startWithFileStore();
        // After the restart the settings store is gone, because loading deleted it.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Snake3dSettings"));
        exit();
        // A second restart proves that Exit wrote back the settings the previous start had loaded.
        startWithFileStore();
        Emu.open(2, 119);
        for (int[] c : choices) {
            Emu.open(c[0], c[1]);
            // Each list must open with the saved row selected.
            assertEquals("screen " + c[1], c[2], ((List) Emu.current()).getSelectedIndex());
            Emu.command(GameMenu.backCommand);
            Emu.waitFor("options", () -> Emu.title(Texts.get(119)), 3000);
        }
    }

    /**
     * Emu.start, then a pause: the splash's last timer run can still rebuild and show the main menu
     * (SnakeCanvas.hideNotify sets pauseState 2 as the splash leaves), over the first screen a test opens.
     */
    private static GameMenu start() throws Exception {
        GameMenu menu = Emu.start();
        Emu.sleep(500);
        return menu;
    }

    /** Opens an option list, picks a row, and waits for the confirmation to return to the options. */
    private static void choose(int optionRow, int titleId, int row) throws Exception {
        Emu.open(optionRow, titleId);
        Emu.select(row);
        Emu.waitFor("options", () -> Emu.title(Texts.get(119)), 5000);
    }

    /** Main menu (or new game with fromMain false) → classic → two players, hosting: the name screen. */
    private static void openNameScreen(boolean fromMain) throws Exception {
        if (fromMain) {
            // With fromMain true the caller has just pressed Back, so this waits for the main menu
            // before opening new game.
            Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
            Emu.open(0, 109);
        }
        Emu.open(0, 8);
        // Row 1 of the classic list hosts a two-player game.
        Emu.select(1);
        Emu.waitFor("name screen", () -> Emu.current() instanceof Form && Emu.title(Texts.get(16)), 5000);
    }

    /** On the name screen: the edit command, the text, confirm. */
    private static void typeName(String name) throws Exception {
        Emu.command(GameMenu.editNameCommand);
        Emu.waitFor("name field", () -> Emu.title(Texts.get(46)), 3000);
        ((TextField) ((Form) Emu.current()).get(0)).setString(name);
        Emu.command(GameMenu.confirmCommand);
    }

    private static void confirmCode(String code) throws Exception {
        // The name screen must show the code as its name item before OK is sent.
        Emu.waitFor("name " + code, () -> Emu.current() instanceof Form && Emu.title(Texts.get(16))
                && code.equals(((StringItem) ((Form) Emu.current()).get(0)).getText()), 3000);
        Emu.command(GameMenu.okCommand);
        // OK after a code returns to the main menu.
        Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
    }

    private static void assertTables(String classic, String custom, String adventure) {
        Form form = (Form) Emu.current();
        // There are three tables of three items each (heading, date, score), so table t's items
        // sit at 3t, 3t+1 and 3t+2.
        assertEquals(9, form.size());
        int[] headings = {20, 21, 19};
        String[] dates = {classic, custom, adventure};
        for (int t = 0; t < 3; t++) {
            // Headings 20, 21 and 19 are classic, custom and adventure; every heading after the
            // first starts with two blank lines.
            assertEquals((t == 0 ? "" : "\n\n") + Texts.get(headings[t]) + "\n", text(form, 3 * t));
            assertEquals(dates[t] + "    ", text(form, 3 * t + 1));
        }
        // Custom and adventure scores are always expected to be 0; the caller checks the classic
        // score at item 2.
        assertEquals("0", text(form, 5));
        assertEquals("0", text(form, 8));
    }

    private static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    /** Exit from the main menu: the MIDlet is destroyed and MicroEmulator's launcher takes its place. */
    private static void exit() throws Exception {
        Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
        Emu.command(GameMenu.exitCommand);
        // Destruction is seen once the current MIDlet is no longer the one Emu started.
        Emu.waitFor("destroyed", () -> MIDletBridge.getCurrentMIDlet() != Emu.midlet, 5000);
    }

    /** As start, with MicroEmulator's file record store, which a later start in this JVM reads again. */
    private static void startWithFileStore() throws Exception {
        Emu.start("--rms", "file");
        Emu.sleep(500);
    }
}
