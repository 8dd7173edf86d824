import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J22 heart, J19: the heart spring heals, then the melee enemy's touch lowers HP and blinks the hero. */
public class HitTest {
    @Test
    public void heartHealsThenTheEnemyTouchCostsHp() {
        Arena.play();
        assertEquals(1, Arena.hp());
        // The spring at cell (1, 6) drops hearts on the hero: + half of maxHealth 7, capped at 7.
        Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 150, 3000);
        Arena.hold(Arena.LEFT, () -> Arena.hp() > 1, 3000);
        assertEquals(4, Arena.hp());
        Arena.hold(Arena.RIGHT, () -> Arena.heroX() >= 176, 4000);
        int before = Arena.hp();
        assertTrue("no hit", Arena.hold(Arena.DOWN, () -> Arena.hp() < before, 4000));
        assertTrue("not blinking", (GameEngine.canvas.renderFlags & 0x40) != 0);
    }
}
