import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5, J7, J14: suspend and resume by the phone, and the quit question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @Test
    public void a_pauseAppHoldsTheLoopAndStartAppResumesIt() {
        Emu.start();
        MenuTest.reach(9);
        GameCanvas.app.pauseApp();
        Emu.frames(2);
        int frame = GameCanvas.frameCount;
        Emu.frames(10);
        assertEquals("the loop ran while paused", frame, GameCanvas.frameCount);
        GameCanvas.app.startApp();
        assertTrue("the loop did not resume", Emu.waitFor(() -> GameCanvas.frameCount > frame + 5, 3000));
    }

    @Test
    public void b_quitNoGoesBackAndYesEndsTheMidlet() {
        Emu.tap(-5);
        MenuTest.reach(1);
        Emu.tap(-5);
        MenuTest.open(4, 7);
        Emu.tap(-2);
        Emu.tap(-5);
        MenuTest.open(4, 7);
        // Only pressed: "yes" ends the MIDlet, after which there is no display to release the key on.
        Emu.press(-5);
        assertTrue("still running", Emu.waitFor(() -> GameCanvas.instance == null, 3000));
        assertEquals(-1, GameCanvas.nextStage);
    }
}
