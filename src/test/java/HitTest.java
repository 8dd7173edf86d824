import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J22 heart, J19: the heart spring heals, then the melee enemy's touch lowers HP and blinks the hero. */
public class HitTest {
    @Test
    public void heartHealsThenTheEnemyTouchCostsHp() {
        Arena.play();
        assertEquals(1, Arena.hp());
        // The spring at the end of room C's top row drops hearts on the hero: + half of maxHealth 7,
        // capped at 7. The melee enemy stands below it, in C's bottom right corner.
        Arena.intoCombatRoom(240);
        Arena.hold(Arena.RIGHT, () -> Arena.hp() > 1, 8000);
        assertEquals(4, Arena.hp());
        int before = Arena.hp();
        assertTrue("no hit", Arena.hold(Arena.DOWN, () -> Arena.hp() < before, 4000));
        assertTrue("not blinking", (GameEngine.canvas.renderFlags & 0x40) != 0);
    }
}
