import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J22, J17 blocks: the life item adds a life, a broken block drops money that walking takes. */
public class PickupTest {
    @Test
    public void lifeItemAndMoneyFromABrokenBlock() {
        Arena.play();
        // Feet inside row 7 (168..191) of room A, the life item's row, then left to the item.
        Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 184, 4000);
        if (Arena.heroY() > 191) {
            Arena.hold(Arena.UP, () -> Arena.heroY() <= 190, 1000);
        }
        assertTrue("life not taken", Arena.hold(Arena.LEFT, () -> GameEngine.stateBytes[24] == 1, 3000));
        assertEquals(null, Arena.actor(3, 5));
        // The block in room C's row 2 (map cell 13, 2) stops the hero; a swing breaks it and it drops
        // money. Feet well inside row 2 (48..71), so the block stops the hero instead of sliding it
        // past, then right through the opening into C.
        int block = 2 * GameEngine.dimensions[1] + 13;
        Arena.walk(Arena.UP, () -> Arena.heroY() <= 70, 4000);
        if (Arena.heroY() < 62) {
            Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 64, 1000);
        }
        Arena.walk(Arena.RIGHT, () -> Arena.heroX() >= 292, 6000);
        Arena.hold(Arena.RIGHT, () -> false, 1000);
        assertEquals(2, GameEngine.tileFlags[block] & 3);
        Arena.hold(Arena.FIRE, () -> (GameEngine.tileFlags[block] & 3) == 0, 2000);
        assertEquals("hero at " + Arena.heroX() + "," + Arena.heroY(), 0, GameEngine.tileFlags[block] & 3);
        assertTrue("money not taken", Arena.hold(Arena.RIGHT, () -> GameEngine.readIntLE(GameEngine.stateBytes, 20) > 0, 3000));
        assertEquals(5, GameEngine.readIntLE(GameEngine.stateBytes, 20));
    }
}
