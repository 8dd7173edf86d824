import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in this JVM through MicroEmulator's own headless launcher, once per JVM (surefire forks
 * a fresh JVM for every test class). Started from the jar or JAD, MicroEmulator would load and rewrite the
 * MIDlet classes in its own class loader, so the GameCanvas a test sees would be another class. Hence
 * MainApp is started by class name with "--appclassloader system": it comes from the test class path and
 * the statics a test reads (GameCanvas.stage, ...) are the ones the running game uses. App properties
 * come from target/game.jad (--propertiesjad; the working directory is the project root); record stores
 * stay in memory.
 */
final class Emu {
    static final int FRAME_MS = 80;
    private static boolean started;

    /** Starts the MIDlet unless this JVM already did; returns after startApp (about 7 s: the splash). */
    static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/game.jad", "MainApp"});
        }
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Holds the key for two frames, then lets it go and waits one more frame. */
    static void tap(int keyCode) {
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(1);
    }

    static void frames(int n) {
        try {
            Thread.sleep((long) n * FRAME_MS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls the condition every frame; false if it still fails after timeoutMs. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            frames(1);
        }
        return true;
    }

    /** A copy of the last painted screen (176x220 with the default device). */
    static BufferedImage screen() {
        J2SEMutableImage shown = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
        synchronized (shown) {                          // MicroEmulator paints a frame under this lock
            copy.getGraphics().drawImage(shown.getImage(), 0, 0, null);
        }
        return copy;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }
}
