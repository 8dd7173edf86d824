import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * J20, J22: with no life left the hero dies, event 307 opens, and closing it restarts at the checkpoint,
 * where the key item taken before stays gone and its HUD slot stays filled.
 */
public class DeathTest {
    @Test
    public void deathOpensEvent307AndRestartsAtTheCheckpoint() throws Exception {
        Arena.play();
        // The key item type 11 in room C's column 2 fills key slot 1.
        Arena.intoCombatRoom(276);
        assertTrue("key not taken", Arena.hold(Arena.DOWN, () -> Arena.actor(3, 11) == null, 3000));
        assertTrue(GameEngine.getBit(GameEngine.stateBytes, 1, 0, 2, GameEngine.pairFlagsOffset));
        // The checkpoint below it, then the melee enemy in C's bottom right corner; 1 HP, no lives.
        Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 126, 3000);
        assertTrue("checkpoint not touched", (GameEngine.stateFlags & 0x20000) != 0);
        Arena.hold(Arena.RIGHT, () -> Arena.heroX() >= 404, 4000);
        assertTrue("no death", Arena.hold(Arena.DOWN, () -> GameEngine.canvas.phase == 4, 4000));
        assertEquals(0, Arena.hp());
        assertTrue("no event 307", Emu.waitFor(() -> (GameEngine.stateFlags & 0x80) != 0, 4000));
        assertEquals(307, event());
        for (int i = 0; i < 20 && (GameEngine.stateFlags & 0x80) != 0; i++) {
            Emu.tap(Arena.FIRE);
        }
        assertTrue("no restart", Emu.waitFor(() -> GameCanvas.mode == 1 && GameEngine.canvas != null
                && Arena.heroX() == 84 && Arena.heroY() == 84, 6000));
        assertEquals(1, Arena.hp());
        assertEquals(219, GameEngine.stateBytes[27] & 0xff);
        assertEquals(null, Arena.actor(3, 11));
        assertTrue(GameEngine.getBit(GameEngine.stateBytes, 1, 0, 2, GameEngine.pairFlagsOffset));
    }

    private static int event() throws Exception {
        Field id = GameEngine.class.getDeclaredField("eventId");
        id.setAccessible(true);
        return id.getInt(null);
    }
}
