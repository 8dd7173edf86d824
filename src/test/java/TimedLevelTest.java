import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Timed level 200 (J28, mode 10): no HP lost, hits counted, the end event pays 10 per hit. */
public class TimedLevelTest {
    @Test
    public void theTimedLevelCountsDownThenPaysByTheCountAndOpensItsDoor() {
        WorldPlay.newGame();
        WorldPlay.to220();
        WorldPlay.walk(WorldPlay.RIGHT, () -> WorldPlay.level() == 200 && GameCanvas.mode == 10);
        WorldPlay.closeStartEvent();
        long start = System.currentTimeMillis();
        int hp = GameEngine.readShortLE(GameEngine.stateBytes, 2);
        int gold = GameEngine.readIntLE(GameEngine.stateBytes, 20);
        // The way back (x 24..48) stays shut until the time is up.
        WorldPlay.walk(WorldPlay.LEFT, () -> WorldPlay.heroX() <= 40);
        Emu.frames(3);
        assertEquals(200, WorldPlay.level());
        // Hit the upper enemy (x 120..144) with the swing 8..36 px ahead, then walk into the lower
        // one, which hurts on contact elsewhere.
        WorldPlay.walk(WorldPlay.RIGHT, () -> WorldPlay.heroX() >= 104);
        for (int i = 0; i < 15; i++) {
            Emu.tap(WorldPlay.FIRE);
        }
        Emu.press(WorldPlay.DOWN);
        Emu.frames(20);
        Emu.release(WorldPlay.DOWN);
        int[] count = {0};
        assertTrue("no end event", Emu.waitFor(() -> {
            if (WorldPlay.dialogOpen()) {
                return true;
            }
            count[0] = GameEngine.stateBytes[30] & 0xff;
            return false;
        }, 20000));
        // 160 frames of 80 ms: about 12.8 s.
        assertTrue(System.currentTimeMillis() - start > 9000);
        assertTrue("no hits counted", count[0] > 0);
        assertEquals(hp, GameEngine.readShortLE(GameEngine.stateBytes, 2));
        assertTrue(Emu.waitFor(() -> GameEngine.readIntLE(GameEngine.stateBytes, 20) == gold + 10 * count[0], 3000));
        WorldPlay.closeStartEvent();
        assertFalse(WorldPlay.dialogOpen());
        WorldPlay.walk(WorldPlay.UP, () -> WorldPlay.heroY() <= 115);
        WorldPlay.through(WorldPlay.LEFT, 220);
    }
}
