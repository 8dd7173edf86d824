import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Doors (J23): 219 to 220 and back, arriving each time at the door of the level left. */
public class WorldDoorTest {
    @Test
    public void aDoorLeadsToTheOtherLevelAndBackToTheMatchingDoor() {
        WorldPlay.newGame();
        assertEquals(219, WorldPlay.level());
        WorldPlay.toDoorTo220();
        WorldPlay.through(WorldPlay.RIGHT, 220);
        // The door to 219 spans x 24..48, y 96..120; the hero steps out 12 px to its right.
        assertEquals(60, WorldPlay.heroX());
        assertTrue(WorldPlay.heroY() >= 96 && WorldPlay.heroY() <= 130);
        assertEquals(219, GameEngine.stateBytes[28] & 0xff);
        // Visited bits: the last section of the state, one bit per level from 151 (73 levels).
        int visited = GameEngine.stateBytes.length - (73 + 7) / 8;
        assertTrue(GameEngine.getBit(GameEngine.stateBytes, 220 - 151, 0, 1, visited));
        assertTrue("no start event", Emu.waitFor(WorldPlay::dialogOpen, 3000));
        WorldPlay.closeStartEvent();

        WorldPlay.through(WorldPlay.LEFT, 219);
        // Back in 219 at the arrival door for 220 (x 408..432, y 360..384), not at the hero start.
        assertEquals(420, WorldPlay.heroX());
        assertEquals(372, WorldPlay.heroY());
    }
}
