/*
 * MIDlet entry point. The constructor shows the splash and builds and initialises the single
 * GameCanvas, which starts its loop thread. startApp keeps repainting the splash until its thread
 * stops, then drops the logos and switches the display to the game canvas. Later calls only resume
 * the canvas through showNotify. pauseApp and destroyApp hand off to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp
        extends MIDlet implements Shared {
    /**
     * Splash
     */
    private SplashCanvas canvas = null;


    public MainApp() {
        canvas = new SplashCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas(this);
            GameCanvas.initGame();
            // A null display lets the first startApp install the canvas.
            GameCanvas.display = null;
        }
    }


    public void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
    }


    public void pauseApp() {
        GameCanvas.pauseGame();
    }


    public void startApp() {
        if (canvas != null) {
            while (canvas.running) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            SplashCanvas splash = canvas;
            System.gc();
            splash.logoFirst = null;
            splash.logoSecond = null;
            splash.logoThird = null;
            canvas = null;
        }
        // Replace/Add After Destroy
        if (canvas == null) {
            if (GameCanvas.display == null) {
                GameCanvas.display = Display.getDisplay(this);
                GameCanvas.display.setCurrent(GameCanvas.instance);
            }
            GameCanvas.instance.showNotify();
        }
    }
}
