import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

/** Drives the MIDlet into play and reads the play screen, for the Play*Test classes. */
final class Play {
    /** Confirms through the sound question, title, main menu (play) and the first slot, then waits for play. */
    static void newGame() {
        Emu.start();
        confirmUntil(1, 2, 4, 8);
        assertTrue("no play after loading", Emu.waitFor(() -> GameCanvas.stage == 11 && GameCanvas.mode == 1, 10000));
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
            Emu.frames(3);
        }
        Emu.release(key);
        Emu.frames(2);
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
