import java.lang.reflect.Method;

/** Key-driven steps shared by the event tests: a new game in level 219, walking, dialogs. */
final class Play {
    /** Stage 9 → 0 → 1 → 2 → 4 → 11 with FIRE (new game in slot 0), then waits for play (mode 1). */
    static void newGame() {
        Emu.start();
        int[] chain = {9, 0, 1, 2, 4, 11};
        for (int i = 0; i + 1 < chain.length; i++) {
            int from = chain[i];
            int to = chain[i + 1];
            Emu.waitFor(() -> GameCanvas.stage == from, 8000);
            Emu.waitFor(() -> { Emu.tap(-5); return GameCanvas.stage == to; }, 8000);
        }
        Emu.waitFor(() -> GameCanvas.mode == 1 && dialogClosed(), 8000);
        Emu.frames(5);
    }

    /** Holds a direction until the hero stands against the room's wall. */
    static void walk(int key) {
        Emu.press(key);
        Emu.frames(45);
        Emu.release(key);
        Emu.frames(3);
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
}
