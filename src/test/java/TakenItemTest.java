import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J22 save bits: the life item of room A (level 219's first item, save bit 0 of the item flags at
 * byte 31) is taken, the hero leaves through the door to 220 and comes back, and the item is not
 * laid out again when its place is on screen.
 */
public class TakenItemTest {
    @Test
    public void aTakenItemStaysGoneAfterLeavingTheLevel() {
        WorldPlay.newGame();
        // Down into row 7 of room A (168..191), where the item sits in column 2, in sight.
        WorldPlay.walk(WorldPlay.DOWN, () -> WorldPlay.heroY() >= 178);
        assertNotNull("no life item in sight", Arena.actor(3, 5));
        WorldPlay.walk(WorldPlay.LEFT, () -> GameEngine.stateBytes[24] == 1);
        assertNull(Arena.actor(3, 5));
        assertTrue(GameEngine.getBit(GameEngine.stateBytes, 0, 0, 1, 31));

        // Right to the opening below A (columns 5..6), then WorldPlay's way through E into W.
        WorldPlay.walk(WorldPlay.RIGHT, () -> WorldPlay.heroX() >= 144);
        WorldPlay.walk(WorldPlay.DOWN, () -> WorldPlay.heroY() >= 340);
        WorldPlay.walk(WorldPlay.RIGHT, () -> WorldPlay.heroX() >= 276);
        WorldPlay.walk(WorldPlay.DOWN, () -> WorldPlay.heroY() >= 412);
        WorldPlay.through(WorldPlay.RIGHT, 220);
        WorldPlay.closeStartEvent();
        WorldPlay.through(WorldPlay.LEFT, 219);

        // Back the same way into row 7 of A: the item's place is on screen again, with no item.
        WorldPlay.walk(WorldPlay.UP, () -> WorldPlay.heroY() <= 344);
        WorldPlay.walk(WorldPlay.LEFT, () -> WorldPlay.heroX() <= 150);
        WorldPlay.walk(WorldPlay.UP, () -> WorldPlay.heroY() <= 180);
        WorldPlay.walk(WorldPlay.LEFT, () -> WorldPlay.heroX() <= 100);
        Emu.frames(5);
        assertNull("the taken item is back", Arena.actor(3, 5));
        assertTrue(GameEngine.getBit(GameEngine.stateBytes, 0, 0, 1, 31));
        assertEquals(1, GameEngine.stateBytes[24]);
    }
}
