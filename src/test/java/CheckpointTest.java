import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J24: the checkpoint floor (cell 1,3 of the events room) marks a save that is written into the slot when the hero
 * dies (or leaves the level); the restart then reads it back (J20). Contact damage is not part of
 * this issue, so the lethal hit is dealt here through Hero.fire, the call an enemy's touch makes.
 */
public class CheckpointTest {
    @Test
    public void touchingTheCheckpointThenDyingSavesTheGameInItsSlot() {
        Play.newGame();
        Play.toEvents();                                // the events room
        Play.walk(-3);                                  // onto the checkpoint floor
        Play.walk(-2);                                  // the gift, bottom left
        assertTrue(Play.open(-5));
        assertTrue(Play.close());
        assertEquals(50, Play.money());
        assertEquals("saved before dying", 0, Play.savedByte(0, 20));

        GameEngine.canvas.fire(GameEngine.canvas.maxHealth + 1, true, -1);
        assertTrue("dying saved nothing", Emu.waitFor(() -> Play.savedByte(0, 20) == 50, 3000));
        assertEquals("restart level", 219, Play.savedByte(0, 25));
        assertEquals("restart at the level's start", 255, Play.savedByte(0, 26));
    }
}
