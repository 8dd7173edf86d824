import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J30: '0' cycles the owned weapons, reloads the weapon sprites and keeps the HUD icon drawn. */
public class WeaponTest {
    @Test
    public void zeroSwitchesOnlyBetweenOwnedWeapons() {
        Arena.play();
        Emu.tap(48);
        Emu.frames(2);
        assertEquals("one weapon owned", 0, GameEngine.stateBytes[15]);
        // Bit 1 of byte 0 marks weapon 1 as owned (a shop grant sets it).
        GameEngine.stateBytes[0] |= 2;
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
