/*
 * Drives a new game into the events room and follows event 248's dialog through GameEngine's
 * private static fields, read by reflection: textLength must be 3, textProgress must reach 1 and
 * then 2 after successive FIREs, and DOWN on the last page closes it. Stepping onto event 249 must
 * open its dialog unprompted, and stepping off and back on must not open it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** J25: FIRE beside a trigger pages through its dialog; an automatic one-shot trigger comes once. */
public class TalkTest {
    @Test
    public void talkingPagesThroughTheDialogAndAOneShotEventDoesNotComeBack() throws Exception {
        Play.newGame();
        Play.toEvents();                                // the events room
        Play.walk(-1);                                  // up, beside the villager (event 248)
        assertTrue("FIRE opened no dialog", Play.open(-5));
        assertEquals(248, value("eventId"));
        // The wait's result is ignored; if it times out, textLength stays at 0 and the next
        // assertion fails.
        Emu.waitFor(() -> value("textLength") > 0, 2000);
        assertEquals("4 lines of 3 rows a page", 3, value("textLength"));
        for (int page = 1; page < 3; page++) {
            Emu.tap(-5);
            // Copied into an effectively final local so the lambda below can read it.
            int shown = page;
            assertTrue("FIRE did not turn to page " + page, Emu.waitFor(() -> value("textProgress") == shown, 2000));
            assertFalse(Play.dialogClosed());
        }
        Emu.tap(-2);                                    // DOWN turns the last page too: closed
        assertTrue("the dialog stayed open", Emu.waitFor(Play::dialogClosed, 2000));

        Play.walk(-2);                                  // down onto the automatic trigger (event 249)
        assertTrue("walking on it opened nothing", Emu.waitFor(() -> !Play.dialogClosed(), 3000));
        assertEquals(249, value("eventId"));
        assertTrue(Play.close());
        Play.walk(-1);
        Play.walk(-2);
        Emu.frames(10);
        assertTrue("the one-shot event came back", Play.dialogClosed());
    }

    /**
     * Reads a static int field and turns reflection failures into an unchecked exception, so
     * lambdas can call it.
     */
    private static int value(String name) {
        try {
            Field f = GameEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
