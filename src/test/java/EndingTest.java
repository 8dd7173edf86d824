import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ending (J27): cut-scene level 223 hides the HUD and holds the hero; its actor ends the game. */
public class EndingTest {
    @Test
    public void theEndingActorLeadsToTheCreditsThenTheMainMenu() {
        WorldPlay.newGame();
        WorldPlay.to220();
        // The door to 223 spans x 96..120 at the bottom.
        WorldPlay.walk(WorldPlay.RIGHT, () -> WorldPlay.heroX() >= 105);
        WorldPlay.through(WorldPlay.DOWN, 223);
        assertEquals(9, GameCanvas.mode);
        assertTrue("the HUD shows", (GameEngine.stateFlags & 0x100000) != 0);
        int x = WorldPlay.heroX();
        int y = WorldPlay.heroY();
        Emu.press(WorldPlay.RIGHT);
        Emu.frames(5);
        Emu.release(WorldPlay.RIGHT);
        assertEquals(9, GameCanvas.mode);       // the scene's one frame lasts 40 ticks
        assertEquals(x, WorldPlay.heroX());
        assertEquals(y, WorldPlay.heroY());
        assertTrue("no credits", Emu.waitFor(() -> GameCanvas.stage == 6, 8000));
        assertTrue("no main menu", Emu.waitFor(() -> GameCanvas.stage == 2, 10000));
    }
}
