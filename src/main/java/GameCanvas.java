/*
 * Runs the game on a full-screen canvas. Keys are remapped, recorded with GameEngine.setSettingBit
 * and passed to the menu handlers for stages below 11, or to the scene handlers from stage 11 up.
 * initGame sizes the engine, loads its data, enters stage 9 and starts run on a new thread, which
 * does at most one update every 80 ms. Bit 1 of stateFlags passes each frame between the two
 * threads: run sets it and then waits, and paint clears it after drawing. Bit 2 makes run switch
 * to nextStage, bit 0x100 ends the loop, and bit 8 blocks key input.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 游戏画布
 */
public final class GameCanvas
        extends Canvas
        implements Shared,
        Runnable, PlayerListener {
    /**
     * 构造器
     */
    public GameCanvas(MainApp midlet) {
        super.setFullScreenMode(true);
        app = midlet;
    }

    /**
     * Keeps '#', '*', the digits 0, 1, 3, 7 and 9, and the codes -6 and -7 as they are. Every
     * other key but '5' becomes its game action.
     */
    private static int mapKey(int key) {
        switch (key) {
            case 35:
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
            case 42:
            case -6:
            case -7:
            // '5' stays 53, which setSettingBit and the options screen take as FIRE, also where
            // getGameAction does not map it (MicroEmulator gives 0).
            case 53:
                return key;
        }
        // Any other key goes through getGameAction on the current instance, so instance must be
        // set before keys arrive.
        return instance.getGameAction(key);
    }

    /**
     * 进入游戏
     */
    private static void setStage(int stage) {
        GameCanvas.stage = stage;
        frameCount = 0;
        // Clearing bit 8 lets key events through again for the new stage.
        stateFlags &= ~8;
        if (stage < 11) {
            GameEngine.init();
            GameEngine.reset(2);
            System.gc();
        } else {
            GameEngine.resetState();
        }
    }

    static void pauseGame() {
        instance.hideNotify();
        if (!finished) {
            GameEngine.clearPageSelection();
        }
    }

    static void markDirty(boolean force) {
        // On a menu stage, a forced call always sets the flag. Otherwise an unforced call needs
        // menuIndex 10 or 11, and either kind is dropped while GameEngine.stateFlags has 0x800.
        // For example, stage 12 with force true and 0x800 clear sets bit 0x40000.
        if (stage >= 11 || !force) {
            if (!force && GameEngine.menuIndex != 10 && GameEngine.menuIndex != 11) {
                return;
            }
            if ((GameEngine.stateFlags & 0x800) != 0) {
                return;
            }
        }
        stateFlags |= 0x00040000;
    }

    static void shutdown() {
        // Clearing running ends the loop, and polling every 50 ms until run sets finished keeps
        // engine resources alive until the last pass is over.
        running = false;
        while (!finished) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
        if (stage < 11) {
            GameEngine.releaseResources();
        } else {
            GameEngine.releaseAll();
        }
        cleanup();
    }

    protected final void hideNotify() {
        // While paused is set, run sleeps in 80 ms steps and paint returns without drawing, until
        // showNotify clears it.
        paused = true;
        if (!finished) {
            GameEngine.clearPageSelection();
        }
    }

    public final void keyPressed(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        keyCode = mapKey(keyCode);
        // The key counts as held before any handling; keyReleased clears it through the same
        // mapping.
        GameEngine.setSettingBit(keyCode, true);
        // '#' toggles pause and forces a redraw request, and it still reaches the stage handler
        // afterwards.
        if (keyCode == 35) {
            GameEngine.togglePause();
            markDirty(true);
        }
        if (stage < 11) {
            GameEngine.handleKey(keyCode);
        } else {
            GameEngine.handleInput(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if ((stateFlags & 8) != 0) {
            return;
        }
        keyCode = mapKey(keyCode);
        GameEngine.setSettingBit(keyCode, false);
    }

    private static void cleanup() {
        GameEngine.clearPageSelection();
        GameEngine.freeTables();
        GameEngine.releaseLoader();
        GameEngine.releaseText();
        GameEngine.release();
        paused = true;
        // With instance null, constructing a new MainApp builds and initialises a fresh canvas.
        instance = null;
        display = null;
    }

    static void initGame() {
        System.gc();
        // cameraIndex and bitWidth serve as screen width and height, and paint clips to them, with
        // a floor of 176x208. A 128x160 screen gives 176x208, while 240x320 stays 240x320.
        GameEngine.cameraIndex = Math.max(176, instance.getWidth());
        GameEngine.bitWidth = Math.max(208, instance.getHeight());
        GameEngine.init(app, GameEngine.cameraIndex, GameEngine.bitWidth, 24, 24, 1);
        GameEngine.listener = instance;
        GameEngine.initSave();
        GameEngine.loadRecordStore();
        GameEngine.initTextRenderer();
        GameEngine.updateLineSpacing();
        // Assigning 0x10 clears every other bit, including the frame bit 1, so the first loop pass
        // runs at once.
        stateFlags = 0x0010;
        GameEngine.loadTables();
        setStage(9);
        // running must be true before the thread starts, or run would fall straight through to
        // notifyDestroyed.
        running = true;
        new Thread(instance).start();
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // Nothing is drawn unless run has a frame pending; clearing bit 1 afterwards lets run make
        // the next update.
        if (paused || (stateFlags & 1) == 0) {
            return;
        }
        g.setClip(0, 0, GameEngine.cameraIndex, GameEngine.bitWidth);
        if (stage < 11) {
            GameEngine.drawMenu(g);
        } else {
            GameEngine.paintScene(g);
        }
        stateFlags &= ~1;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "endOfMedia") {
            // When a clip finishes, a redraw is asked for only under markDirty's unforced rules.
            markDirty(false);
        }
    }

    /**
     * 游戏主循环
     */
    public final void run() {
        finished = false;
        while (running) {
            boolean skipUpdate = false;
            // Waits while the game is paused or while the last frame has not been painted yet.
            if (paused || (stateFlags & 1) != 0) {
                try {
                    Thread.sleep(80);
                } catch (Exception e) {
                }
                continue;
            }
            stateFlags |= 1;
            long startTime = System.currentTimeMillis();
            if ((stateFlags & 2) == 0) {
                // Bit 0x20000 is noted before the update and cleared after it, so it lasts for
                // exactly one update.
                if ((stateFlags & 0x20000) != 0) {
                    skipUpdate = true;
                }
                frameCount++;
                // A true result means no repaint, so the frame bit is cleared here instead of by
                // paint.
                boolean needRepaint = stage < 11
                        ? GameEngine.updateMenu()
                        : GameEngine.update();
                if (!needRepaint) {
                    GameEngine.persistCurrentPage();
                    instance.repaint();
                } else {
                    stateFlags &= ~1;
                }
                if (skipUpdate) {
                    stateFlags &= ~0x20000;
                }
                // Pacing works like this: an update taking 30 ms sleeps 50 ms more, and one taking
                // 80 ms or longer only yields.
                long elapsed = System.currentTimeMillis() - startTime;
                try {
                    if (elapsed < 80) {
                        Thread.sleep(80 - elapsed);
                        continue;
                    }
                    Thread.yield();
                } catch (InterruptedException e) {
                }
                continue;
            }
            // This is the stage-switch pass, entered when bit 2 is set. Bit 0x100 ends the loop
            // and cleans up; otherwise nextStage is entered and the frame bit is cleared.
            stateFlags &= ~2;
            if ((stateFlags & 0x100) != 0) {
                running = false;
                cleanup();
                break;
            }
            setStage(nextStage);
            stateFlags &= ~1;
        }
        // Setting finished releases the wait in shutdown.
        finished = true;
        app.notifyDestroyed();
    }

    protected final void showNotify() {
        paused = false;
        GameEngine.keyCode2 = 0;
        if (GameEngine.hudState != null) {
            GameEngine.hudState[3] |= 0x00000040 | 0x00000020;
        }
        if ((GameEngine.stateFlags & 0x80) != 0) {
            GameEngine.dirtyFlags |= 1;
        }
        // In a scene stage where bitWidth equals defaultMode, a press of key -7 is simulated, and
        // mapKey passes -7 through unchanged.
        if (stage >= 11 && GameEngine.bitWidth == GameEngine.defaultMode) {
            keyPressed(-7);
        }
        markDirty(true);
    }

    /**
     * Counts the updates since the last setStage.
     */
    static int frameCount;
    static int stage;
    static int stateFlags;
    /**
     * The stage entered when run sees bit 2.
     */
    static int nextStage;
    static int mapLeft;
    static int mapTop;
    static byte mode;
    static MainApp app;
    static Display display = null;
    static GameCanvas instance = null;
    private static boolean finished = false;
    private static boolean paused = false;
    private static boolean running = false;
}
