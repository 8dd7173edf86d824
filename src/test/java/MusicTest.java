/*
 * Follows the music from the title into play by reading GameEngine's private musicPlayer and
 * savedPageId through MenuTest.field. Each page it sees must exist as a /m<page> resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** With sound on, the menus play their music page, play switches to level 219's page, '#' stops and starts it. */
public class MusicTest {
    private static int state() {
        try {
            Player p = (Player) MenuTest.field("musicPlayer");
            // Returns -1 while no Player exists yet, and otherwise the player's MIDP state, such
            // as Player.STARTED.
            return p == null ? -1 : p.getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int page() throws Exception {
        return (Integer) MenuTest.field("savedPageId");
    }

    @Test
    public void menusAndLevel219PlayTheirOwnPagesAndHashTurnsItOffAndOn() throws Exception {
        Emu.start();
        Play.confirmUntil(1);                           // FIRE at the sound question: "Yes"
        assertTrue("the title plays no music", Emu.waitFor(() -> state() == Player.STARTED, 3000));
        int menu = page();
        assertTrue("no /m" + menu, GameCanvas.app.getClass().getResourceAsStream("/m" + menu) != null);
        Play.newGame();
        int level = page();
        // In play the page follows bonusIndex, and it must differ from the menus' page.
        assertEquals("play did not switch to the level's page", MenuTest.field("bonusIndex"), level);
        assertNotEquals(menu, level);
        assertTrue("no /m" + level, GameCanvas.app.getClass().getResourceAsStream("/m" + level) != null);
        assertEquals(Player.STARTED, state());
        Emu.tap(35);
        assertTrue("'#' did not stop the music", Emu.waitFor(() -> state() != Player.STARTED, 1000));
        // Three more frames check that the game loop does not restart the stopped music by itself.
        Emu.frames(3);
        assertNotEquals("the music came back by itself", Player.STARTED, state());
        Emu.tap(35);
        assertTrue("'#' did not start it again", Emu.waitFor(() -> state() == Player.STARTED, 1000));
        // Starting the music again keeps the level's page instead of going back to the menus'
        // page.
        assertEquals(level, page());
    }
}
