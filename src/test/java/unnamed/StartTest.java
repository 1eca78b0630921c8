package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import com.nokia.mid.appl.snake3d.Texts;

/** Issue: the game starts in the MIDP host, shows the splash, then the main menu whose rows open their screens. */
public class StartTest {
    @Test
    public void startsToMainMenuAndEachEntryOpensItsScreen() throws Exception {
        Emu.start();
        List main = (List) Emu.current();
        assertEquals(240, main.getWidth());
        assertEquals(4, main.size());
        // These are the titles of the screens the four rows open: new game, high scores, options,
        // help.
        int[] titles = {109, 101, 119, 103};
        for (int row = 0; row < titles.length; row++) {
            Emu.open(row, titles[row]);
            Emu.command(GameMenu.backCommand);
            Emu.waitFor("main menu", () -> Emu.title(Texts.get(27)), 3000);
        }
        assertTrue(Emu.current() instanceof List);
    }
}
