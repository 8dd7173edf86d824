/*
 * Shows three logos one after another, centred on white, for about two seconds each. The
 * constructor starts a thread that raises appDelayTimer through 1, 2 and 3, repainting and
 * sleeping at each step. On the fourth pass it clears running, which MainApp.startApp polls to
 * know the splash is over. If a load fails, that logo and any later ones stay null, and paint
 * skips null images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash 动画画布
 */
public final class SplashCanvas
        extends Canvas
        implements Runnable {
    public SplashCanvas() {
        super.setFullScreenMode(true);
        try {
            logoFirst = Image.createImage("/logo/logo0.png");
            logoSecond = Image.createImage("/logo/logo1.png");
            logoThird = Image.createImage("/logo/logo2.png");
        } catch (Exception ex) {
        }
        appDelayTimer = 0;
        running = true;
        thread = new Thread(this);
        thread.start();
        // Prints the screen size to standard output.
        System.out.println(super.getWidth() + "   " + super.getHeight());
    }


    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, super.getWidth(), super.getHeight());
        // A timer value of 0 or above 3 leaves a plain white screen.
        if (appDelayTimer == 1) {
            if (logoFirst != null) {
                g.drawImage(logoFirst, super.getWidth() >> 1, super.getHeight() >> 1, Graphics.HCENTER + Graphics.VCENTER);
            }
        } else if (appDelayTimer == 2) {
            if (logoSecond != null) {
                g.drawImage(logoSecond, super.getWidth() >> 1, super.getHeight() >> 1, Graphics.HCENTER + Graphics.VCENTER);
            }
        } else if (appDelayTimer == 3) {
            if (logoThird != null) {
                g.drawImage(logoThird, super.getWidth() >> 1, super.getHeight() >> 1, Graphics.HCENTER + Graphics.VCENTER);
            }
        }
    }

    public final void run() {
        // Trace: passes 1 to 3 each paint a logo and sleep 2000 ms, and pass 4 clears running, so
        // the splash lasts about six seconds.
        while (running) {
            appDelayTimer++;
            try {
                if (appDelayTimer == 1) {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(2000);
                } else if (appDelayTimer == 2) {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(2000);
                } else if (appDelayTimer == 3) {
                    repaint();
                    serviceRepaints();
                    Thread.sleep(2000);
                } else if (appDelayTimer > 3) {
                    running = false;
                }
            } catch (Exception ex2) {
            }
        }
    }

    Image logoSecond;
    Image logoFirst;
    Image logoThird;
    /**
     * Declared volatile because the MainApp thread reads it while this thread writes it.
     */
    volatile boolean running;
    private Thread thread;
    private int appDelayTimer;
}
