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
        // Loading refills HP to the hero's cap, maxAmmo.
        assertEquals("HP cap", GameEngine.canvas.maxAmmo, GameEngine.readShortLE(GameEngine.stateBytes, 2));
        // The heart spring at the end of room C's top row heals by half of maxHealth: the bar stays in its frame.
        Arena.intoCombatRoom(240);
        Arena.walk(Arena.RIGHT, () -> Arena.hp() > 1, 8000);
        assertTrue("bar not redrawn", Emu.waitFor(() -> healthBar(Emu.screen()) > 4, 2000));
        assertHud();
        assertTrue("the bar runs past its frame", healthBar(Emu.screen()) <= 32);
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
        // The bar scales HP to 32 px by maxHealth.
        assertEquals("health bar", GameEngine.readShortLE(state, 2) * 32 / GameEngine.canvas.maxHealth, healthBar(screen));
    }

    private static int healthBar(BufferedImage screen) {
        int red = 0;
        while ((screen.getRGB(24 + red, 5) & 0xffffff) == 0xff0000) {
            red++;
        }
        return red;
    }
}
