import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J9, J10: the three save slots of record store "savGF": new game, continue, delete. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSlotTest {
    /** Title → main menu → slots, then DOWN to the row. */
    static void slots(int row) {
        MenuTest.reach(1);
        Emu.tap(-5);
        MenuTest.open(0, 4);
        for (int i = 0; i < row; i++) {
            Emu.tap(-2);
        }
    }

    static boolean used(int slot) throws Exception {
        byte[] save = (byte[]) MenuTest.field("saveBuffer");
        return (save[8 + slot * (save.length - 8) / 3] & 1) != 0;
    }

    /** FIRE on the selected slot, into play; then the game's save-and-quit step (mode 8, J24) back to the title. */
    static void playAndSaveQuit(int level) {
        Emu.tap(-5);
        assertTrue("no play", Emu.waitFor(() -> GameCanvas.stage == 11 && GameCanvas.mode == 1, 15000));
        assertEquals("not a fresh state", 0, GameEngine.stateBytes[1]);
        GameEngine.stateBytes[1] = (byte) level;
        GameCanvas.mode = 8;
    }

    /** A used slot's row reads "HP n Lv n n%": the saved HP (bytes 2-3), level (byte 1) + 1 and progress (byte 4). */
    private static void assertSlotNumbers(int slot) {
        // The rows are 24 px apart from the top of the centred 120x72 slot background; digits are drawn 7 px down.
        int y = (GameEngine.screenHeight - GameEngine.dimensions[5] >> 1) + 24 * slot + 7;
        int hp = Play.savedByte(slot, 3) << 8 | Play.savedByte(slot, 2);
        int[] expected = {hp, Play.savedByte(slot, 1) + 1, Play.savedByte(slot, 4)};
        assertEquals(Arrays.toString(expected), Arrays.toString(numbers(Emu.screen(), y)));
    }

    /** The numbers in a row of digits drawn with the glyph strip (image 64): a gap wider than 3 px ends a number. */
    private static int[] numbers(BufferedImage screen, int y) {
        int[] found = new int[0];
        int gap = 99;
        for (int x = 0; x < screen.getWidth(); x++) {
            int digit = Play.number(screen, x, x + 1, y);
            if (digit >= 0 && gap > 3) {
                found = Arrays.copyOf(found, found.length + 1);
            }
            if (digit >= 0 && gap > 0) {
                found[found.length - 1] = found[found.length - 1] * 10 + digit;
            }
            gap = digit >= 0 ? 0 : gap + 1;
        }
        return found;
    }

    @Test
    public void a_emptySlotsStartNewGames() throws Exception {
        Emu.start();
        MenuTest.reach(9);
        Emu.tap(-5);
        slots(1);
        Emu.tap(48);
        assertEquals("0 on an empty slot", 4, GameCanvas.stage);
        Emu.tap(-1);
        playAndSaveQuit(4);
        slots(2);
        playAndSaveQuit(0);
    }

    @Test
    public void b_slotsOutliveARestartAndZeroDeletesTheChosenOne() throws Exception {
        byte[] save = (byte[]) MenuTest.field("saveBuffer");
        Arrays.fill(save, (byte) 0);
        GameEngine.loadRecordStore();
        slots(2);
        assertEquals("verifySave refused the record", 1, GameEngine.hudState[11]);
        assertTrue(used(0) && !used(1) && used(2));
        assertSlotNumbers(0);
        assertSlotNumbers(2);
        Emu.tap(48);
        MenuTest.reach(5);
        Emu.tap(-2);
        Emu.tap(-5);
        MenuTest.reach(4);
        assertTrue("no deleted it", used(2));
        Emu.tap(-2);
        Emu.tap(-2);
        Emu.tap(48);
        MenuTest.reach(5);
        Emu.tap(-5);
        MenuTest.reach(4);
        assertTrue(used(0) && !used(1) && !used(2));
    }

    @Test
    public void c_usedSlotContinues() {
        Emu.tap(-5);
        assertTrue("no play", Emu.waitFor(() -> GameCanvas.stage == 11 && GameCanvas.mode == 1, 15000));
        assertEquals("slot 0's level", 4, GameEngine.stateBytes[1]);
        assertEquals(GameEngine.stateBytes[25], GameEngine.stateBytes[27]);
    }

    @Test
    public void d_destroyAppShutsDownFromPlay() {
        GameCanvas.app.destroyApp(true);
        assertEquals(null, GameCanvas.instance);
        int frame = GameCanvas.frameCount;
        Emu.frames(5);
        assertEquals("the loop still runs", frame, GameCanvas.frameCount);
    }
}
