import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cut-scene level 187 (J27, mode 9): the HUD hides and the hero stays until its actor ends it; in level
 * 214 the hero walks again once its start event is closed.
 */
public class CutSceneTest {
    @Test
    public void theCutSceneHidesTheHudThenItsActorLeadsOn() {
        WorldPlay.newGame();
        WorldPlay.to187();
        assertEquals(9, GameCanvas.mode);
        assertTrue("the HUD shows", (GameEngine.stateFlags & 0x100000) != 0);
        int x = WorldPlay.heroX();
        Emu.press(WorldPlay.LEFT);
        Emu.frames(5);
        Emu.release(WorldPlay.LEFT);
        assertEquals(9, GameCanvas.mode);       // the scene's one frame lasts 40 ticks
        assertEquals(x, WorldPlay.heroX());
        // The scene's actor sends the hero on to level 214, by its door for 187 (x 72..96, y 96..120).
        assertTrue("the scene did not end", Emu.waitFor(() -> WorldPlay.level() == 214 && GameCanvas.mode == 1, 8000));
        assertTrue("the HUD stays hidden", (GameEngine.stateFlags & 0x100000) == 0);
        assertEquals(84, WorldPlay.heroX());
        assertEquals(108, WorldPlay.heroY());
        // 214's start event: closing its dialog frees the hero, who walks to its door to 220 (x 24..48, y 144..168).
        assertTrue("no start event in 214", Emu.waitFor(WorldPlay::dialogOpen, 3000));
        WorldPlay.closeStartEvent();
        WorldPlay.walk(WorldPlay.DOWN, () -> WorldPlay.heroY() >= 156);
        WorldPlay.through(WorldPlay.LEFT, 220);
    }
}
