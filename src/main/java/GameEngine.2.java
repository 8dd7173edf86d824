import java.util.Random;
import javax.microedition.media.PlayerListener;

/**
 * Game logic: level loading, hero and actor updates, pickups and event dialogs.
 */
final class GameEngine implements Shared, GameStrings {
    private static int restartArg;
    static int eventBitOffset;
    private static byte[] eventFlagStream;
    static int itemBitOffset;
    private static int eventGroup;
    private static int levelBitOffset;
    /**
     * Save bytes, as used here: 1 hero level; 2-3 health as a short; 4 raised by pickups and
     * events; 15 selects weapon reach; 16-20 counters; 24 a counter; 25 and 26 the level and door
     * used on restart; 27 current level (-1 none); 28 arrival door (-1 none); 30 reward amount.
     */
    static byte[] playerState;
    static int gameOption;
    static int gameValue;
    static byte[] pickupAmounts;
    /** Event definitions, 16 bytes per event. */
    private static byte[] eventTable;
    /**
     * 16 bytes per item type; byte 6 feeds the damage calculation.
     */
    static byte[] actorTypeTable;
    /**
     * 4 ints per item type; entry 2 feeds the damage calculation.
     */
    static int[] actorStats;
    private static byte[] iconImageIds;
    /** Resource ids, 4 entries per sprite set. */
    static short[] entryTable;
    static byte[] extraTable;
    /** Animation lookup table, indexed by animation and facing. */
    static byte[] lookupTable;
    static byte[] miscTable;
    private static int dialogTimer;
    private static int eventId;
    private static int textProgress;
    static int dialogFlags;
    private static int choiceResult;
    private static int textLength;
    /** Packed dialog paging: page count (bits 0-7), current page (bits 8-15), answer (bits 16-23). */
    private static int pageState;
    private static int dialogAnswer;
    private static int dialogState;
    private static char[] currentText;
    private static Sprite fontSprite;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    private static int screenWidth;
    static int exitParam;
    public static byte keyState;
    private static int startEventIndex;
    /** Per-tile collision values of the current level. */
    public static byte[] tileFlags;
    private static int optionFlags;
    public static int entityCount;
    public static TileLayer[] layers;
    public static int[] dimensions;
    public static int displayMode;
    public static int keyCode;
    /** Level entities, 5 shorts each: type/id, left, top, right, bottom. */
    public static short[] entityData;
    public static int globalState;
    private static boolean eventFailed;
    static int hudValue;
    private static int progressCounter;
    static int infoX;
    static int infoY;
    private static int loadStep;
    static int hitParam;
    private static int spawnCounter;
    private static int bitPosition;
    private static int drawCount;
    static int pendingEvent;
    static int eventDelay;
    static ImageBank[] cachedImages;
    private static int selectedSlot;
    private static ImageBank[] iconImages;
    private static int pauseTimer;
    static int stateFlags;
    private static int[] particleInfo;
    private static int[] floatingTextPos;
    private static int activeCount;
    protected static PlayerListener playerListener;
    static int[] valueList;
    private static int pendingCount;
    private static int activeEnemies;
    private static int activeEffects;
    private static int spawnIndex;
    static int expToNextLevel;
    static Hero hero;
    protected static Random random;
    static Object[] spriteData;
    static Object[] spriteRegions;
    static ImageBank[] spriteImages;
    static ImageBank[] actorImages;
    static int[] spawnParams;
    static int[] actorParams;
    static Sprite[] actors;
    static byte[] keyTable;
    private static int[] actorTimers;
    private static int[] actorStates;
    /**
     * Parallel to actorTimers, actorStates, actorX and actorY, with one entry per level actor; bit
     * 0 is set at load.
     */
    static int[] activeFlags;
    private static short[] actorX;
    private static short[] actorY;
    private static byte[] slotBuffer;
    /** Level entered next; the high 16 bits give the side of entry. */
    static int entryPoint;
    /** Packed draw list: actor slot (bits 24-31), flags and sort key (bits 0-15). */
    private static int[] drawOrder;

    /**
     * Runs one frame. Returns true when the frame went to a load step or a mode change, and false
     * after a normal gameplay or dialog frame. Level logic runs first, then the dialog state
     * machine while stateFlags bit 0x80 is set.
     */
    static boolean update() {
        if ((MainCanvas.flags & 0x40000) != 0 && checkState(optionFlags, 6)) {
            MainCanvas.flags &= ~0x40000;
        }
        levelUpdate: {
            // Gameplay is skipped while a dialog is open, unless dialogFlags bit 0 is set; the
            // dialog states set that bit whenever new text starts.
            if ((stateFlags & 0x80) == 0 || (stateFlags & 0x80) != 0 && (dialogFlags & 1) != 0) {
                switch (MainCanvas.mode) {
                    // Every call in mode 0 runs one load step, advances loadStep and returns true.
                    // Modes 5 and 7 restart at step 1, which skips the table and hero setup of
                    // step 0.
                    case 0:
                        // Level loading, one step per frame
                        switch (loadStep) {
                            case 0:
                                {
                                    spriteImages = new ImageBank[16];
                                    spriteRegions = new Object[16];
                                    spawnParams = new int[7];
                                    actorParams = new int[16];
                                    actorImages = new ImageBank[9];
                                    actors = new Sprite[18];
                                    spriteData = new Object[14];
                                    keyTable = new byte[8];
                                    initTables();
                                    int imageEntry = 0;
                                    // entryTable has 4 entries per sprite set: image at +0,
                                    // regions at +1, frame data at +2. For example, set 2 reads
                                    // entries 8, 9 and 10. Only the first 6 sets come from the
                                    // table.
                                    for (int set = 0; set < 6; set++) {
                                        spriteImages[set] = loadImage(entryTable[imageEntry], 0);
                                        imageEntry += 4;
                                    }
                                    spriteImages[6] = loadImage(103, 0);
                                    spriteImages[7] = loadImage(102, 0);
                                    // These actorImages entries alias the sprite banks; entries 0
                                    // and 2 stay null.
                                    actorImages[1] = spriteImages[3];
                                    actorImages[3] = spriteImages[0];
                                    actorImages[4] = spriteImages[1];
                                    actorImages[5] = spriteImages[4];
                                    actorImages[6] = spriteImages[4];
                                    actorImages[7] = spriteImages[4];
                                    actorImages[8] = spriteImages[4];
                                    int regionEntry = 0;
                                    for (int set = 0; set < 6; set++) {
                                        spriteRegions[set] = loadRegions(entryTable[regionEntry + 1]);
                                        regionEntry += 4;
                                    }
                                    int dataEntry = 0;
                                    for (int set = 0; set < 6; set++) {
                                        spriteData[set] = loadFrameData(entryTable[dataEntry + 2]);
                                        dataEntry += 4;
                                    }
                                    (fontSprite = new Sprite()).imageSet = spriteImages[1];
                                    fontSprite.regions = (byte[]) spriteRegions[1];
                                    fontSprite.data = (byte[]) spriteData[1];
                                    actors[0] = new Hero();
                                    clearEffects(0, 0, 0, null, 0);
                                    spawnParams[0] = 0;
                                    spawnParams[1] = 0;
                                    actors[0].applyParams(spawnParams);
                                    floatingTextPos = new int[10];
                                    particleInfo = new int[10];
                                    for (int slot = 0; slot < floatingTextPos.length; slot++) {
                                        floatingTextPos[slot] = -1;
                                    }
                                    activeCount = 0;
                                    activeEnemies = 0;
                                    activeEffects = 0;
                                    (hero = (Hero) actors[0]).reset();
                                    // The experience goal is L * (L + 1) * 100, with L the
                                    // unsigned hero level in byte 1. For example, level 3 needs 3
                                    // * 4 * 100 = 1200.
                                    expToNextLevel = (playerState[1] & 0xff) * ((playerState[1] & 0xff) + 1) * 100;
                                    // Bit 2 is raised after every stat change in this method: on
                                    // load, on health, counter and item pickups, and after loading
                                    // a level.
                                    stateFlags |= 2;
                                    break;
                                }
                            case 1:
                                {
                                    // Map, tile and event data are rebuilt only when byte 27 holds
                                    // a level; the actor slots below are rebuilt every time.
                                    if (playerState[27] != -1) {
                                        stateFlags &= ~0x18a00;
                                        recordStat(3, playerState[27] & 0xff);
                                        playerState[30] = 0;
                                        // Visited-level bits are indexed from level id 151. For
                                        // example, level 165 uses bit 14.
                                        if (!getBit(playerState, (playerState[27] & 0xff) - 151, 0, 1, levelBitOffset)) {
                                            setBit(playerState, (playerState[27] & 0xff) - 151, 0, 1, levelBitOffset);
                                            byte[] state = playerState;
                                            state[4] = (byte) state[4];
                                        }
                                        // Loads the whole level within this frame; the loop ends
                                        // when loadLevelStep returns false.
                                        while (loadLevelStep(playerState[27] & 0xff, -1)) {}
                                        setViewport(0, screenWidth, screenHeight);
                                        // Centers the map on screen; a map wider than the screen
                                        // gives a negative offset. For example, a 240-px screen
                                        // and a 200-px map give viewX = 20.
                                        MainCanvas.viewX = screenWidth - dimensions[12] >> 1;
                                        MainCanvas.viewY = screenHeight - dimensions[13] >> 1;
                                        setOffset(layers[0], offsetX + MainCanvas.viewX, offsetY + MainCanvas.viewY);
                                        // One byte per tile. Every tile starts at 1; only tiles
                                        // covered by entities below change.
                                        tileFlags = new byte[dimensions[3]];
                                        for (int tile = 0; tile < tileFlags.length; tile++) {
                                            tileFlags[tile] = 1;
                                        }
                                        int tileValue = 0;
                                        int typeMask = 0;
                                        // Mark the tiles covered by each kind of entity
                                        for (int pass = 0; pass < 4; pass++) {
                                            switch (pass) {
                                                case 0:
                                                    typeMask = 0;
                                                    tileValue = 0;
                                                    break;
                                                case 1:
                                                    typeMask = 8192;
                                                    tileValue = 1;
                                                    break;
                                                case 2:
                                                    typeMask = 0;
                                                    tileValue = 4;
                                                    break;
                                                case 3:
                                                    typeMask = 49152;
                                                    tileValue = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int pos = 0;
                                            for (int entity = 0; entity < entityCount; entity++) {
                                                if ((entityData[pos] & 0xe000) == typeMask
                                                        && (pass != 2 || (entityData[pos] & 0x1000) != 0)
                                                        && (pass != 3 || (entityData[pos] & 0x1000) != 0)) {
                                                    if (pass == 1) {
                                                        if ((entityData[pos] & 1) == 0) {
                                                            tileValue = 1;
                                                        } else {
                                                            tileValue = 3;
                                                        }
                                                    }
                                                    int id = entityData[pos++] & 0x1fff;
                                                    if (pass == 3) {
                                                        // For example, id 0x0C0 has bits 6-10 equal to 3;
                                                        // shifted left by 2 that is 12, so the tile value is
                                                        // 2 | 12 = 14.
                                                        tileValue = (tileValue & 3) | (id & 0x7c0) >> 6 << 2;
                                                    }
                                                    // Left and top round down, while right and bottom
                                                    // round to the nearest tile. For example, with 16-px
                                                    // tiles, right = 24 gives (24 + 8) / 16 = 2.
                                                    // Clamping to the map width and height keeps the
                                                    // exclusive loops inside tileFlags.
                                                    int left = entityData[pos++] / dimensions[6];
                                                    int top = entityData[pos++] / dimensions[7];
                                                    int right = (entityData[pos++] + (dimensions[6] >> 1)) / dimensions[6];
                                                    int bottom = (entityData[pos++] + (dimensions[7] >> 1)) / dimensions[7];
                                                    if (left >= dimensions[1]) {
                                                        left = dimensions[1];
                                                    }
                                                    if (right >= dimensions[1]) {
                                                        right = dimensions[1];
                                                    }
                                                    if (top >= dimensions[2]) {
                                                        top = dimensions[2];
                                                    }
                                                    if (bottom >= dimensions[2]) {
                                                        bottom = dimensions[2];
                                                    }
                                                    for (int row = top; row < bottom; row++) {
                                                        for (int col = left; col < right; col++) {
                                                            tileFlags[row * dimensions[1] + col] = (byte) tileValue;
                                                        }
                                                    }
                                                } else {
                                                    // Skipped entities still advance by the 5-short
                                                    // stride, so pos stays aligned.
                                                    pos += 5;
                                                }
                                            }
                                        }
                                        eventDelay = 0;
                                        progressCounter = 0;
                                        if (startEventIndex == -1) {
                                            pendingEvent = -1;
                                        } else {
                                            // Event numbers start at 247, the base that every
                                            // event bit index below subtracts; -1 means no start
                                            // event.
                                            pendingEvent = startEventIndex + 247;
                                        }
                                    }
                                    int actorCount = 0;
                                    int pos = 0;
                                    // Every entity of type 0x8000, and every type-0xC000 entity
                                    // without bit 0x1000, gets a slot in the parallel arrays
                                    // below. Type 0xC000 entities with that bit became tile values
                                    // instead.
                                    for (int entity = 0; entity < entityCount; entity++) {
                                        int type;
                                        if ((type = entityData[pos] & 0xe000) == 32768
                                                || type == 49152 && (entityData[pos] & 0x1000) == 0) {
                                            actorCount++;
                                        }
                                        pos += 5;
                                    }
                                    activeFlags = new int[actorCount];
                                    actorTimers = new int[actorCount];
                                    actorStates = new int[actorCount];
                                    actorX = new short[actorCount];
                                    actorY = new short[actorCount];
                                    for (int slot = 0; slot < actorCount; slot++) {
                                        activeFlags[slot] = 1;
                                    }
                                    // actors[2..17] are the 16 reusable actor slots; index 0 is
                                    // the hero.
                                    for (int slot = 0; slot < 16; slot++) {
                                        actors[slot + 2] = new GameActor(slot + 2);
                                    }
                                    for (int slot = 0; slot < keyTable.length; slot++) {
                                        keyTable[slot] = -1;
                                    }
                                    cachedImages = new ImageBank[95];
                                    for (int slot = 0; slot < cachedImages.length; slot++) {
                                        cachedImages[slot] = null;
                                    }
                                    // -1 marks an unused entry; the buffer is kept only until step
                                    // 3 drops it.
                                    slotBuffer = new byte[42];
                                    for (int slot = 0; slot < slotBuffer.length; slot++) {
                                        slotBuffer[slot] = -1;
                                    }
                                    spawnCounter = 0;
                                    spawnIndex = 0;
                                    selectedSlot = -1;
                                    pendingCount = 0;
                                    break;
                                }
                            case 2:
                                loadLayerAssets(false, false, true);
                                loadLayerAssets(false, false, false);
                                refreshActorStates();
                                break;
                            case 3:
                                {
                                    // Place the hero at the entry door or at the edge it came in from
                                    slotBuffer = null;
                                    // Clearing bit 4 lets gameplay updates run again.
                                    stateFlags = stateFlags & ~4 | 2;
                                    drawOrder = new int[20];
                                    drawCount = 0;
                                    Hero player = hero;
                                    int doorId;
                                    if (playerState[28] != -1) {
                                        doorId = playerState[28] & 0xff;
                                    } else {
                                        doorId = -1;
                                    }
                                    int spawnMode = 0;
                                    boolean found = false;
                                    int pos = 0;
                                    int entity = 0;
                                    int spawnPos = -1;
                                    // A non-zero side makes the hero enter at a map edge: 1 top, 2
                                    // right, 3 bottom, 4 left. Each is matched by a type-0x4000
                                    // entity whose center lies within 36 px of that edge. Side 0
                                    // enters by the door id in byte 28.
                                    int side = entryPoint >> 16;
                                    player.timer = 0;
                                    player.renderFlags &= ~0x4000;
                                    player.renderFlags |= 1;
                                    for (; entity < entityCount; entity++) {
                                        if ((entityData[pos] & 0xe000) == 32768) {
                                            // An actor entity with bits 5-10 equal to 29 sets
                                            // spawn mode 3, but the scan goes on. A later edge
                                            // match still replaces the position, and so does a
                                            // door match that has bit 0x1000.
                                            if ((entityData[pos] & 0x7e0) >> 5 == 29) {
                                                player.facing = 1;
                                                spawnMode = 3;
                                                spawnPos = pos + 1;
                                                found = true;
                                            }
                                        } else if ((entityData[pos] & 0xe000) == 16384) {
                                            if (side != 0) {
                                                int centerX = entityData[pos + 1] + entityData[pos + 3] >> 1;
                                                int centerY;
                                                // Edges are tested top, bottom, left, right in that
                                                // order, so an entity near a corner counts only for
                                                // the first edge it matches.
                                                if ((centerY = entityData[pos + 2] + entityData[pos + 4] >> 1) <= 36) {
                                                    if (side == 1) {
                                                        found = true;
                                                    }
                                                } else if (centerY >= dimensions[5] - 36) {
                                                    if (side == 3) {
                                                        found = true;
                                                    }
                                                } else if (centerX <= 36) {
                                                    if (side == 4) {
                                                        found = true;
                                                    }
                                                } else if (centerX >= dimensions[4] - 36 && side == 2) {
                                                    found = true;
                                                }
                                                if (found) {
                                                    spawnPos = pos + 1;
                                                    break;
                                                }
                                            } else {
                                                int id;
                                                // Doors match on the low 11 id bits. A door with bit
                                                // 0x1000 wins over an earlier plain match and keeps
                                                // the hero on the spot (mode 1). Bit 0x800 on such a
                                                // door also sets hero flag 0x10000.
                                                if (((id = entityData[pos] & 0x1fff) & 0x7ff) == doorId) {
                                                    if (spawnPos == -1 || (id & 0x1000) != 0) {
                                                        if ((id & 0x1000) != 0) {
                                                            spawnMode = 1;
                                                            if ((id & 0x800) != 0) {
                                                                player.renderFlags |= 0x10000;
                                                            }
                                                        }
                                                        spawnPos = pos + 1;
                                                    }
                                                    found = true;
                                                }
                                            }
                                        }
                                        pos += 5;
                                    }
                                    if (found && spawnPos != -1) {
                                        short left = entityData[spawnPos++];
                                        short top = entityData[spawnPos++];
                                        short right = entityData[spawnPos++];
                                        short bottom = entityData[spawnPos];
                                        player.pixelX = right + left >> 1;
                                        player.pixelY = bottom + top >> 1;
                                        if (spawnMode == 0) {
                                            // Step out of the door on the side facing the nearest map edge
                                            int best = (dimensions[4] - player.pixelX) * (dimensions[4] - player.pixelX)
                                                    + ((dimensions[5] >> 1) - player.pixelY) * ((dimensions[5] >> 1) - player.pixelY);
                                            // The four candidates are squared distances to the
                                            // midpoints of the right, left, top and bottom map
                                            // edges. The hero is put 12 px beyond the door on the
                                            // side away from the nearest edge, so it steps into
                                            // the map. For example, a nearest edge on the right
                                            // gives x = left - 12. Strict comparisons keep the
                                            // earlier candidate on ties.
                                            int x = left - 12;
                                            int y = player.pixelY;
                                            int distLeft;
                                            if ((distLeft = (0 - player.pixelX) * (0 - player.pixelX)
                                                    + ((dimensions[5] >> 1) - player.pixelY) * ((dimensions[5] >> 1) - player.pixelY)) < best) {
                                                best = distLeft;
                                                x = right + 12;
                                                y = player.pixelY;
                                            }
                                            int distTop;
                                            if ((distTop = ((dimensions[4] >> 1) - player.pixelX) * ((dimensions[4] >> 1) - player.pixelX)
                                                    + (0 - player.pixelY) * (0 - player.pixelY)) < best) {
                                                best = distTop;
                                                y = bottom + 12;
                                                x = player.pixelX;
                                            }
                                            int distBottom;
                                            if ((distBottom = ((dimensions[4] >> 1) - player.pixelX) * ((dimensions[4] >> 1) - player.pixelX)
                                                    + (dimensions[5] - player.pixelY) * (dimensions[5] - player.pixelY)) < best) {
                                                y = top - 12;
                                                x = player.pixelX;
                                            }
                                            player.pixelX = x;
                                            player.pixelY = y;
                                        } else {
                                            // Modes 1 and 3 keep the hero on the spawn point and
                                            // play a start animation. lookupTable holds 4 entries
                                            // per animation, so animation 3 with facing 1 reads
                                            // entry 13.
                                            player.setDirection((byte) (1 << player.facing), lookupTable[player.facing]);
                                            int anim;
                                            if ((player.renderFlags & 0x10000) != 0) {
                                                anim = 144;
                                            } else {
                                                anim = 3;
                                            }
                                            byte frame = lookupTable[(anim << 2) + player.facing];
                                            player.setFrame(frame);
                                        }
                                    } else {
                                        // With no spawn entity, the hero starts at the map center,
                                        // facing 1.
                                        player.facing = 1;
                                        player.direction = 1;
                                        player.setFrameAnim(lookupTable[12 + player.facing], (byte) 2, lookupTable[player.facing]);
                                        player.pixelX = dimensions[4] >> 1;
                                        player.pixelY = dimensions[5] >> 1;
                                    }
                                    player.moveFlags |= 1 << player.facing;
                                    // cameraLead starts at plus or minus 12288, which is 48 px in
                                    // 8.8 fixed point; it is negative only when moveFlags bit 8 is
                                    // set.
                                    if ((player.moveFlags & 8) != 0) {
                                        player.cameraLead = -12288;
                                    } else {
                                        player.cameraLead = 12288;
                                    }
                                    // From here on, hero positions are 8.8 fixed point: 9216 is 36
                                    // px and the 1280 step is 5 px.
                                    player.pixelX <<= 8;
                                    player.pixelY <<= 8;
                                    scrollTo(0, player.pixelX + player.cameraLead >> 8, player.pixelY - 9216 >> 8, false, true);
                                    player.stepX = 1280;
                                    player.stepY = 1280;
                                    player.posXFix = (MainCanvas.viewX << 8) + toScreenX(0, player.pixelX);
                                    player.posYFix = (MainCanvas.viewY << 8) + toScreenY(0, player.pixelY);
                                    player.loadSprites(false);
                                    player.phase = 0;
                                    updateActors();
                                    activeCount = 0;
                                    activeEnemies = 0;
                                    activeEffects = 0;
                                    for (int slot = 0; slot < floatingTextPos.length; slot++) {
                                        floatingTextPos[slot] = -1;
                                    }
                                    resetInput();
                                    // Bit 1 clears held keys once on arrival and is then dropped.
                                    if ((stateFlags & 1) != 0) {
                                        keyState = 0;
                                    }
                                    stateFlags &= ~1;
                                    // The image cache is released and GC forced only when no start
                                    // event is pending and either bit 0x1000 is set or option 2 is
                                    // off.
                                    boolean freeMemory = true;
                                    if ((stateFlags & 0x1000) == 0) {
                                        freeMemory = !checkState(optionFlags, 2);
                                    }
                                    if (pendingEvent == -1 && freeMemory) {
                                        releaseCache(2);
                                        System.gc();
                                    }
                                    if ((stateFlags & 0x1000) != 0) {
                                        beginSequence();
                                        stateFlags |= 0x200000;
                                    }
                                    eventFailed = false;
                                    break;
                                }
                            default:
                                break;
                        }
                        loadStep++;
                        return true;
                    case 1:
                    case 10:
                        break;
                    case 4:
                        // Mode 4 leaves to screen 6.
                        MainCanvas.nextScreen = 6;
                        MainCanvas.flags |= 0x400a;
                        applyScreenChange();
                        return true;
                    case 5:
                        {
                            unloadLevel(false);
                            // The target level is read before restoreCheckpoint and the door after
                            // it. So the level comes from the current save bytes and the door from
                            // the restored ones.
                            byte savedLevel = playerState[25];
                            restoreCheckpoint(restartArg, 0);
                            playerState[27] = (byte) savedLevel;
                            playerState[28] = playerState[26];
                            hero.reset();
                            loadStep = 1;
                            MainCanvas.mode = 0;
                            stateFlags &= ~0x10;
                            return true;
                        }
                    case 7:
                        stateFlags &= ~8;
                        unloadLevel(false);
                        // The level just left becomes the arrival door id, so step 3 looks for the
                        // door whose low 11 id bits equal the previous level id. The new level is
                        // the low byte of entryPoint.
                        playerState[28] = playerState[27];
                        playerState[27] = (byte) entryPoint;
                        loadStep = 1;
                        MainCanvas.mode = 0;
                        return true;
                    case 8:
                        {
                            // Mode 8 saves before leaving to screen 1.
                            saveProgress();
                            MainCanvas.nextScreen = 1;
                            MainCanvas.flags |= 0xa;
                            applyScreenChange();
                            return true;
                        }
                    case 9:
                        hero.renderFlags = 2;
                        stateFlags |= 0x100000;
                        break;
                    default:
                        break levelUpdate;
                }
                // Bit 4 suspends all updates; load step 3 clears it.
                if ((stateFlags & 4) == 0) {
                    if ((stateFlags & 0x80) != 0) {
                        // Dialog open: only rebuild the draw list
                        drawCount = 0;
                        // The hero entry has slot 0 and no 0x10000 flag; actors carry slot + 2 and
                        // that flag. Actors with layer 1024 or more are left out of the draw list.
                        drawOrder[drawCount++] = sortKeyAt(0, hero.pixelY >> 8) & 0xffff;
                        for (int slot = 0; slot < 16; slot++) {
                            GameActor actor;
                            if (((actor = (GameActor) actors[slot + 2]).renderFlags & 0x10) != 0 && actor.layer < 1024) {
                                drawOrder[drawCount++] = (slot + 2 & 0xff) << 24 | 0x10000 | actor.layer & 0xffff;
                            }
                        }
                        stateFlags |= 0x40;
                    } else {
                        if ((stateFlags & 0x10) != 0 && --pauseTimer < 0) {
                            pauseTimer = 0;
                            setTimedPause(false, 0, false);
                        }
                        drawCount = 0;
                        if ((stateFlags & 4) == 0) {
                            Hero player = hero;
                            if ((player.renderFlags & 2) == 0) {
                                // Flag 0x100 is a one-frame request: it toggles flash bit 4 and,
                                // when damageLevel is 1 or more, keeps the flash for 2 frames.
                                if ((player.renderFlags & 0x100) != 0) {
                                    player.renderFlags ^= 4;
                                    player.renderFlags &= ~0x100;
                                    if (player.damageLevel < 1) {
                                        player.flashTimer = 0;
                                    } else {
                                        player.flashTimer = 2;
                                    }
                                } else {
                                    player.flashTimer--;
                                    if (player.flashTimer <= 0) {
                                        player.renderFlags &= ~4;
                                        player.flashTimer = 0;
                                    }
                                }
                                // With flag 0x40 the visibility bit 1 blinks every frame; with
                                // only 0x80 it stays set. Both flags end together when timer
                                // reaches 0.
                                if ((player.renderFlags & 0x80) != 0 || (player.renderFlags & 0x40) != 0) {
                                    if ((player.renderFlags & 0x40) != 0) {
                                        player.renderFlags ^= 1;
                                    } else {
                                        player.renderFlags |= 1;
                                    }
                                    player.timer--;
                                    if (player.timer <= 0) {
                                        player.timer = 0;
                                        player.renderFlags &= ~0xc0;
                                        player.renderFlags |= 1;
                                    }
                                }
                                // Layer drops by 3 per frame while positive, so it may stop at -1
                                // or -2.
                                if (player.layer > 0) {
                                    player.layer -= 3;
                                }
                                switch (player.phase) {
                                    // Phase 4 fires a projectile 24 px ahead on every fourth tick.
                                    // When timer runs out it starts event 307, and closing that
                                    // event switches to mode 5, the restart from checkpoint.
                                    case 4:
                                        {
                                            player.renderFlags &= ~0x8220;
                                            player.facing = 1;
                                            int frame = lookupTable[944 + player.facing] & 0xff;
                                            if (player.getFrameIndex() != frame || player.animMode != 1 << player.facing) {
                                                player.setFrameAnim(frame, (byte) (1 << player.facing), lookupTable[player.facing]);
                                            }
                                            if (MainCanvas.tick % 4 == 0) {
                                                createProjectile(player.pixelX + 6144, player.pixelY, 7, -1, 1028, 0, -1);
                                            }
                                            player.timer--;
                                            if (player.timer <= 0) {
                                                player.renderFlags |= 1;
                                                startEvent(307);
                                            }
                                            break;
                                        }
                                    case 5:
                                        {
                                            player.facing = 1;
                                            int frame = lookupTable[12 + player.facing] & 0xff;
                                            if (player.getFrameIndex() == frame && player.animMode == 1 << player.facing) {
                                                break;
                                            }
                                            player.setFrameAnim(frame, (byte) (1 << player.facing), lookupTable[player.facing]);
                                            break;
                                        }
                                    case 6:
                                        player.timer--;
                                        if (player.timer <= 0) {
                                            // Phase 6 holds the hero until timer ends, then rearms
                                            // timer with 16 frames before returning to phase 0.
                                            player.timer = 16;
                                            player.phase = 0;
                                        }
                                        break;
                                    default:
                                        {
                                            // Movement input is read only when action key bit 1 is
                                            // up and flag 0x20 is clear. With flag 0x10000 this
                                            // branch runs, but input is ignored until that
                                            // animation ends.
                                            if ((keyState & 1) == 0 && (player.renderFlags & 0x20) == 0
                                                    || (player.renderFlags & 0x10000) != 0) {
                                                int dir = -1;
                                                int dx = 0;
                                                int dy = 0;
                                                if ((player.renderFlags & 0x10000) == 0) {
                                                    // Keys: 4 left, 8 right, 0x10 up, 0x20 down. Left
                                                    // and right keep the current direction; up or down
                                                    // overrides dir and direction, so a diagonal moves
                                                    // in the vertical direction.
                                                    if ((keyState & 4) != 0) {
                                                        player.moveFlags |= 1;
                                                        player.moveFlags &= ~4;
                                                        dir = player.direction;
                                                        dx = -player.stepX;
                                                        player.renderFlags |= 0x4000;
                                                    } else if ((keyState & 8) != 0) {
                                                        player.moveFlags |= 4;
                                                        player.moveFlags &= ~1;
                                                        dir = player.direction;
                                                        dx = player.stepX;
                                                        player.renderFlags |= 0x4000;
                                                    }
                                                    if ((keyState & 0x10) != 0) {
                                                        if ((player.moveFlags & 8) == 0) {
                                                            // leadAccel jumps to 4096 only when the vertical
                                                            // facing changes.
                                                            player.leadAccel = 4096;
                                                        }
                                                        player.moveFlags |= 8;
                                                        player.moveFlags &= ~2;
                                                        dir = 3;
                                                        dy = -player.stepY;
                                                        player.direction = 3;
                                                        player.renderFlags |= 0x4000;
                                                    } else if ((keyState & 0x20) != 0) {
                                                        if ((player.moveFlags & 2) == 0) {
                                                            player.leadAccel = 4096;
                                                        }
                                                        player.moveFlags |= 2;
                                                        player.moveFlags &= ~8;
                                                        dir = 1;
                                                        dy = player.stepY;
                                                        player.direction = 1;
                                                        player.renderFlags |= 0x4000;
                                                    }
                                                }
                                                if (dir == -1) {
                                                    player.phase = 0;
                                                    int frame;
                                                    if ((player.renderFlags & 0x10000) != 0) {
                                                        frame = lookupTable[576 + player.facing] & 0xff;
                                                        if (Sprite.isAnimationDone(player)) {
                                                            player.renderFlags &= ~0x10000;
                                                        }
                                                    } else if ((player.renderFlags & 0x4000) != 0) {
                                                        frame = lookupTable[72 + player.facing] & 0xff;
                                                        if (Sprite.isAnimationDone(player)) {
                                                            player.renderFlags &= ~0x4000;
                                                        }
                                                    } else {
                                                        frame = lookupTable[12 + player.facing] & 0xff;
                                                    }
                                                    // Each change of idle frame restores the 5-px steps
                                                    // and a frame delay of 8.
                                                    if (player.getFrameIndex() != frame) {
                                                        player.stepX = 1280;
                                                        player.stepY = 1280;
                                                        player.frameDelay = 8;
                                                        player.setFrame(frame);
                                                    }
                                                    if ((player.renderFlags & 0x80) != 0) {
                                                        player.moveBy(0, 0, player.facing, false);
                                                    }
                                                } else {
                                                    player.phase = 1;
                                                    // Half speed while turning
                                                    if (player.animMode != 1 << dir) {
                                                        dy >>= 1;
                                                        dx >>= 1;
                                                    }
                                                    player.moveBy(dy, dx, dir, true);
                                                }
                                                player.canMoveTo(player.pixelX + player.boxes[0], player.pixelY + player.boxes[1],
                                                        player.pixelX + player.boxes[2], player.pixelY + player.boxes[3]);
                                            } else {
                                                checkTriggers(player.pixelX + player.boxes[0], player.pixelY + player.boxes[1],
                                                        player.pixelX + player.boxes[2], player.pixelY + player.boxes[3]);
                                                if (keyCode != -1) {
                                                    if (startAction(keyCode)) {
                                                        player.resetFrame();
                                                    }
                                                } else {
                                                    player.resetFrame();
                                                }
                                                player.renderFlags &= ~0x4000;
                                            }
                                            // The back weapon reaches 110 px. When byte 15 is 2 it
                                            // reaches 120 px, and both vertical offsets become
                                            // -12. The front weapon always reaches 120 px. Mirror
                                            // bit 2 flips the reach to the left, and all offsets
                                            // are shifted to 8.8.
                                            int reach = 110;
                                            int backOffsetY = 4;
                                            int frontOffsetY = -2;
                                            if (playerState[15] == 2) {
                                                reach = 120;
                                                frontOffsetY = -12;
                                                backOffsetY = -12;
                                            }
                                            // Attack boxes of the two weapon sprites
                                            if ((player.renderFlags & 0x8200) != 0) {
                                                int backX = ((player.backSprite.mirror & 2) != 0 ? -reach : reach) << 8;
                                                int frontX = ((player.frontSprite.mirror & 2) != 0 ? -120 : 120) << 8;
                                                if ((player.renderFlags & 0x200) != 0 && player.collideAndAttack(
                                                        player.lastX + player.backSprite.boxes[4] + backX,
                                                        player.lastY + player.backSprite.boxes[5] + (backOffsetY << 8),
                                                        player.lastX + player.backSprite.boxes[6] + backX,
                                                        player.lastY + player.backSprite.boxes[7] + (backOffsetY << 8), null, 1)) {
                                                    // Hits are latched in hero flags 0x80000 (back) and
                                                    // 0x100000 (front); nothing here clears them.
                                                    player.renderFlags |= 0x80000;
                                                }
                                                if ((player.renderFlags & 0x8000) != 0 && player.collideAndAttack(
                                                        player.lastX + player.frontSprite.boxes[4] + frontX,
                                                        player.lastY + player.frontSprite.boxes[5] + (frontOffsetY << 8),
                                                        player.lastX + player.frontSprite.boxes[6] + frontX,
                                                        player.lastY + player.frontSprite.boxes[7] + (frontOffsetY << 8), null, 1)) {
                                                    player.renderFlags |= 0x100000;
                                                }
                                            }
                                            int left = player.pixelX + player.boxes[0];
                                            int top = player.pixelY + player.boxes[1];
                                            int right = player.pixelX + player.boxes[2];
                                            int bottom = player.pixelY + player.boxes[3];
                                            byte oldPhase = player.phase;
                                            boolean hit = false;
                                            // Hero against actors: damage or pickups
                                            for (int slot = 0; slot < 16; slot++) {
                                                GameActor actor;
                                                if (((actor = (GameActor) actors[slot + 2]).renderFlags & 0x10) != 0 && Sprite.isActive(actor)
                                                        && actor.pixelX + actor.boxes[6] >= left && actor.pixelY + actor.boxes[7] >= top
                                                        && actor.pixelX + actor.boxes[4] <= right && actor.pixelY + actor.boxes[5] <= bottom) {
                                                    // No damage is taken while hero flag 0x40 is set. In
                                                    // mode 10, every contact calls takeHit with -1.
                                                    if ((player.renderFlags & 0x40) == 0 && (actor.touchFlags & 2) != 0) {
                                                        if (MainCanvas.mode != 10) {
                                                            int attack = player.attack;
                                                            int damage;
                                                            // Kinds 10 and 11 deal bits 16-23 of reward; all
                                                            // other kinds go through the table lookup.
                                                            if (actor.kind == 10) {
                                                                actor.resetFrame();
                                                                actor.timer = 0;
                                                                hitParam = 0;
                                                                damage = actor.reward >> 16 & 0xff;
                                                            } else if (actor.kind == 11) {
                                                                hitParam = 0;
                                                                damage = actor.reward >> 16 & 0xff;
                                                            } else {
                                                                damage = computeDamage(actorTypeTable[(actor.itemType << 4) + 6] & 0xff,
                                                                        actorStats[(actor.itemType << 2) + 2], attack, -1, (actor.options & 2) != 0,
                                                                        0, 0, 6);
                                                            }
                                                            player.takeHit(damage, true, hitParam);
                                                        } else {
                                                            player.takeHit(-1, true, -1);
                                                        }
                                                        hit = true;
                                                        break;
                                                    }
                                                    if ((actor.touchFlags & 4) != 0) {
                                                        int itemSlot = 0;
                                                        if (actor.kind == 6) {
                                                            switch (actor.itemKind & 0xff) {
                                                                case 0:
                                                                    {
                                                                        int health;
                                                                        // Heals half of max health, capped at max. For
                                                                        // example, max 120 and health 90 give 150, which is
                                                                        // stored as 120.
                                                                        if ((health = readShort(playerState, 2) + player.maxHealth * 50 / 100) > player.maxHealth) {
                                                                            health = player.maxHealth;
                                                                        }
                                                                        writeShort(playerState, 2, (short) health);
                                                                        stateFlags |= 2;
                                                                        break;
                                                                    }
                                                                case 1:
                                                                    // The counter in byte 24 saturates at 255.
                                                                    if ((playerState[24] & 0xff) < 255) {
                                                                        playerState[24]++;
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    // Only case 2 reaches this line, so the amount
                                                                    // always comes from pickupAmounts[19].
                                                                    addMoney(pickupAmounts[19 + ((actor.itemKind & 0xff) - 2)] & 0xff);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        } else {
                                                            switch (actor.itemType) {
                                                                case 6:
                                                                case 7:
                                                                case 8:
                                                                    // Types 6-8 queue event 308 with no delay, then fall
                                                                    // into the shared counting code.
                                                                    if (actor.itemType >= 6) {
                                                                        eventDelay = 0;
                                                                        pendingEvent = 308;
                                                                    }
                                                                    // falls through
                                                                case 5:
                                                                case 11:
                                                                case 12:
                                                                case 13:
                                                                    {
                                                                        checkState(10, 0);
                                                                        // Byte 4 gains 1 for type 5 and 3 for the other
                                                                        // types.
                                                                        playerState[4] += actor.itemType == 5 ? 1 : 3;
                                                                        if (actor.saveBit != -1) {
                                                                            setBit(playerState, actor.saveBit, 0, 1, 31);
                                                                        }
                                                                        // Types 5-8 raise counters 24, 18, 16 and 17, each
                                                                        // saturating at 255. Types 11-13 leave counterIndex
                                                                        // at 0 and set item slots 1, 0 and 2 instead.
                                                                        int counterIndex = 0;
                                                                        switch (actor.itemType) {
                                                                            case 5:
                                                                                counterIndex = 24;
                                                                                break;
                                                                            case 6:
                                                                                counterIndex = 18;
                                                                                break;
                                                                            case 7:
                                                                                counterIndex = 16;
                                                                                break;
                                                                            case 8:
                                                                                counterIndex = 17;
                                                                                break;
                                                                            case 11:
                                                                                itemSlot = 1;
                                                                                break;
                                                                            case 12:
                                                                                itemSlot = 0;
                                                                                break;
                                                                            case 13:
                                                                                itemSlot = 2;
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        if (counterIndex == 0) {
                                                                            setBit(playerState, itemSlot, 0, 2, itemBitOffset);
                                                                            byte[] state = playerState;
                                                                            state[4] = (byte) state[4];
                                                                        } else if ((playerState[counterIndex] & 0xff) + 1 <= 255) {
                                                                            playerState[counterIndex] = (byte) ((playerState[counterIndex] & 0xff) + 1);
                                                                        }
                                                                        stateFlags |= 2;
                                                                        collectItem(actor);
                                                                        break;
                                                                    }
                                                                default:
                                                                    break;
                                                            }
                                                            // Every pickup that is not kind 6 is recorded,
                                                            // including types the switch ignores.
                                                            recordStat(2, actor.itemType);
                                                            refreshActorStates();
                                                        }
                                                        actor.deactivate();
                                                    }
                                                }
                                            }
                                            // Collision is rechecked when a hit or pickup changed
                                            // the phase.
                                            if (player.phase != oldPhase || hit) {
                                                player.canMoveTo(player.pixelX + player.boxes[0], player.pixelY + player.boxes[1],
                                                        player.pixelX + player.boxes[2], player.pixelY + player.boxes[3]);
                                            }
                                            break;
                                        }
                                }
                            }
                        }
                        Hero player = hero;
                        scrollTo(0, player.pixelX + player.cameraLead >> 8, player.pixelY - 9216 >> 8, false, true);
                        updateActors();
                        // Camera leads in the facing direction
                        if ((player.moveFlags & 8) != 0) {
                            // The lead moves toward plus or minus 48 px by leadAccel per frame.
                            // leadAccel falls by 256 per frame to a floor of 256, so a turn starts
                            // fast: 4096, 3840, 3584, and so on.
                            player.cameraLead -= player.leadAccel;
                            if (player.cameraLead < -12288) {
                                player.cameraLead = -12288;
                            }
                        } else {
                            player.cameraLead += player.leadAccel;
                            if (player.cameraLead > 12288) {
                                player.cameraLead = 12288;
                            }
                        }
                        player.leadAccel -= 256;
                        if (player.leadAccel < 256) {
                            player.leadAccel = 256;
                        }
                        hero.posXFix = (MainCanvas.viewX << 8) + toScreenX(0, hero.pixelX);
                        hero.posYFix = (MainCanvas.viewY << 8) + toScreenY(0, hero.pixelY);
                        drawOrder[drawCount++] = sortKeyAt(0, hero.pixelY >> 8) & 0xffff;
                        for (int slot = 0; slot < 16; slot++) {
                            GameActor actor;
                            if (((actor = (GameActor) actors[slot + 2]).renderFlags & 0x10) != 0) {
                                if ((stateFlags & 0x104) == 0) {
                                    actor.tick();
                                }
                                if ((actor.renderFlags & 0x10) != 0) {
                                    actor.posXFix = (MainCanvas.viewX << 8) + toScreenX(0, actor.pixelX);
                                    actor.posYFix = (MainCanvas.viewY << 8) + toScreenY(0, actor.pixelY);
                                    // Actors of kinds 1-3 copy their position into their owner's
                                    // slot while the owner's bit 0 is clear and their phase is not
                                    // 19.
                                    if ((actor.kind == 3 || actor.kind == 1 || actor.kind == 2) && actor.owner != -1
                                            && (activeFlags[actor.owner] & 1) == 0 && actor.phase != 19) {
                                        actorX[actor.owner] = (short) (actor.pixelX >> 8);
                                        actorY[actor.owner] = (short) (actor.pixelY >> 8);
                                    }
                                    if (actor.layer < 1024) {
                                        drawOrder[drawCount++] = (slot + 2 & 0xff) << 24 | 0x10000 | actor.layer & 0xffff;
                                    }
                                }
                            }
                        }
                        if (MainCanvas.mode == 10) {
                            // -6 is 250 as an unsigned byte, so values of 250 or more are stored
                            // as 250. After more than 160 frames in mode 10, the closing event
                            // fires: 283 in level 222, and 263 elsewhere.
                            if ((playerState[30] & 0xff) >= 250) {
                                playerState[30] = -6;
                            }
                            if (++progressCounter > 160 || playerState[30] >= 250) {
                                progressCounter = 0;
                                stateFlags |= 0x200000;
                                if ((playerState[27] & 0xff) != 222) {
                                    startEvent(263);
                                } else {
                                    startEvent(283);
                                }
                            }
                        }
                        // A pending exit event waits while hero flag 0x800 is set. Its pause uses
                        // a 100000000-frame timer and flag 0x1000000, so closing the dialog can
                        // end it.
                        if ((stateFlags & 0x100) != 0) {
                            if ((hero.renderFlags & 0x800) == 0) {
                                if ((stateFlags & 0x10) == 0) {
                                    stateFlags |= 0x1000000;
                                    setTimedPause(true, 100000000, false);
                                }
                                hero.phase = 0;
                                stateFlags = stateFlags & ~0x100 | 0x80;
                                hero.renderFlags |= 2;
                                beginEvent(entryPoint, -1, exitParam);
                            }
                        } else {
                            eventDelay--;
                            // eventDelay counts down every frame and is reset to 0 once it
                            // expires; bit 0x200 holds pending events back.
                            if ((stateFlags & 0x200) == 0 && eventDelay <= 0) {
                                eventDelay = 0;
                                if (pendingEvent != -1) {
                                    int event = pendingEvent;
                                    boolean show = true;
                                    // One-shot events are shown only the first time
                                    setBitStream(eventFlagStream);
                                    // Each event group owns 4 bytes of the flag stream after a
                                    // 6-byte header, with one bit per event counted from 247. For
                                    // example, group 2 and event 250 give (6 + 8) * 8 + 3 = bit
                                    // 115. A set bit makes the event one-shot: its save bit is
                                    // checked, and set on first showing.
                                    bitPosition = (6 + (eventGroup << 2) << 3) + (event - 247);
                                    if (readBits(1) != 0) {
                                        if (getBit(playerState, event - 247, 0, 1, eventBitOffset)) {
                                            show = false;
                                        } else {
                                            setBit(playerState, event - 247, 0, 1, eventBitOffset);
                                        }
                                    }
                                    // Only events 256-277 have eventTable rows. This block runs
                                    // only while the save bit is still clear, so a one-shot event
                                    // marked just above never converts. A kind-4 row whose counter
                                    // slot has reached the required value marks the event done,
                                    // adds 2 to byte 4, stores the reward in byte 30 and shows
                                    // event 263 instead.
                                    if (!getBit(playerState, event - 247, 0, 1, eventBitOffset) && event >= 256 && event < 278) {
                                        int base = event - 256 << 4;
                                        byte kind = eventTable[base + 0];
                                        byte required = eventTable[base + 4];
                                        byte counterSlot = eventTable[base + 1];
                                        int reward = eventTable[base + 5] & 0xff;
                                        if (kind == 4 && required <= playerState[counterSlot]) {
                                            playerState[30] = (byte) reward;
                                            setBit(playerState, event - 247, 0, 1, eventBitOffset);
                                            playerState[4] += 2;
                                            event = 263;
                                        }
                                    }
                                    if (show) {
                                        startEvent(event);
                                    }
                                    pendingEvent = -1;
                                }
                            }
                        }
                        // Bit 8 requests a level change, which mode 7 performs on the next call.
                        if (((stateFlags |= 0x40) & 8) != 0) {
                            MainCanvas.mode = 7;
                        }
                    }
                }
            }
        }
        if ((stateFlags & 0x80) != 0) {
            // Event dialog state machine
            boolean finished;
            // Dialog states: 30 loads text, 31 loads icons and shows amounts, 33 waits for the
            // text and handles pages, 32 takes an answer, 38 closes. Other values, such as 34,
            // wait without change.
            switch (dialogState) {
                case 30:
                    {
                        loadEventText(eventId);
                        pageState = 0;
                        textLength = measureText(null, 0, 0, 0);
                        textProgress = 0;
                        dialogFlags |= 1;
                        dialogState = 31;
                        finished = false;
                        break;
                    }
                case 32:
                    if (dialogAnswer != 0) {
                        int pageCount = pageState & 0xff;
                        int page = pageState >> 8 & 0xff;
                        // The option letters at text positions 2 and 3 are case-folded, so 'a' or
                        // 'A' gives 0 and 'c' gives 2.
                        int firstOption = (currentText[2] | 0x20) - 97;
                        int secondOption = (currentText[3] | 0x20) - 97;
                        // Answers: 1 closes, 5 moves to state 34, 2 turns the page, and 3 or 4 end
                        // the paging.
                        if (dialogAnswer == 1) {
                            dialogState = 38;
                            finished = false;
                            break;
                        }
                        if (dialogAnswer == 5) {
                            dialogState = 34;
                            finished = false;
                            break;
                        }
                        if (dialogAnswer == 2) {
                            page++;
                            pageState = (page & 0xff) << 8 | pageCount & 0xff;
                        } else {
                            // 1 << 24 clears the page count and page, so state 33 closes after
                            // this last text.
                            pageState = 16777216;
                            // Answer 3 gives result 3 when the first option is non-zero. Answer 4
                            // gives firstOption + 3 when the second option is non-zero. Otherwise
                            // choiceResult keeps its value.
                            if (dialogAnswer == 3 && firstOption != 0) {
                                choiceResult = 3;
                            } else if (dialogAnswer == 4 && secondOption != 0) {
                                choiceResult = firstOption + 3;
                            }
                        }
                        textLength = measureText(null, 0, 0, 0);
                        textProgress = 0;
                        dialogFlags |= 1;
                        dialogState = 33;
                        dialogAnswer = 0;
                    }
                    finished = false;
                    break;
                case 33:
                    if (textProgress >= textLength) {
                        int pageCount;
                        int page;
                        // Page 0 is an intro and moves to page 1 without asking. Later pages ask
                        // in state 32; with no pages, or past the last page, the dialog closes.
                        if ((pageCount = pageState & 0xff) != 0 && (page = pageState >> 8 & 0xff) <= pageCount) {
                            if (page == 0) {
                                page++;
                                pageState = (page & 0xff) << 8 | pageCount & 0xff;
                                textLength = measureText(null, 0, 0, 0);
                                textProgress = 0;
                                dialogFlags |= 1;
                                finished = false;
                                break;
                            }
                            dialogState = 32;
                            finished = false;
                            break;
                        }
                        dialogState = 38;
                    }
                    finished = false;
                    break;
                case 38:
                    closeDialog();
                    dialogTimer = 0;
                    dialogFlags = 0;
                    finished = true;
                    break;
                default:
                    finished = false;
                    break;
            }
            if (!finished) {
                if (dialogState == 31) {
                    if (currentText != null) {
                        // Load the icons referenced as '@' followed by a letter
                        iconImages = new ImageBank[iconImageIds.length];
                        for (int pos = 0; pos < currentText.length; pos++) {
                            int icon;
                            // '@' followed by a letter names icon (letter - 'a'), and the
                            // pre-increment skips the letter. Each icon loads once, and letters
                            // beyond iconImageIds are ignored.
                            if (currentText[pos] == '@' && (icon = (currentText[++pos] | 0x20) - 97) < iconImages.length
                                    && iconImages[icon] == null) {
                                iconImages[icon] = loadImage(iconImageIds[icon] & 0xff, 0);
                            }
                        }
                        // Events 256-277 show multiplier * price on opening; for example,
                        // multiplier 3 and price 10 show 30. Levels 165 and 200 fix the price at 2
                        // and 10. Kind 3 paying into slot 20 adds that amount at once.
                        if (eventId >= 256 && eventId < 278) {
                            int base = eventId - 256 << 4;
                            int kind = eventTable[base + 0] & 0xff;
                            int target = eventTable[base + 2] & 0xff;
                            byte multiplierSlot = eventTable[base + 7];
                            int price = eventTable[base + 5] & 0xff;
                            if ((playerState[27] & 0xff) == 165) {
                                price = 2;
                            }
                            if ((playerState[27] & 0xff) == 200) {
                                price = 10;
                            }
                            int multiplier;
                            if (multiplierSlot == -1) {
                                multiplier = 1;
                            } else {
                                multiplier = playerState[multiplierSlot] & 0xff;
                            }
                            showAmount(0, 0, multiplier * price, null);
                            if (kind == 3 && target == 20) {
                                addMoney(multiplier * price);
                            }
                            playerState[30] = 0;
                        }
                    }
                    dialogState = 33;
                } else if (dialogState == 32) {
                    // This runs after the switch, so the dialogAnswer set here is acted on by
                    // state 32 on the next frame: 2 for another page, 3 or 4 after the last page.
                    int event = eventId;
                    int page = pageState >> 8 & 0xff;
                    int pageCount = pageState & 0xff;
                    boolean firstAnswer = (pageState >> 16 & 0xff) == 0;
                    // Stays true unless the last page succeeds; on close, a failed event is not
                    // recorded.
                    eventFailed = true;
                    int base = event - 256 << 4;
                    byte kind = eventTable[base + 0];
                    byte costSlot;
                    int costValue;
                    // Slot 20 is read as an int with readInt and changed only through addMoney;
                    // other slots are signed bytes.
                    if ((costSlot = eventTable[base + 1]) == 20) {
                        costValue = readInt(playerState, costSlot);
                    } else {
                        costValue = playerState[costSlot];
                    }
                    byte targetSlot;
                    int targetValue;
                    if ((targetSlot = eventTable[base + 2]) == 20) {
                        targetValue = readInt(playerState, targetSlot);
                    } else {
                        targetValue = playerState[targetSlot];
                    }
                    byte sourceSlot = eventTable[base + 3];
                    int limit = eventTable[base + 4] & 0xff;
                    int cost = eventTable[base + 5] & 0xff;
                    int requiredScore = eventTable[base + 6] & 0xff;
                    byte multiplierSlot;
                    byte multiplier;
                    if ((multiplierSlot = eventTable[7 + (eventId - 256 << 4)]) == -1) {
                        multiplier = 1;
                    } else {
                        multiplier = playerState[multiplierSlot];
                    }
                    // Each page has two answer scores starting at row bytes 8 and 9, 2 bytes per
                    // page. For example, page 2 with the second answer reads base + 11. The chosen
                    // score is added to progressCounter.
                    int answerPos = (page - 1 << 1) + base;
                    if (firstAnswer) {
                        progressCounter += eventTable[answerPos + 8];
                    } else {
                        progressCounter += eventTable[answerPos + 9];
                    }
                    if (page >= pageCount) {
                        boolean success;
                        // Success needs three things: the cost times the multiplier is affordable,
                        // the target is below the limit, and the summed score equals the required
                        // score exactly.
                        if (costValue >= cost * multiplier && targetValue < limit && progressCounter == requiredScore) {
                            success = true;
                            // Kinds 0 and 1 pay and grant. A target of slot 20 gains sourceSlot as
                            // money; a source of -1 increments the target; otherwise the target
                            // copies the source byte.
                            if (kind == 1 || kind == 0) {
                                if (costSlot == 20) {
                                    addMoney(-cost * multiplier);
                                } else {
                                    playerState[costSlot] -= cost * multiplier;
                                }
                                if (targetSlot == 20) {
                                    addMoney(sourceSlot);
                                } else if (sourceSlot == -1) {
                                    playerState[targetSlot]++;
                                } else {
                                    playerState[targetSlot] = playerState[sourceSlot];
                                }
                            }
                            eventFailed = false;
                            // Bits 1-5 of byte 0 are set for each non-zero counter in bytes 16-20
                            // and are never cleared here.
                            for (int slot = 0; slot < 5; slot++) {
                                if (playerState[slot + 16] != 0) {
                                    playerState[0] |= 1 << slot + 1;
                                }
                            }
                        } else {
                            success = false;
                        }
                        // For kind 0 the final score also sets the outcome, whether or not the
                        // check succeeded. Scores 0 and 1 raise bit 0x40000, which on close saves
                        // and leaves to screen 1 through mode 8; scores 1 and 3 apply the reward.
                        if (kind == 0) {
                            switch (progressCounter) {
                                case 0:
                                    stateFlags |= 0x40000;
                                    break;
                                case 1:
                                    stateFlags |= 0x40000;
                                    applyReward();
                                    break;
                                case 3:
                                    applyReward();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (success) {
                            dialogAnswer = 3;
                        } else {
                            dialogAnswer = 4;
                        }
                        hero.refreshStats();
                    } else {
                        dialogAnswer = 2;
                    }
                }
            } else {
                // Closing ends the long pause only if this dialog set it, and clears hero flag 2.
                // Then it picks the next mode: event 307 restarts from checkpoint (mode 5), and
                // bit 0x40000 saves and leaves (mode 8).
                boolean record = true;
                hero.loadSprites(false);
                if ((stateFlags & 0x1000000) != 0) {
                    stateFlags &= 0xfeffffff;
                    setTimedPause(false, 0, false);
                }
                hero.renderFlags &= ~2;
                resetInput();
                if (eventId == 307) {
                    MainCanvas.mode = 5;
                } else if ((stateFlags & 0x40000) != 0) {
                    MainCanvas.mode = 8;
                    stateFlags &= ~0x40000;
                }
                // Clearing 0x80 ends dialog handling from the next frame.
                stateFlags = stateFlags & ~0x80 | 0x400;
                restoreHud();
                if (eventFailed) {
                    record = false;
                }
                if (record) {
                    recordStat(0, eventId);
                    refreshActorStates();
                }
                stateFlags &= ~0x800000;
                releaseCache(2);
                System.gc();
            }
        }
        return false;
    }
}
