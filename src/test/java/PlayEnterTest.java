import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15: a new game and a continued save both load their level and start play with the hero. */
public class PlayEnterTest {
    @Test
    public void newGameShowsLevel219WithTheHeroAndContinueReturnsToTheSavedLevel() {
        Play.newGame();
        assertEquals(219, GameEngine.stateBytes[27] & 255);
        // The hero stands on level 219's hero entity (72, 72, 24 x 24) and is drawn there.
        assertEquals(84, Play.x());
        assertEquals(84, Play.y());
        int sx = (GameEngine.canvas.posXFix >> 8) + GameEngine.offsetX;
        int sy = (GameEngine.canvas.posYFix >> 8) + GameEngine.offsetY;
        assertEquals(0xcccccc, Emu.screen().getRGB(sx, sy - 12) & 0xffffff);

        // Walk off, then pause, choose save and quit, and continue the saved slot.
        Play.holdUntilStopped(-3);
        Emu.tap(42);
        Emu.frames(5);
        Emu.tap(-5);                                    // past "Paused." to the question
        Emu.tap(-4);
        for (int t = 0; t < 15 && GameCanvas.stage == 11; t++) {
            Emu.tap(-5);
            Emu.frames(3);
        }
        assertTrue("save and quit did not leave play", Emu.waitFor(() -> GameCanvas.stage == 1, 5000));
        Play.confirmUntil(2, 4, 8);
        assertTrue("continue did not reach play", Emu.waitFor(() -> GameCanvas.stage == 11 && GameCanvas.mode == 1, 10000));
        assertEquals(GameEngine.stateBytes[25], GameEngine.stateBytes[27]);
        assertEquals(219, GameEngine.stateBytes[27] & 255);
        assertEquals(84, Play.x());
        assertEquals(84, Play.y());
    }
}
