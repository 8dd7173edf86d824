import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J26/J24: -7 or '*' in play opens the in-game menu (event 262); "Save+quit" saves and lands on the title. */
public class GameMenuTest {
    @Test
    public void menuResumesOrSavesAndQuitsToTheTitle() {
        Play.newGame();
        Play.toEvents();                                // the events room
        Play.walk(-3);
        Play.walk(-2);                                  // the gift, bottom left: 50 gold to be saved
        assertTrue(Play.open(-5));
        assertTrue(Play.close());
        assertEquals(50, Play.money());
        assertEquals("not saved yet", 0, Play.savedByte(0, 20));

        assertTrue("-7 opened no menu", Play.open(-7));
        Emu.tap(-5);                                    // past "Paused." to the question
        Emu.tap(-5);                                    // the left answer: Resume
        assertTrue(Play.close());
        assertEquals(11, GameCanvas.stage);

        assertTrue("'*' opened no menu", Play.open(42));
        Emu.tap(-5);
        Emu.tap(-4);                                    // the right answer: Save+quit
        Emu.tap(-5);
        assertTrue(Play.close());                       // past "Game saved."
        assertTrue("not on the title", Emu.waitFor(() -> GameCanvas.stage == 1, 8000));
        assertEquals("saved money", 50, Play.savedByte(0, 20));
        assertEquals("saved level", 219, Play.savedByte(0, 27));
    }
}
