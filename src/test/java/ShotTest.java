import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J18, J19: the shooting enemy in room C's bottom row notices the hero and its homing shot costs HP. */
public class ShotTest {
    @Test
    public void theShooterFiresAHomingShotThatHits() throws InterruptedException {
        Arena.play();
        Arena.intoCombatRoom(360);
        Arena.hold(Arena.DOWN, () -> Arena.heroY() >= 180, 3000);
        assertTrue("no shot", Emu.waitFor(() -> Arena.actor(11, -1) != null, 6000));
        // At speed 3 every tick spends 3 px of steps (2 for a diagonal one), so the shot goes at
        // least 2 px along its longer axis from one frame to the next, while it is off its target's
        // row and column (near them it goes straight at 1.5 px).
        GameActor shot = Arena.actor(11, -1);
        int frame = GameCanvas.frameCount, x = shot.health, y = shot.timer, ticks = 0, slowest = 1 << 16;
        for (long end = System.currentTimeMillis() + 4000; Arena.actor(11, -1) == shot && System.currentTimeMillis() < end; Thread.sleep(2)) {
            int nextFrame = GameCanvas.frameCount, nextX = shot.health, nextY = shot.timer;
            if (nextX != x || nextY != y) {
                if (nextFrame == frame + 1 && Math.abs(x - shot.velX) >= 8 && Math.abs(y - shot.velY) >= 8) {
                    ticks++;
                    slowest = Math.min(slowest, Math.max(Math.abs(nextX - x), Math.abs(nextY - y)) >> 8);
                }
                frame = nextFrame;
                x = nextX;
                y = nextY;
            }
        }
        assertTrue("the shot was seen for " + ticks + " ticks", ticks >= 3);
        assertTrue("the shot went " + slowest + " px in a tick", slowest >= 2);
        assertTrue("shot missed", Emu.waitFor(() -> Arena.hp() == 0, 4000));
        assertEquals(4, GameEngine.canvas.phase);
    }
}
