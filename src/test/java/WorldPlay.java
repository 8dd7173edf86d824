import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Walks the world of tools/gendata.py for the world tests: a new game in level 219, doors to 220
 * (the boss), from there to 200 (timed), 223 (the ending) and 187 (a cut-scene). Positions are hero pixels.
 */
final class WorldPlay {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts a new game in slot 0 and waits for play in level 219. */
    static void newGame() {
        Emu.start();
        assertTrue("no play", Emu.waitFor(() -> {
            if (GameCanvas.stage < 11) {
                Emu.tap(FIRE);          // sound yes, title, main menu "play", empty slot 0
            }
            return GameCanvas.stage == 11 && GameCanvas.mode == 1;
        }, 30000));
    }

    static int level() {
        return GameEngine.stateBytes[27] & 0xff;
    }

    static int heroX() {
        return GameEngine.canvas.health >> 8;
    }

    static int heroY() {
        return GameEngine.canvas.timer >> 8;
    }

    static boolean dialogOpen() {
        return (GameEngine.stateFlags & 0x80) != 0;
    }

    /** Holds the key until the condition holds (or 8 s pass). */
    static void walk(int key, BooleanSupplier until) {
        Emu.press(key);
        boolean done = Emu.waitFor(until, 8000);
        Emu.release(key);
        assertTrue("walking with key " + key + " got stuck at " + heroX() + "," + heroY() + " in " + level(), done);
        Emu.frames(1);
    }

    /** Walks into the door ahead until the level is the target one and play has resumed. */
    static void through(int key, int target) {
        // The key is let go once the door is taken, so no step is left over when play resumes.
        walk(key, () -> level() == target);
        assertTrue("no play in " + target, Emu.waitFor(() -> GameCanvas.mode != 0 && GameCanvas.mode != 7, 8000));
    }

    /** Closes the dialog a level's start event opens, if it opens one. */
    static void closeStartEvent() {
        if (Emu.waitFor(WorldPlay::dialogOpen, 1500)) {
            Emu.waitFor(() -> {
                Emu.tap(FIRE);
                return !dialogOpen();
            }, 5000);
        }
    }

    /**
     * From the hero start in room A of level 219 (tools/gendata.py) through the opening below it, the
     * events room E and the opening on its right into the doors' room W, to W's bottom row, left of
     * the door to 220 in its bottom right corner.
     */
    static void toDoorTo220() {
        walk(DOWN, () -> heroY() >= 210);
        walk(RIGHT, () -> heroX() >= 144);
        walk(DOWN, () -> heroY() >= 340);
        walk(RIGHT, () -> heroX() >= 276);
        walk(DOWN, () -> heroY() >= 412);
    }

    /** From the start of level 219 to 220 (its start event closed). */
    static void to220() {
        toDoorTo220();
        through(RIGHT, 220);
        closeStartEvent();
    }

    /** From the start of level 219 through 220 into the cut-scene level 187, whose door spans x 192..216 at 220's top. */
    static void to187() {
        to220();
        walk(UP, () -> heroY() <= 60);
        through(RIGHT, 187);
    }

    /** On from 187: its scene ends in level 214, whose start event is closed. */
    static void to214() {
        to187();
        assertTrue("no play in 214", Emu.waitFor(() -> level() == 214 && GameCanvas.mode == 1, 8000));
        closeStartEvent();
    }
}
