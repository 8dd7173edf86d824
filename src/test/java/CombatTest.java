import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * J17, J18, J21: a swing at the wall does nothing; swings at the plain enemy of level 219 show damage,
 * kill it and level the hero up.
 */
public class CombatTest {
    @Test
    public void blowsKillTheEnemyShowDamageAndRaiseExperienceAndLevel() throws Exception {
        Arena.play();
        GameActor enemy = Arena.actor(1, 1);
        Arena.hold(Arena.UP, () -> false, 1500);
        byte[] tiles = GameEngine.tileFlags.clone();
        Arena.hold(Arena.FIRE, () -> false, 800);
        assertArrayEquals(tiles, GameEngine.tileFlags);
        assertEquals(1, Arena.hp());
        assertEquals(6, enemy.speedX);
        Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 84, 3000);
        boolean shown = false;
        for (int blow = 0; blow < 12 && Arena.actor(1, 1) != null; blow++) {
            int before = enemy.speedX;
            Arena.hold(Arena.RIGHT, () -> Arena.heroX() >= (enemy.health >> 8) - 30, 3000);
            Arena.hold(Arena.FIRE, () -> enemy.speedX < before, 1000);
            shown |= floatingNumbers() > 0;
        }
        assertTrue("killed", Emu.waitFor(() -> Arena.actor(1, 1) == null, 3000));
        assertTrue("damage shown", shown);
        // 6 HP give 12 experience; the first goal is 0, so level 0 becomes 1 with a goal of 200.
        assertEquals(12, GameEngine.readIntLE(GameEngine.stateBytes, 5));
        assertEquals(1, GameEngine.stateBytes[1]);
        assertEquals(200, GameEngine.expToNextLevel);
        assertEquals(2, Arena.hp());
    }

    private static int floatingNumbers() throws Exception {
        Field pos = GameEngine.class.getDeclaredField("floatingTextPos");
        pos.setAccessible(true);
        int n = 0;
        for (int p : (int[]) pos.get(null)) {
            n += p != -1 ? 1 : 0;
        }
        return n;
    }
}
