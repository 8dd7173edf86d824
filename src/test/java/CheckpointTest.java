import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J24: the checkpoint floor (cell 1,3 of the events room) marks a save that is written into the slot when the hero
 * dies (or leaves the level); the restart then reads it back (J20). The hero (1 HP, no lives) dies as a
 * player's would: up through room A into the combat room C, past its checkpoint and heart spring, and
 * down into the enemies of C's bottom row.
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

        Play.hold(-1, () -> Play.y() <= 380, 3000);     // off the bottom row and its one-shot floor
        Play.hold(-4, () -> Play.x() >= 156, 3000);    // under the opening to room A, right of A's wall
        Play.hold(-1, () -> Play.y() <= 48, 6000);      // up to A's top row
        Play.hold(-4, () -> Play.x() >= 300, 6000);     // into C, right of its key and checkpoint
        Play.hold(-2, () -> Play.y() >= 126, 3000);     // down, short of its shooter's reach
        Play.hold(-4, () -> Play.x() >= 404, 3000);     // over to the melee enemy's column
        assertTrue("no death", Arena.hold(-2, () -> GameEngine.canvas.phase == 4, 6000));
        assertTrue("dying saved nothing", Emu.waitFor(() -> Play.savedByte(0, 20) == 50, 3000));
        assertEquals("restart level", 219, Play.savedByte(0, 25));
        assertEquals("restart at the level's start", 255, Play.savedByte(0, 26));
    }
}
