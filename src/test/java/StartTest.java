/*
 * Boots the emulator, requires stage 9 right after start and a text screen, then checks that FIRE
 * (key code -5) leaves stage 9 and that the top-left pixel then differs from the captured question
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** J1/J2: the splash ends on the stage 9 sound question, its texts drawn, which FIRE answers. */
public class StartTest {
    @Test
    public void splashEndsOnTheSoundQuestionAndFireAnswersIt() {
        Emu.start();
        assertNotNull(GameCanvas.app.getAppProperty("MIDlet-Version"));
        assertEquals(9, GameCanvas.stage);
        // The white count must fall between 100 and 20000 within 2 s, so a blank screen and one
        // filled with white both fail.
        assertTrue("no text drawn", Emu.waitFor(() -> lit(Emu.screen()) > 100 && lit(Emu.screen()) < 20000, 2000));
        BufferedImage question = Emu.screen();
        Emu.tap(-5);
        assertTrue("FIRE kept stage 9", Emu.waitFor(() -> GameCanvas.stage != 9, 3000));
        Emu.frames(3);
        assertNotEquals(question.getRGB(0, 0), Emu.screen().getRGB(0, 0));
    }

    /** White pixels: the texts. */
    private static int lit(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                n += (image.getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        return n;
    }
}
