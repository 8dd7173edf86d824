import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J22, J17 blocks: the life item adds a life, a broken block drops money that walking takes. */
public class PickupTest {
    @Test
    public void lifeItemAndMoneyFromABrokenBlock() {
        Arena.play();
        // Feet well inside row 7 (168..191), so the block stops the hero instead of sliding it past.
        Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 184, 4000);
        if (Arena.heroY() > 191) {
            Arena.hold(Arena.UP, () -> Arena.heroY() <= 190, 1000);
        }
        assertTrue("life not taken", Arena.hold(Arena.LEFT, () -> GameEngine.stateBytes[24] == 1, 3000));
        assertEquals(null, Arena.actor(3, 5));
        // The block at cell (4, 7) stops the hero; a swing breaks it and it drops money.
        int block = 7 * GameEngine.dimensions[1] + 4;
        Arena.hold(Arena.RIGHT, () -> false, 1500);
        assertEquals(2, GameEngine.tileFlags[block] & 3);
        Arena.hold(Arena.FIRE, () -> (GameEngine.tileFlags[block] & 3) == 0, 2000);
        assertEquals("hero at " + Arena.heroX() + "," + Arena.heroY(), 0, GameEngine.tileFlags[block] & 3);
        assertTrue("money not taken", Arena.hold(Arena.RIGHT, () -> GameEngine.readIntLE(GameEngine.stateBytes, 20) > 0, 3000));
        assertEquals(5, GameEngine.readIntLE(GameEngine.stateBytes, 20));
    }
}
