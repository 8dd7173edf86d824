import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The walker of level 214 (type 4, flags2 4 | 0x40; tools/gendata.py) starts in cell (3, 1) with a
 * wall cell below it, the hero standing in cell (3, 4). It goes round the wall after the hero; walked
 * into, it is shoved towards the wall cell (4, 4), turns there and slides back to a tile centre.
 */
public class WalkerTest {
    @Test
    public void theWalkerGoesRoundAWallAfterTheHeroAndTurnsAtAWallWhenShoved() {
        WorldPlay.newGame();
        WorldPlay.to214();
        GameActor walker = Arena.actor(1, 4);
        assertNotNull("no walker in 214", walker);
        assertEquals(84, WorldPlay.heroX());
        assertEquals(108, WorldPlay.heroY());
        Runnable onFloor = () -> assertEquals("the walker is in a wall at " + (walker.health >> 8) + "," + (walker.timer >> 8),
                0, GameEngine.getTileType(0, walker.health, walker.timer));
        assertTrue("the walker did not reach the hero's tile", Emu.waitFor(() -> {
            onFloor.run();
            return walker.health >> 8 == 84 && walker.timer >> 8 == 108;
        }, 20000));
        // A step into it shoves it right (the hero faces down, direction 1): the wall cell turns it.
        // Held on, the key would pin both, the hero's refused steps shoving it again at every tick.
        Emu.tap(WorldPlay.RIGHT);
        assertTrue("the walker was not shoved", Emu.waitFor(() -> {
            onFloor.run();
            return walker.phase == 20;
        }, 3000));
        assertTrue("the walker did not settle", Emu.waitFor(() -> {
            onFloor.run();
            return walker.phase != 20;
        }, 3000));
        assertEquals(60, walker.health >> 8);
        assertEquals(108, walker.timer >> 8);
    }
}
