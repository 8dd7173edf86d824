import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J30: '0' cycles the owned weapons, reloads the weapon sprites and keeps the HUD icon drawn. The
 * second weapon is bought from the weapon seller (event 266: byte 16 for 50 gold) in the events
 * room of level 219, with the gift's 50 gold.
 */
public class WeaponTest {
    @Test
    public void zeroSwitchesOnlyBetweenOwnedWeapons() {
        Play.newGame();
        Emu.tap(48);
        Emu.frames(2);
        assertEquals("one weapon owned", 0, GameEngine.stateBytes[15]);

        Play.toEvents();                                // the events room
        Play.walk(-3);
        Play.walk(-2);                                  // the gift, bottom left: 50 gold
        assertTrue(Play.open(-5));
        assertTrue(Play.close());
        assertEquals(50, Play.money());
        // Up into row 7 (384..407), then right to the seller in its column 5 (120..143).
        Play.hold(-1, () -> Play.y() <= 390, 3000);
        Play.hold(-4, () -> Play.x() >= 128, 3000);
        assertTrue("FIRE opened no dialog", Play.open(-5));
        Emu.tap(-5);
        Emu.tap(-3);
        Emu.tap(-5);                                    // "Yes", the left answer
        assertTrue(Play.close());
        assertEquals("50 gold paid", 0, Play.money());
        // Bit 1 of byte 0 marks weapon 1 as owned; the grant of byte 16 set it.
        assertEquals(2, GameEngine.stateBytes[0] & 2);

        Emu.tap(48);
        assertTrue(Emu.waitFor(() -> GameEngine.stateBytes[15] == 1, 2000));
        assertSame(GameEngine.imageCache[4], GameEngine.canvas.frontSprite.data);
        int frame = GameCanvas.frameCount;
        assertTrue("HUD icon not drawn", Emu.waitFor(() -> GameCanvas.frameCount > frame + 3, 2000));
        Emu.tap(48);
        assertTrue(Emu.waitFor(() -> GameEngine.stateBytes[15] == 0, 2000));
        assertSame(GameEngine.imageCache[2], GameEngine.canvas.frontSprite.data);
    }
}
