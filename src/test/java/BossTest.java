import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The boss of level 220 (J18/J27): its bar falls as it is hit, and beaten it stays beaten. */
public class BossTest {
    @Test
    public void theBossBarFallsAndTheBeatenBossStaysBeaten() {
        WorldPlay.newGame();
        WorldPlay.to220();
        assertTrue("no boss bar", Emu.waitFor(() -> yellow() > 0, 3000));
        int full = yellow();
        // The boss stands at x 122..142, y 51..71; the swing reaches 8..36 px right of the hero (the
        // combat data's box), so step below its left half and hit it.
        WorldPlay.walk(WorldPlay.RIGHT, () -> WorldPlay.heroX() >= 110);
        WorldPlay.walk(WorldPlay.UP, () -> WorldPlay.heroY() <= 85);
        Emu.tap(WorldPlay.FIRE);
        assertTrue("the bar did not fall", Emu.waitFor(() -> yellow() < full && yellow() > 0, 3000));
        assertTrue("the boss was not beaten", Emu.waitFor(() -> {
            Emu.tap(WorldPlay.FIRE);
            return (GameEngine.stateFlags & 0x1000) != 0;
        }, 20000));
        // The other enemy went with it; the upgrade table moved on from row 0.
        assertEquals(0, enemies(-1));
        assertEquals(1, GameEngine.stateBytes[29]);
        assertEquals(0, yellow());

        WorldPlay.walk(WorldPlay.DOWN, () -> WorldPlay.heroY() >= 100);
        WorldPlay.through(WorldPlay.LEFT, 219);
        WorldPlay.through(WorldPlay.DOWN, 220);
        Emu.frames(5);
        assertEquals(1, enemies(-1));
        assertEquals(0, enemies(9));
        assertEquals(0, yellow());
    }

    /** Spawned enemies (kind 1) on screen, of the given type or (-1) any. */
    private static int enemies(int type) {
        int n = 0;
        for (int slot = 2; slot < 18; slot++) {
            GameActor actor = (GameActor) GameEngine.actors[slot];
            n += (actor.renderFlags & 0x10) != 0 && actor.gravity == 1
                    && (type == -1 || actor.typeId == type) ? 1 : 0;
        }
        return n;
    }

    /** Pixels of the boss bar's yellow fill. */
    private static int yellow() {
        BufferedImage screen = Emu.screen();
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                n += (screen.getRGB(x, y) & 0xffffff) == 0xffff00 ? 1 : 0;
            }
        }
        return n;
    }
}
