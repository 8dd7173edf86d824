import java.util.function.BooleanSupplier;

/** Shared steps of the combat and item tests: reach play in level 219 and find its actors. */
final class Arena {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Sound question, title, main menu, first save slot: a new game in level 219, mode 1. */
    static void play() {
        Emu.start();
        advance(9, 10000);
        Emu.waitFor(() -> GameCanvas.stage == 1, 10000);
        advance(1, 5000);
        advance(2, 5000);
        advance(4, 5000);
        if (!Emu.waitFor(() -> GameCanvas.stage == 11 && GameCanvas.mode == 1, 15000)) {
            throw new AssertionError("no play");
        }
    }

    /** Taps FIRE until the stage leaves the given one. */
    private static void advance(int stage, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.stage == stage && System.currentTimeMillis() < end) {
            Emu.tap(FIRE);
            Emu.waitFor(() -> GameCanvas.stage != stage, 600);
        }
    }

    /** Holds the key until the condition holds (true) or the time runs out (false). */
    static boolean hold(int key, BooleanSupplier until, long ms) {
        Emu.press(key);
        boolean ok = Emu.waitFor(until, ms);
        Emu.release(key);
        Emu.frames(2);
        return ok;
    }

    /** Holds the key until the condition holds; fails if it still does not after ms. */
    static void walk(int key, BooleanSupplier until, long ms) {
        if (!hold(key, until, ms)) {
            throw new AssertionError("walking with key " + key + " got stuck at " + heroX() + "," + heroY());
        }
    }

    /**
     * From the hero start in room A of level 219 (tools/gendata.py) up to A's top wall and right
     * along it, through the opening, into the combat room C until the hero's x reaches toX.
     */
    static void intoCombatRoom(int toX) {
        walk(UP, () -> heroY() <= 48, 3000);
        walk(RIGHT, () -> heroX() >= toX, 8000);
    }

    static int heroX() {
        return GameEngine.canvas.health >> 8;
    }

    static int heroY() {
        return GameEngine.canvas.timer >> 8;
    }

    /**
     * The live actor of this kind (1 enemy, 3 item, 11 homing shot) and type, any type if -1, or null.
     * A shot's type is left over from the pooled slot's last actor (configure does not set it).
     */
    static GameActor actor(int kind, int type) {
        for (int i = 2; i < 18; i++) {
            GameActor a = (GameActor) GameEngine.actors[i];
            if (a != null && (a.renderFlags & 0x10) != 0 && a.gravity == kind && (type == -1 || a.typeId == type)) {
                return a;
            }
        }
        return null;
    }

    static int hp() {
        return GameEngine.readShortLE(GameEngine.stateBytes, 2);
    }

    private Arena() {
    }
}
