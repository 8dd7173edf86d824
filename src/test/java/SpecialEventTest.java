import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The special event, ammoTable[20] = 249 (room E's automatic one-shot; tools/gendata.py): the hero
 * stands while its part (set 4, frame 149, 20 ticks) plays, then the event's dialog opens; once it
 * is closed the hero walks again.
 */
public class SpecialEventTest {
    @Test
    public void theDialogOpensAfterTheHerosPartAndPlayGoesOnOnceItIsClosed() {
        Play.newGame();
        Play.toEvents();
        Emu.press(WorldPlay.DOWN);                      // held down onto the trigger and on
        assertTrue("the hero's part did not start", Emu.waitFor(() -> (GameEngine.canvas.renderFlags & 0x800) != 0, 5000));
        int y = Play.y();
        int frames = 0;
        for (; Play.dialogClosed() && frames < 50; frames++) {
            assertEquals(5, GameEngine.canvas.phase);
            assertEquals(y, Play.y());
            Emu.frames(1);
        }
        Emu.release(WorldPlay.DOWN);
        assertTrue("no dialog after the part", !Play.dialogClosed());
        assertTrue("the dialog opened " + frames + " frames into the part", frames >= 15);
        assertEquals(0, GameEngine.canvas.renderFlags & 0x800);
        assertEquals(249, GameEngine.nextTarget);
        assertTrue(Play.close());
        Play.hold(WorldPlay.UP, () -> Play.y() <= y - 24, 3000);
    }
}
