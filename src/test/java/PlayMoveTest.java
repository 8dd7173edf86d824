import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J16: each direction walks the hero until a wall stops him, and the camera scrolls after him. */
public class PlayMoveTest {
    @Test
    public void eachDirectionMovesTheHeroToTheWallAndScrollsTheMap() {
        Play.newGame();
        // Room A of level 219 has 24-px walls: the hero's box stops at 24 and 215.
        int camX = Play.cameraX();
        Play.holdUntilStopped(-3);
        assertEquals("left wall", 24, GameEngine.canvas.health + GameEngine.canvas.boxes[0] >> 8);
        assertEquals("faces left", 3, GameEngine.canvas.lastFrame);
        assertTrue("no scroll left", Play.cameraX() < camX);

        int camY = Play.cameraY();
        Play.holdUntilStopped(-2);
        assertEquals("bottom wall", 215, GameEngine.canvas.timer + GameEngine.canvas.boxes[3] >> 8);
        assertTrue("no scroll down", Play.cameraY() > camY);
        // The bottom wall row (map y 216) is drawn where the camera puts it.
        int wallTop = 216 - Play.cameraY() + GameEngine.offsetY + GameCanvas.mapTop;
        assertTrue(grey(100, wallTop + 2) > grey(100, wallTop - 2));

        camX = Play.cameraX();
        Play.holdUntilStopped(-4);
        assertEquals("right wall", 215, GameEngine.canvas.health + GameEngine.canvas.boxes[2] >> 8);
        assertEquals("faces right", 1, GameEngine.canvas.lastFrame);
        assertTrue("no scroll right", Play.cameraX() > camX);

        camY = Play.cameraY();
        Play.holdUntilStopped(-1);
        assertEquals("top wall", 24, GameEngine.canvas.timer + GameEngine.canvas.boxes[1] >> 8);
        assertTrue("no scroll up", Play.cameraY() < camY);

        // Thrown two cells, more than a knockback, far from where the level started: the camera
        // moves past a cell in one frame, the whole view is drawn anew and play goes on.
        camX = Play.cameraX();
        GameEngine.canvas.health -= 48 << 8;
        int frame = GameCanvas.frameCount;
        Emu.frames(6);
        assertTrue("frozen", GameCanvas.frameCount > frame + 2);
        assertEquals("no jump", camX - 48, Play.cameraX());
        // The wall between rooms A and C (map x 216, row 3 at map y 72) is drawn where the camera
        // now puts it.
        int wallLeft = 216 - Play.cameraX() + GameEngine.offsetX + GameCanvas.mapLeft;
        int row = 84 - Play.cameraY() + GameEngine.offsetY + GameCanvas.mapTop;
        assertTrue("not redrawn", grey(wallLeft + 2, row) > grey(wallLeft - 2, row));
    }

    private static int grey(int x, int y) {
        return Emu.screen().getRGB(x, y) & 255;
    }
}
