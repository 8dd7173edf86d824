import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** J31: the HUD shows the save state's HP, level, counters, money and health bar. */
public class PlayHudTest {
    @Test
    public void hudShowsTheSaveState() {
        Play.newGame();
        assertTrue("no HUD drawn", Emu.waitFor(() -> Play.number(Emu.screen(), 10, 24, 1) >= 0, 3000));
        assertHud();
        // Picking up level 219's item (type 5, at 48..72 x 168..192) raises the counter in byte 24.
        Play.holdUntilStopped(-3);
        Emu.press(-4);
        Emu.waitFor(() -> Play.x() >= 50, 2000);
        Emu.release(-4);
        Play.holdUntilStopped(-2);
        assertEquals(1, GameEngine.stateBytes[24]);
        int w = Emu.screen().getWidth();
        assertTrue("counter not redrawn", Emu.waitFor(() -> Play.number(Emu.screen(), w - 13, w, 4) == 1, 2000));
        assertHud();
    }

    private static void assertHud() {
        byte[] state = GameEngine.stateBytes;
        BufferedImage screen = Emu.screen();
        int w = screen.getWidth();
        assertEquals("HP", GameEngine.readShortLE(state, 2), Play.number(screen, 10, 24, 1));
        assertEquals("level", (state[1] & 255) + 1, Play.number(screen, 10, 24, 9));
        assertEquals("counter 13", state[13] & 255, Play.number(screen, w - 54, w - 36, 4));
        assertEquals("counter 14", state[14] & 255, Play.number(screen, w - 34, w - 16, 4));
        assertEquals("counter 24", state[24] & 255, Play.number(screen, w - 13, w, 4));
        assertEquals("money", GameEngine.readIntLE(state, 20), Play.number(screen, w - 40, w, 17));
        int red = 0;
        while ((screen.getRGB(24 + red, 5) & 0xffffff) == 0xff0000) {
            red++;
        }
        // Loading refills HP to the hero's cap, and a full HP fills the 32-px bar.
        assertEquals("HP cap", GameEngine.canvas.maxAmmo, GameEngine.readShortLE(state, 2));
        assertEquals("health bar", 32, red);
    }
}
