import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J29: the shop (event 256: a potion, byte 24, for 30 gold), the smith (257: attack up, byte 13,
 * for 20), the gift (272, kind 3: 50 gold on opening) and the quest (260: one potion → event 263,
 * 40 gold). Buying answers "Buy" (the left answer, score 1) on the question page.
 */
public class ShopTest {
    @Test
    public void buyingPaysWhenTheMoneyIsEnoughUpgradesAndAQuestPaysOnce() {
        Play.newGame();
        Play.toEvents();                                // the events room
        Play.walk(-1);
        Play.walk(-3);                                  // the shop, top left
        buy();
        assertEquals("no money, yet something was bought", 0, Play.money());
        assertEquals(0, GameEngine.stateBytes[24]);

        Play.walk(-2);                                  // the gift, bottom left
        assertTrue(Play.open(-5));
        assertTrue(Play.close());
        assertEquals(50, Play.money());

        Play.walk(-1);
        buy();
        assertEquals("30 gold paid", 20, Play.money());
        assertEquals("potion granted", 1, GameEngine.stateBytes[24]);

        int attack = GameEngine.canvas.attackPower;
        Play.walk(-4);                                  // the smith, top right
        buy();
        assertEquals(0, Play.money());
        assertEquals("attack up by 4", attack + 4, GameEngine.canvas.attackPower);

        Play.walk(-2);                                  // the quest giver, bottom right
        assertTrue(Play.open(-5));
        assertTrue(Play.close());
        assertEquals("quest reward", 40, Play.money());
        Emu.tap(-5);
        Emu.frames(10);
        assertTrue("a finished quest came back", Play.dialogClosed());
        assertEquals(40, Play.money());
    }

    /** Opens the event, FIRE past the intro to the question, FIRE on the left answer, then closes. */
    private static void buy() {
        assertTrue("FIRE opened no dialog", Play.open(-5));
        Emu.tap(-5);
        Emu.tap(-3);
        Emu.tap(-5);
        assertTrue(Play.close());
    }
}
