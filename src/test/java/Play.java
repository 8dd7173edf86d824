import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Drives the MIDlet into play and reads the play screen: a new game in level 219, walking, dialogs. */
final class Play {
    /** Confirms through the sound question, title, main menu (play) and the first slot, then waits for play. */
    static void newGame() {
        Emu.start();
        confirmUntil(1, 2, 4, 8);
        assertTrue("no play after loading", Emu.waitFor(() -> GameCanvas.stage == 11 && GameCanvas.mode == 1 && dialogClosed(), 10000));
        Emu.frames(3);
    }

    /** Taps FIRE until each stage in turn is reached. */
    static void confirmUntil(int... stages) {
        for (int stage : stages) {
            for (int t = 0; t < 20 && GameCanvas.stage != stage; t++) {
                Emu.tap(-5);
                Emu.waitFor(() -> GameCanvas.stage == stage, 1500);
            }
        }
    }

    /** Holds the key until the hero stops moving (at most 10 s). */
    static void holdUntilStopped(int key) {
        Emu.press(key);
        int last = -1;
        for (int t = 0; t < 40 && x() * 1000 + y() != last; t++) {
            last = x() * 1000 + y();
            Emu.frames(6);
        }
        Emu.release(key);
        Emu.frames(2);
    }

    /** Holds a direction until the hero stands against the room's wall. */
    static void walk(int key) {
        Emu.press(key);
        Emu.frames(45);
        Emu.release(key);
        Emu.frames(3);
    }

    /** Holds the key until the condition holds; fails if it still does not after ms. */
    static void hold(int key, BooleanSupplier until, long ms) {
        Emu.press(key);
        boolean done = Emu.waitFor(until, ms);
        Emu.release(key);
        Emu.frames(2);
        assertTrue("walking with key " + key + " got stuck at " + x() + "," + y(), done);
    }

    /**
     * From the hero start, cell (3, 3) of room A of level 219 (tools/gendata.py), to cell (3, 3) of
     * the events room E below it: down to A's bottom wall, right over the opening in it, down into
     * E, then left.
     */
    static void toEvents() {
        holdUntilStopped(-2);
        hold(-4, () -> x() >= 144, 3000);
        hold(-2, () -> y() >= 300, 3000);
        hold(-3, () -> x() <= 84, 3000);
    }

    /** The hero's map position in pixels. */
    static int x() {
        return GameEngine.canvas.health >> 8;
    }

    static int y() {
        return GameEngine.canvas.timer >> 8;
    }

    /** The map pixel at the top left corner of the screen (the camera). */
    static int cameraX() {
        return GameEngine.dimensions[10];
    }

    static int cameraY() {
        return GameEngine.dimensions[11];
    }

    static boolean dialogClosed() {
        return (GameEngine.stateFlags & 0x80) == 0;
    }

    /** Taps the key until a dialog is open; false if none opened. */
    static boolean open(int key) {
        return Emu.waitFor(() -> { Emu.tap(key); return !dialogClosed(); }, 3000);
    }

    /** Taps FIRE until the open dialog is closed. */
    static boolean close() {
        return Emu.waitFor(() -> { Emu.tap(-5); return dialogClosed(); }, 5000);
    }

    static int money() {
        return GameEngine.readIntLE(GameEngine.stateBytes, 20);
    }

    /** Byte of a slot in the save buffer (what the slot screen shows). */
    static int savedByte(int slot, int offset) {
        try {
            Method m = GameEngine.class.getDeclaredMethod("readStateByte", int.class, int.class, int.class);
            m.setAccessible(true);
            return (Integer) m.invoke(null, slot, offset, 8) & 255;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The number drawn with the digit image (102) at top y within x0..x1, or -1 if none. Each digit
     * glyph has its own colour (255, 200, 24 d) and digits are at least one empty column apart.
     */
    static int number(BufferedImage screen, int x0, int x1, int y) {
        int value = -1;
        boolean inGlyph = false;
        for (int x = x0; x < x1; x++) {
            int digit = -1;
            for (int row = y + 2; row <= y + 6; row++) {
                int rgb = screen.getRGB(x, row);
                if ((rgb >> 16 & 255) > 240 && Math.abs((rgb >> 8 & 255) - 200) < 8) {
                    digit = Math.round((rgb & 255) / 24f);
                }
            }
            if (digit >= 0 && !inGlyph) {
                value = Math.max(value, 0) * 10 + digit;
            }
            inGlyph = digit >= 0;
        }
        return value;
    }
}
