import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The wanderer of level 214 (type 5, flags2 4 without 0x40, sight 24; tools/gendata.py) walks in the
 * pen of cells (5..8, 6..8), out of the hero's sight. Each walk ends in a rest after stepCount tiles,
 * stepCount drawn from 2..12 at every rest.
 */
public class WandererTest {
    @Test
    public void theWandererRestsAfterAtMostTwelveTilesAndWalksOn() throws InterruptedException {
        WorldPlay.newGame();
        WorldPlay.to214();
        GameActor wanderer = Arena.actor(1, 5);
        assertNotNull("no wanderer in 214", wanderer);
        // A rest can last a single tick (80 ms), so the phase is read every 10 ms. Walks are watched
        // until four have ended in a rest, whatever lengths were drawn.
        int walks = 0;
        int tiles = -1;
        int cell = -1;
        long end = System.currentTimeMillis() + 90000;
        while (walks < 4) {
            assertTrue("the wanderer stopped resting after " + walks + " walks", System.currentTimeMillis() < end);
            int x = wanderer.health;
            int y = wanderer.timer;
            assertEquals("the wanderer is in a wall at " + (x >> 8) + "," + (y >> 8), 0, GameEngine.getTileType(0, x, y));
            assertEquals("the wanderer saw the hero", 0, wanderer.renderFlags & 0x40);
            int now = (x >> 8) / 24 * 16 + (y >> 8) / 24;
            if (wanderer.phase == 1) {
                if (tiles > 0) {
                    walks++;
                }
                tiles = 0;
            } else if (tiles >= 0 && now != cell) {
                tiles++;
                assertTrue("the wanderer walked " + tiles + " tiles without a rest", tiles <= 12);
            }
            cell = now;
            Thread.sleep(10);
        }
    }
}
