import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J2, J4, J6, J8, J11-J13: the menu screens, played in order with keys from the sound question on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** Waits until the stage is set up and drawn once (GameCanvas.stateFlags 64), so keys count. */
    static void reach(int stage) {
        assertTrue("stage " + stage + " not reached, at " + GameCanvas.stage, Emu.waitFor(() -> GameCanvas.stage == stage
                && GameEngine.hudState != null && (GameEngine.hudState[3] & 1) != 0 && (GameCanvas.stateFlags & 64) != 0, 8000));
    }

    /** From the main menu: DOWN rows times, then FIRE. */
    static void open(int rows, int stage) {
        reach(2);
        for (int i = 0; i < rows; i++) {
            Emu.tap(-2);
        }
        Emu.tap(-5);
        reach(stage);
    }

    /**
     * Reads a private static field of GameEngine by reflection; callers cast the result to that
     * field's type.
     */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static boolean musicOff() throws Exception {
        return (Boolean) field("musicPaused");
    }

    @Test
    public void a_soundQuestionChoosesMusicThenTitleShowsVersionOnHash() throws Exception {
        Emu.start();
        reach(9);
        Emu.tap(-2);
        // hudState[18] holds the highlighted row: DOWN moves to row 1 and UP returns to row 0,
        // which -7 then accepts, leaving the music on.
        assertEquals(1, GameEngine.hudState[18]);
        Emu.tap(-1);
        assertEquals(0, GameEngine.hudState[18]);
        Emu.tap(-7);
        assertFalse("yes leaves music off", musicOff());
        reach(1);
        int scroll = GameEngine.hudState[11];
        Emu.tap(35);
        assertTrue("version not shown", (GameEngine.hudState[3] & 0x1000000) != 0);
        assertTrue("the layer does not scroll", GameEngine.hudState[11] != scroll);
        // The version flag clears itself after 48 frames of 80 ms; the extra 3 s allows for a slow
        // frame rate.
        assertTrue("version still shown after 48 frames", Emu.waitFor(() -> (GameEngine.hudState[3] & 0x1000000) == 0, 48 * 80 + 3000));
        Emu.tap(35);
        Emu.tap(-5);
        reach(2);
    }

    @Test
    public void b_mainMenuWrapsAndHelpScrolls() {
        reach(2);
        Emu.tap(-1);
        // There are five rows, 0 to 4: UP from row 0 lands on row 4, and the DOWN after it wraps
        // back to row 0 before open moves one row down to help.
        assertEquals("UP from the first row wraps", 4, GameEngine.hudState[18]);
        Emu.tap(-2);
        open(1, 3);
        assertTrue("help fits the screen", (GameEngine.hudState[3] & 0x40000) != 0 && GameEngine.hudState[14] > 0);
        Emu.tap(-2);
        Emu.tap(-2);
        // hudState[15] counts the help page's scroll: two DOWNs give 2, and one UP brings it back
        // to 1.
        assertEquals(2, GameEngine.hudState[15]);
        Emu.tap(-1);
        assertEquals(1, GameEngine.hudState[15]);
        Emu.tap(42);
        reach(2);
    }

    @Test
    public void c_optionsTurnSoundOffAndSaveIt() throws Exception {
        open(2, 10);
        Emu.tap(-4);
        assertTrue(musicOff());
        Emu.tap(-3);
        assertFalse(musicOff());
        Emu.tap(-4);
        // Turning sound off and on writes no save; only '5' puts the header byte 6 into
        // saveBuffer.
        assertEquals("nothing saved yet", 0, ((byte[]) field("saveBuffer"))[0]);
        Emu.tap(53);
        assertEquals("5 wrote no save header", 6, ((byte[]) field("saveBuffer"))[0]);
        Emu.tap(-6);
        reach(2);
        Emu.tap(35);
        assertFalse("# turns music back on", musicOff());
    }

    @Test
    public void d_aboutPagesWithTheVersionAndLeaves() throws Exception {
        open(3, 6);
        assertEquals(3, GameEngine.hudState[15]);
        assertTrue(String.valueOf((char[]) field("currentText")).contains("Version " + GameCanvas.app.getAppProperty("MIDlet-Version")));
        // The about screen turns to its next page, hudState[15] 6, by itself within 48 frames.
        assertTrue("no second page", Emu.waitFor(() -> GameCanvas.stage == 6 && GameEngine.hudState[15] == 6, 48 * 80 + 3000));
        reach(2);
    }
}
