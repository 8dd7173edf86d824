import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J18, J19: the shooting enemy in room C's bottom row notices the hero and its homing shot costs HP. */
public class ShotTest {
    @Test
    public void theShooterFiresAHomingShotThatHits() {
        Arena.play();
        Arena.intoCombatRoom(360);
        Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 180, 3000);
        assertTrue("no shot", Emu.waitFor(() -> Arena.actor(11, -1) != null, 6000));
        assertTrue("shot missed", Emu.waitFor(() -> Arena.hp() == 0, 4000));
        assertEquals(4, GameEngine.canvas.phase);
    }
}
