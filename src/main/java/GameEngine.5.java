import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Engine state and routines: HUD drawing, actor activation around the camera, floating labels,
// sprite loading from the level's entity list, and save-record handling.
final class GameEngine implements Shared, GameStrings {
    static int extraFlagsOffset;
    private static int actorFlagsOffset;
    private static int saveSlotsSize;
    private static byte[] saveLayout;
    static int pairFlagsOffset;
    private static int extraFlagBits;
    private static int pairCount;
    private static int actorFlagBits;
    private static int itemFlagBits;
    private static int levelCount;
    private static int levelFlagsOffset;
    static byte[] stateBytes;
    private static int stateSize;
    private static byte[] saveBuffer;
    static int saveHeaderByte;
    static byte[] extraBytes;
    static byte[] spriteData;
    static int[] actorAttribs;
    static short[] entryTable;
    static byte[] itemData;
    static int[] flagsTable;
    static byte[] auxBytes;
    static int auxValue;
    private static int lineHeight;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    private static int screenWidth;
    static int bitWidth;
    static int cameraIndex;
    public static int cameraLeft;
    public static int[] dimensions;
    public static int sharedValue;
    public static short[] entityData;
    private static int bitPos;
    private static int bitCursor;
    static ImageBank[] typeImages;
    private static int pageIndex;
    static int stateFlags;
    private static int[] timerData;
    private static int[] timerPos;
    private static int timerSlot;
    private static ImageBank cursorSprite;
    private static short[] bonusTable;
    private static ImageBank bossSprite;
    static int[] hudState;
    private static int activeCount;
    private static int plainTimerCount;
    private static int typedTimerCount;
    private static int ID;
    static Object[] imageCache;
    static Object[] cacheB;
    static ImageBank[] dataTable;
    static ImageBank[] imageCacheAlt;
    static int[] counterA;
    static int[] counterB;
    static Sprite[] actors;
    static byte[] keyBytes;
    private static int[] actorLinks;
    private static int[] actorDelays;
    static int[] activeFlags;
    private static short[] actorX;
    private static short[] actorY;
    private static byte[] byteBuf;

    /**
     * Draws the HUD layers selected by bits in hudState[3]. Nothing is drawn unless bit 1 is set.
     */
    public static void drawHud(Graphics graphics) {
        Graphics g2 = graphics;
        if (hudState == null || (hudState[3] & 1) == 0) {
            return;
        }
        GameCanvas.stateFlags |= 64;
        if ((hudState[3] & 32) != 0) {
            graphics.setColor(hudState[8]);
            graphics.fillRect(0, 0, cameraIndex, bitWidth);
            // Without bit 512, the background fill happens only once.
            if ((hudState[3] & 512) == 0) {
                hudState[3] &= -33;
            }
        }
        int y2;
        if ((hudState[3] & 262144) != 0) {
            if (hudState[15] > 0) {
                drawHorizontalBar(g2, (screenWidth - 6) - 1, 41, 6, -1, 16711680);
            }
            if (hudState[15] < hudState[14]) {
                drawHorizontalBar(g2, (screenWidth - 6) - 1, (screenHeight - 40) + 1, 6, 1, 16711680);
            }
        }
        if ((hudState[3] & 4096) != 0) {
            if ((hudState[3] & 536870912) == 0) {
                paintBottomBar(g2, screenWidth, screenHeight, false);
            }
            if (hudState[5] != -1) {
                drawFormattedText(g2, hudState[5], screenWidth >> 1, ((36 - lineHeight) >> 1) + 1, 11, 0, 0);
            }
            if (hudState[22] > 0 && (hudState[22] - 1 & 2) != 0) {
                if ((hudState[3] & 536870912) == 0) {
                    paintBottomBar(g2, screenWidth, screenHeight, true);
                }
                // hudState[29] packs the line count in its high half and the first string index in
                // its low half.
                int dx = hudState[29] >> 16;
                int dy = (screenHeight - 24) + 1;
                // The ticker x is 8.8 fixed point, so 1024 moves it 4 pixels per frame. Once it is
                // past the line's width, the next line, taken modulo the count, restarts at the
                // right edge.
                hudState[26] = hudState[26] - 1024;
                if (hudState[26] < hudState[27]) {
                    hudState[28] = hudState[28] + 1;
                    if (hudState[28] >= dx) {
                        hudState[28] = 0;
                    }
                    hudState[26] = screenWidth << 8;
                    hudState[27] = (-measureLine((hudState[29] & 65535) + hudState[28])) << 8;
                }
                drawFormattedText(g2, hudState[28] + (hudState[29] & 65535), hudState[26] >> 8, dy - 1, 0, 0, 0);
            }
        }
        if ((hudState[3] & 1024) != 0) {
            paint(graphics);
        }
        if ((hudState[3] & 8) != 0) {
            if ((hudState[3] & 128) != 0) {
                if (hudState[10] < hudState[19]) {
                    hudState[10] = hudState[10] + 4;
                }
                cursorSprite.images[0].getWidth();
            } else {
                int x2 = (screenWidth - cursorSprite.images[0].getWidth()) >> 1;
                int y3 = (screenHeight - cursorSprite.images[0].getHeight()) >> 1;
                graphics.drawImage(cursorSprite.images[0], x2 + offsetX, y3 + offsetY, 20);
            }
        }
        if ((hudState[3] & 8192) != 0) {
            int off = 0;
            int off2 = 0;
            switch (bitWidth) {
                case 320:
                    off = 17;
                    off2 = 8;
                    break;
            }
            int orgY2 = 0;
            int y4 = hudState[17] + 6 + off;
            int i = 0;
            while (i < bonusTable.length) {
                if (i == hudState[18]) {
                    graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, offsetX - 6 + hudState[16] - 24, offsetY + y4 - 11 + (lineHeight >> 1), 20);
                }
                drawFormattedText(g2, bonusTable[i] & 255, hudState[16], y4, 0, 0, 0);
                y4 += (lineHeight + 13) - off2;
                i++;
            }
        } else if ((hudState[3] & 16384) != 0) {
            y2 = hudState[17] - 4;
            int y5 = drawFormattedText(g2, hudState[13], screenWidth >> 1, y2, (lineHeight << 8) | 11, screenWidth, 0);
            y5 += (lineHeight >> 1) - 3;
            int x3 = ((screenWidth - measureLine(2)) / 2) - 30;
            graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, offsetX + x3 - 15,
                    offsetY + y5 + (((lineHeight + 1) - 24) >> 1) + (hudState[18] == 0 ? 0 : 1) * (lineHeight + 5), 20);
            x3 += 30;
            drawFormattedText(g2, 1, x3, y5, 0, 0, 0);
            drawFormattedText(g2, 2, x3, (lineHeight + 1 + 5) + y5, 0, 0, 0);
        } else if ((hudState[3] & 131072) != 0) {
            y2 = drawFormattedText(g2, hudState[13], screenWidth >> 1, hudState[17], (lineHeight << 8) | 11, hudState[11], hudState[15]);
            hudState[23] = y2;
        }
        if ((hudState[3] & 2048) != 0) {
            paint(graphics);
        }
        if ((hudState[3] & 67108864) != 0) {
            y2 = screenHeight - 30;
            if (bossSprite != null) {
                graphics.setColor(hudState[8]);
                int leftX = offsetX + (screenWidth >> 1) - ((screenWidth - 48) >> 1) - 24;
                graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 2, leftX, offsetY + y2, 20);
                int rightX = offsetX + (screenWidth >> 1) + ((screenWidth - 48) >> 1);
                graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, rightX, offsetY + y2, 20);
            }
        }
        // Bit 64 lasts one frame unless bit 256 holds it.
        if ((hudState[3] & 256) == 0) {
            hudState[3] &= -65;
        }
        if ((hudState[3] & 2097152) != 0) {
            hudState[3] |= 2;
        }
    }

    /**
     * Spawns and despawns entity-list actors against the camera rectangle in dimensions[10..13].
     * activeFlags bits: 1 means released, 2 means spawned, 4 means inside a zone that overlaps the
     * camera this pass, and 16 means blocked by refreshActorStates.
     */
    static void updateActors() {
        int camX = dimensions[10];
        int camY = dimensions[11];
        int camB = camX + dimensions[12];
        int camB2 = camY + dimensions[13];
        for (int i = 0; i < activeFlags.length; i++) {
            // Bit 4 is rebuilt from scratch each call, so an actor that leaves every visible zone
            // loses it.
            activeFlags[i] &= ~4;
        }
        int pos = 0;
        activeCount = 0;
        for (int i3 = 0; i3 < cameraLeft; i3++) {
            // Entries without type bits are zones: left, top, right, bottom.
            if ((entityData[pos] & 57344) == 0) {
                pos++;
                short left = entityData[pos++];
                short top = entityData[pos++];
                short right = entityData[pos++];
                short bottom = entityData[pos++];
                // The overlap test is inclusive on all four edges.
                if (camB >= left && camB2 >= top && camX <= right && camY <= bottom) {
                    for (int a = 0; a < activeFlags.length; a++) {
                        if ((activeFlags[a] & 5) == 0 && actorX[a] >= left && actorX[a] <= right
                                && actorY[a] >= top && actorY[a] <= bottom) {
                            activeFlags[a] |= 4;
                        }
                    }
                }
            } else {
                pos += 5;
            }
        }
        for (int a2 = 0; a2 < activeFlags.length; a2++) {
            if ((activeFlags[a2] & 1) == 0 && (activeFlags[a2] & 2) != 0 && (activeFlags[a2] & 4) == 0) {
                GameActor actor = (GameActor) actors[255 & actorLinks[a2]];
                // Actors with flag 0x100000 stay alive even outside the zones.
                if ((actor.flags2 & 0x100000) == 0) {
                    if ((actor.flags2 & 0x10000) != 0 && actor.phase == 12) {
                        actor.health += actor.stepCount * actor.velX;
                        actor.timer += actor.stepCount * actor.velY;
                    }
                    // The owner's upper 16 bits keep health2 so that the next spawn can restore it
                    // at line 251.
                    actorLinks[actor.owner] = actorLinks[actor.owner] & 65535;
                    actorLinks[actor.owner] |= actor.health2 << 16;
                    // Positions are kept in 8.8 fixed point, so >> 8 stores whole units.
                    actorX[a2] = (short) (actor.health >> 8);
                    actorY[a2] = (short) (actor.timer >> 8);
                    actor.resetFrame();
                    handleHit(-1, null);
                    activeFlags[a2] = activeFlags[a2] & -3;
                }
            }
        }
        for (int i5 = 0; i5 < activeFlags.length; i5++) {
            if ((activeFlags[i5] & 1) == 0 && (activeFlags[i5] & 2) == 0 && (activeFlags[i5] & 4) != 0) {
                int spawnState = activeFlags[i5] >>> 24;
                int type = activeFlags[i5] >> 16 & 255;
                int id = activeFlags[i5] >> 8 & 255;
                if ((activeFlags[i5] & 16) == 0) {
                    int slot = allocSprite(actorX[i5] << 8, actorY[i5] << 8, 1, type, id, spawnState, 0);
                    if (slot == -1) {
                        // When no sprite is free, spawning stops for this call. Bit 2 stays clear,
                        // so the remaining actors are retried on the next call.
                        return;
                    }
                    GameActor actor2 = (GameActor) actors[slot];
                    actor2.owner = (byte) i5;
                    actor2.targetId = actorDelays[i5];
                    actor2.health2 = actorLinks[i5] >> 16;
                    // The low byte of actorLinks holds the sprite slot. Bits 8..15 keep the spawn
                    // argument.
                    actorLinks[i5] = actorLinks[i5] & -256;
                    actorLinks[i5] |= 255 & slot;
                    activeFlags[i5] = activeFlags[i5] | 2;
                }
            }
        }
    }

    /**
     * timerData layout: bits 0..7 hold 10 for plain entries or noEffect for typed ones, bits 8..13
     * hold count, bits 14..15 hold fontOrUser & 3, and bits 16..31 hold |frame|. timerPos packs x
     * in the high half and y in the low half.
     */
    static void addTimer(int frame, int x, int y, int count, int spread, int noEffect, int fontOrUser) {
        int tries = 0;
        // Plain entries are capped at 3 and typed entries at 7. Past the cap, a plain entry
        // overwrites an existing plain slot, while a typed entry is dropped.
        if (fontOrUser == 0 && plainTimerCount >= 3) {
            // Enough plain entries already: move to one of them and reuse it.
            for (; tries < timerPos.length && (timerData[timerSlot] >> 14 & 3) != 0; tries++) {
                if (++timerSlot >= timerPos.length) {
                    timerSlot = 0;
                }
            }
        } else {
            if (fontOrUser != 0 && typedTimerCount >= 7) {
                return;
            }
            // A slot is free when its position is -1. After one full lap without a free slot, the
            // current slot is overwritten.
            for (; tries < timerPos.length && timerPos[timerSlot] != -1; tries++) {
                if (++timerSlot >= timerPos.length) {
                    timerSlot = 0;
                }
            }
        }
        if (fontOrUser == 0) {
            timerData[timerSlot] = 10;
            // This centres the offset on x. For example, spread 10 gives roughly -5..+5.
            int jitter = randomInRange(0, spread) - (spread >> 1);
            // For plain entries, y is raised by noEffect.
            timerPos[timerSlot] = ((x + jitter) << 16) | ((y - noEffect) & 65535);
            plainTimerCount++;
        } else {
            timerData[timerSlot] = noEffect & 255;
            timerPos[timerSlot] = (x << 16) | (y & 65535);
            typedTimerCount++;
        }
        timerData[timerSlot] |= (((fontOrUser & 3) << 6) | (count & 63)) << 8;
        timerData[timerSlot] |= (Math.abs(frame) & 65535) << 16;
    }

    static void refreshActorStates() {
        int stateFlag;
        for (int i = 0; i < activeFlags.length; i++) {
            // Released actors keep their block state unchanged.
            if ((activeFlags[i] & 1) == 0) {
                int type = 255 & (activeFlags[i] >> 16);
                int entityID = 255 & (activeFlags[i] >> 8);
                int entityState = -1;
                // Kind 1 uses table 1, kind 2 uses table 4 and kind 3 uses table 2. Other kinds
                // are left unchanged.
                if (type == 1) {
                    entityState = 1;
                }
                if (type == 2) {
                    entityState = 4;
                }
                if (type == 3) {
                    entityState = 2;
                }
                if (entityState != -1) {
                    // -2 always blocks and -1 always unblocks. Any other value unblocks, but for
                    // kind 2 only when it equals the current level byte.
                    switch (stateFlag = lookupTable(entityState, entityID)) {
                        case -2:
                            int[] iArr = activeFlags;
                            iArr[i] = iArr[i] | 16;
                            break;
                        case -1:
                            int[] iArr2 = activeFlags;
                            iArr2[i] = iArr2[i] & -17;
                            break;
                        default:
                            if (type != 2 || (255 & stateBytes[27]) == stateFlag) {
                                int[] iArr3 = activeFlags;
                                iArr3[i] = iArr3[i] & -17;
                                break;
                            } else {
                                int[] iArr4 = activeFlags;
                                iArr4[i] = iArr4[i] | 16;
                                break;
                            }
                    }
                }
            }
        }
    }

    static void releaseActor(GameActor actor) {
        // An owner of -1 means the actor did not come from the entity list. Otherwise bit 1 keeps
        // updateActors from ever spawning it again.
        if (actor.owner != -1) {
            int[] iArr = activeFlags;
            int b2 = actor.owner;
            iArr[b2] = iArr[b2] | 1;
        }
    }

    static void configureActor(int relPal, int spritePal, int dataPal, ImageBank image, int type) {
        actors[relPal].gravity = type;
        actors[relPal].imageSet = dataTable[spritePal];
        actors[relPal].regions = (byte[]) cacheB[spritePal];
        actors[relPal].data = (byte[]) imageCache[dataPal];
        if (image != null) {
            actors[relPal].imageSet = image;
        }
        // The image argument, when given, overrides the bank chosen by spritePal.
        actors[relPal].reset(-65536);
    }

    private static void freeTables() {
        if (dataTable != null) {
            for (int i = 0; i < dataTable.length; i++) {
                // Image banks are cleared before their references are dropped.
                clearImages(dataTable[i]);
                dataTable[i] = null;
            }
        }
        if (cacheB != null) {
            for (int i2 = 0; i2 < cacheB.length; i2++) {
                cacheB[i2] = null;
            }
        }
        if (counterA != null) {
            for (int i3 = 0; i3 < counterA.length; i3++) {
                counterA[i3] = 0;
            }
        }
        if (counterB != null) {
            for (int i4 = 0; i4 < counterB.length; i4++) {
                counterB[i4] = 0;
            }
        }
        if (imageCacheAlt != null) {
            for (int i5 = 0; i5 < imageCacheAlt.length; i5++) {
                clearImages(imageCacheAlt[i5]);
                imageCacheAlt[i5] = null;
            }
        }
        if (imageCache != null) {
            for (int i6 = 0; i6 < imageCache.length; i6++) {
                imageCache[i6] = null;
            }
        }
    }

    /**
     * Actor kinds 1 and 2 use 16-byte spriteData entries. Other kinds use 5-byte itemData entries,
     * and their images are stored 63 places further into typeImages. Returns true only when a new
     * type was loaded.
     */
    private static boolean loadSprite(int kind, int index, int posX, int posY, boolean doNotReallocate, int spawnArg, boolean loadFrame) {
        boolean reloadPalette = false;
        int typeId;
        int typeOffset;
        if (kind != 1 && kind != 2) {
            typeId = itemData[index * 5] & 255;
            typeOffset = 63;
        } else {
            typeId = spriteData[index << 4] & 255;
            typeOffset = 0;
        }
        int lookUp = byteBuf[typeId];
        // An actor may name a linked sprite type that is loaded right after it.
        if (kind == 1 && (pageIndex = spriteData[(index << 4) + 13]) != -1) {
            pageIndex &= 255;
        }
        // byteBuf maps a type to its load slot, so each type is loaded once per pass, and at most
        // 8 types are loaded.
        if (lookUp == -1 && ID < 8) {
            keyBytes[ID] = (byte) typeId;
            Object[] objArr;
            int slot;
            byte[] block;
            // Graphics go to dataTable and cacheB at 8 + slot. Data goes to imageCache at 6 +
            // slot.
            if (loadFrame) {
                dataTable[8 + ID] = loadImage(entryTable[typeId << 2], 0);
                objArr = cacheB;
                slot = 8 + ID;
                block = readTrimmedBlock(entryTable[(typeId << 2) + 1]);
            } else {
                short s = entryTable[(typeId << 2) + 2];
                objArr = imageCache;
                slot = 6 + ID;
                block = s == -1 ? null : readCompressed(s);
            }
            objArr[slot] = block;
            byteBuf[typeId] = (byte) ID;
            lookUp = ID++;
            reloadPalette = true;
        }
        if (loadFrame) {
            if (typeImages[index + typeOffset] == null) {
                int palette;
                if (kind != 1 && kind != 2) {
                    palette = flagsTable[index << 1];
                } else {
                    palette = actorAttribs[index << 2];
                }
                // A palette of -1 shares the base image set. Otherwise a recoloured copy is built.
                if (palette == -1) {
                    typeImages[index + typeOffset] = dataTable[lookUp + 8];
                } else {
                    typeImages[index + typeOffset] = buildImageSet(dataTable[lookUp + 8], readPalette(palette), -1);
                }
            }
        } else if (doNotReallocate) {
            int linkValue = 0;
            if (kind == 1) {
                linkValue = 2 * (spriteData[(index << 4) + 6] & 255);
                handleHit(1, null);
            }
            actorX[activeCount] = (short) posX;
            actorY[activeCount] = (short) posY;
            // The fields read back in updateActors: load slot in bits 24..31, kind in bits 16..23,
            // index in bits 8..15.
            activeFlags[activeCount] = ((lookUp & 255) << 24) | ((kind & 255) << 16) | ((index & 255) << 8);
            actorLinks[activeCount] = (linkValue << 16) | ((spawnArg & 255) << 8);
            actorDelays[activeCount] = spawnArg;
            activeCount++;
        }
        return reloadPalette;
    }

    private static void spawnFromEntities(boolean resetCache, boolean forceGFX, boolean fullRefresh) {
        int flagIndex = -1;
        bitPos = 0;
        ID = 0;
        pageIndex = -1;
        activeCount = 0;
        // Resets the type-to-slot map so every pass loads its types afresh.
        for (int i2 = 0; i2 < byteBuf.length; i2++) {
            byteBuf[i2] = -1;
        }
        int MAX = cameraLeft * 5;
        // Each entity record is 5 shorts: header, left, top, right, bottom.
        while (bitPos < MAX) {
            int entryType = entityData[bitPos] & 57344;
            // Only 0x8000 entries and 0xC000 entries without bit 0x1000 are spawned.
            if (entryType != 32768 && (entryType != 49152 || (entityData[bitPos] & 4096) != 0)) {
                bitPos += 5;
                continue;
            }
            boolean skip = false;
            int kind;
            int typ;
            if (entryType == 32768) {
                kind = 1;
                short entry = entityData[bitPos];
                // Actor headers hold the type in bits 5..10 and the cell in bits 0..4. Type 29 is
                // never spawned.
                typ = (entry & 2016) >> 5;
                if (typ != 29) {
                    if ((actorAttribs[(typ << 2) + 3] & 1) != 0) {
                        kind = 2;
                    } else {
                        kind = 1;
                        if (lookupTable(1, typ) >= 0) {
                            typ = lookupTable(1, typ);
                        }
                    }
                    int cell = entry & 31;
                    // Level numbers in stateBytes[27] start at 151.
                    int level = (stateBytes[27] & 255) - 151;
                    setBitStream(saveLayout);
                    // This skips the 6-byte header and the item table of levelCount 16-bit
                    // entries, then reads this level's 16-bit actor base. The sum is converted
                    // from bytes to bits.
                    bitCursor = 6 + (levelCount << 1) + (level << 1) << 3;
                    flagIndex = cell + readBits(16);
                    if ((actorAttribs[(typ << 2) + 3] & 2) != 0) {
                        stateFlags |= 2048;
                    }
                    // An actor whose save bit is already set is skipped. For types with attribute
                    // bit 2, flag 4096 is also raised.
                    if (getBit(stateBytes, flagIndex, 0, 1, actorFlagsOffset)) {
                        if ((stateFlags & 2048) != 0) {
                            stateFlags |= 4096;
                        }
                        skip = true;
                    }
                } else {
                    skip = true;
                }
            } else {
                kind = 3;
                short entry = entityData[bitPos];
                // Item headers hold the type in bits 6..10 and the cell in bits 0..5.
                typ = (entry & 1984) >> 6;
                if ((flagsTable[(typ << 1) + 1] & 16384) != 0) {
                    skip = true;
                }
                int cell = entry & 63;
                int level = (stateBytes[27] & 255) - 151;
                setBitStream(saveLayout);
                // Item bases are 16-bit entries right after the 6-byte header. For example, level
                // 2 reads byte 10, which is bit 80.
                bitCursor = 6 + (level << 1) << 3;
                flagIndex = cell + readBits(16);
                // The item flags start at byte 31, which matches the first section laid out in
                // initSave.
                if (getBit(stateBytes, flagIndex, 0, 1, 31)) {
                    skip = true;
                }
            }
            if (skip) {
                bitPos += 5;
                continue;
            }
            bitPos++;
            short left = entityData[bitPos++];
            bitPos++;
            int sum = left + entityData[bitPos++];
            int bottom = entityData[bitPos++];
            // The spawn point is the horizontal centre, one unit above the bottom edge.
            int centerX = sum >> 1;
            bottom--;
            loadSprite(kind, typ, centerX, bottom, true, flagIndex, fullRefresh);
            if (pageIndex != -1) {
                // The linked type only has its resources loaded and is not registered as an actor.
                loadSprite(1, pageIndex, 0, 0, false, flagIndex, fullRefresh);
                pageIndex = -1;
            }
        }
    }

    private static int checksum(int key, int length) {
        int checksum = 0;
        // This sums the bytes as signed Java bytes, over the state slots only and not the header.
        for (int i = 8; i < length + 8; i++) {
            checksum += saveBuffer[i];
        }
        return checksum;
    }

    static void initSave() {
        saveHeaderByte = 1;
        ByteReader reader = openEntry(43);
        if (reader != null) {
            saveLayout = readEntry(reader, entrySize(reader.entryIndex));
            reader.data = null;
            setBitStream(saveLayout);
            // The layout starts with a 6-byte header: level count, extra bit count, item bit count
            // and actor bit count. If entry 43 cannot be opened, these counts keep their previous
            // values.
            levelCount = readBits(8);
            extraFlagBits = readBits(8);
            itemFlagBits = readBits(16);
            actorFlagBits = readBits(16);
            pairCount = 3;
        }
        // Byte offsets of the bit sections that follow the first 31 bytes of the state.
        extraFlagsOffset = stateSize = 31 + (1 * itemFlagBits + 7 >> 3);
        actorFlagsOffset = stateSize += 1 * extraFlagBits + 7 >> 3;
        pairFlagsOffset = stateSize += 1 * actorFlagBits + 7 >> 3;
        // Each pair uses 2 bits, so 3 pairs take 6 bits, which rounds up to 1 byte.
        levelFlagsOffset = stateSize += 2 * pairCount + 7 >> 3;
        stateSize += 1 * levelCount + 7 >> 3;
        // Three state slots after an 8-byte header.
        saveBuffer = new byte[(saveSlotsSize = 3 * stateSize) + 8];
        stateBytes = new byte[stateSize];
        prepareSaveData();
    }

    private static boolean verifySave() {
        setBitStream(saveBuffer);
        bitCursor = 0;
        byte s0 = (byte) readBits(8);
        byte s1 = (byte) readBits(8);
        byte s2 = (byte) readBits(8);
        saveHeaderByte = (byte) readBits(8);
        int h1 = readBits(16);
        int h2 = readBits(16);
        // h2 is 0..65535, so this rebuilds the 32-bit value that was stored as two halves.
        int h = (h1 << 16) + h2;
        if (s0 != 6 || s1 != 2 || s2 != -124) {
            return false;
        }
        return checksum(8, saveSlotsSize) == h;
    }

    private static int readStateByte(int index, int key1, int key2) {
        setBitStream(saveBuffer);
        // The cursor is in bits: header, then the slot, then key1 bytes into the slot.
        bitCursor = (8 + (index * stateSize) + key1) << 3;
        return readBits(8);
    }

    static void loadRecordStore() {
        byte[] word1 = saveBuffer;
        byte[] word2 = saveBuffer;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("savGF", true);
            boolean firstRun = recordStore.getNumRecords() == 0;
            if (firstRun) {
                // On first run, the current buffer is stored as record 1, so the read below always
                // has a record.
                recordStore.addRecord(word1, 0, word1.length);
            }
            byte[] temp = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            // If the record is shorter than the buffer, arraycopy throws before copying anything.
            // The exception is swallowed and saveBuffer stays unchanged.
            System.arraycopy(temp, 0, word2, 0, word2.length);
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void transferSave(int record, int direction) {
        setBitStream(saveBuffer);
        bitCursor = (8 + (record * stateSize)) << 3;
        // Direction 0 reads the slot into stateBytes and direction 1 copies stateBytes back into
        // the slot. Any other value does nothing.
        if (direction == 0) {
            for (int i = 0; i < stateSize; i++) {
                stateBytes[i] = (byte) readBits(8);
            }
            return;
        }
        if (direction == 1) {
            for (int i2 = 0; i2 < stateSize; i2++) {
                writeBits(stateBytes[i2] & 255, 8);
            }
        }
    }
}
