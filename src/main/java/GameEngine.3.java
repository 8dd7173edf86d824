import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine implements Shared, GameStrings {
    static int frameCounter;
    private static int armorLevel;
    static int bufferSize;
    static byte[] stateBytes;
    static int currentWave;
    static byte[] ammoTable;
    static int[] frameOffsets;
    private static short[] upgradeTable;
    static short[] entryTable;
    static byte[] mapData;
    private static int enemiesLeft;
    private static int bulletCount;
    private static int comboCount;
    private static int panelWidth;
    private static int blinkTimer;
    static int dirtyFlags;
    private static int cellSize;
    private static char[] digitChars;
    private static Sprite activeMenu;
    private static int drawX;
    private static int drawY;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    private static int screenWidth;
    static int bitWidth;
    static int cameraIndex;
    public static byte[] tileFlags;
    public static TileLayer[] effects;
    public static int focusIndex;
    private static Image backgroundImage2;
    private static int energyLevel;
    static int dirtyFlag;
    static int progressMax;
    private static ImageBank hudSprite;
    private static int effectCount;
    private static ImageBank[] buttonImages;
    private static int healthBarWidth;
    private static int energyBarWidth;
    static int stateFlags;
    private static int[] particleInfo;
    private static int[] floatingTextPos;
    private static ImageBank cursorSprite;
    private static Sprite activePanel;
    private static short[] bonusTable;
    private static ImageBank bossSprite;
    static int[] hudState;
    private static int cooldown;
    private static int activeEnemies;
    static int maxValue;
    static Hero canvas;
    static Object[] imageCache;
    static Object[] cacheB;
    static ImageBank[] dataTable;
    static Sprite[] actors;
    private static char[] textBuffer;
    private static int[] drawOrder;

    static void paintScene(Graphics graphics) {
        // The black full-screen clear runs once per request because its flag is cleared here.
        if ((stateFlags & 0x400) != 0) {
            stateFlags &= ~0x400;
            graphics.setColor(0);
            graphics.fillRect(0, 0, cameraIndex, bitWidth);
            stateFlags |= 0x800000;
        }
        // A failed load leaves the image null, so loading is retried every frame.
        if (backgroundImage2 == null) {
            try {
                backgroundImage2 = Image.createImage("/bg1.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (backgroundImage2 != null) {
            graphics.drawImage(backgroundImage2, 0, 0, 20);
        }
        if ((GameCanvas.mode == 1 || GameCanvas.mode == 9 || GameCanvas.mode == 10) && (stateFlags & 0x40) != 0) {
            int i = offsetX + GameCanvas.lastAction;
            int j = offsetY + GameCanvas.eventCode;
            TileLayer tileLayer = effects[0];
            // The layer is drawn only when its rectangle overlaps 0..info[8] by 0..info[9]. A
            // negative position shifts the draw origin by its magnitude: info[4] = -10 moves i
            // right by 10.
            if ((tileLayer.info[4] + tileLayer.info[6] > 0) && (tileLayer.info[4] < tileLayer.info[8]) && (tileLayer.info[5] + tileLayer.info[7] > 0) && (tileLayer.info[5] < tileLayer.info[9])) {
                if (tileLayer.info[4] < 0) {
                    i -= tileLayer.info[4];
                }
                if (tileLayer.info[5] < 0) {
                    j -= tileLayer.info[5];
                }
                // These are four wrap-around pieces of a scrolled image. Each piece is drawn only
                // when both of its sizes are positive.
                if ((tileLayer.cellWidth > 0) && (tileLayer.originX > 0)) {
                    graphics.drawRegion(hudSprite.images[0], tileLayer.scrollX, tileLayer.scrollY, tileLayer.cellWidth, tileLayer.originX, 0, i, j, 20);
                }
                if ((tileLayer.cellWidth > 0) && (tileLayer.originY > 0)) {
                    graphics.drawRegion(hudSprite.images[0], tileLayer.scrollX, 0, tileLayer.cellWidth, tileLayer.originY, 0, i, j + tileLayer.originX, 20);
                }
                if ((tileLayer.cellHeight > 0) && (tileLayer.originY > 0)) {
                    graphics.drawRegion(hudSprite.images[0], 0, 0, tileLayer.cellHeight, tileLayer.originY, 0, i + tileLayer.cellWidth, j + tileLayer.originX, 20);
                }
                if ((tileLayer.cellHeight > 0) && (tileLayer.originX > 0)) {
                    graphics.drawRegion(hudSprite.images[0], 0, tileLayer.scrollY, tileLayer.cellHeight, tileLayer.originX, 0, i + tileLayer.cellWidth, j, 20);
                }
            }
            if (effectCount != 0) {
                // sort draw entries by their low 16 bits (depth)
                for (int k = 0; k < (effectCount - 1); k++) {
                    for (int j1 = k + 1; j1 < effectCount; j1++) {
                        // Each entry packs depth in the low 16 bits (compared signed), kind in
                        // bits 16-23 and actor index in bits 24-31. The index is read with a
                        // signed shift, so it stays non-negative only up to 127. Ascending depth
                        // means later entries are painted on top.
                        int k1 = drawOrder[k];
                        int l1 = drawOrder[j1];
                        if (((short) k1) > ((short) l1)) {
                            drawOrder[k] = l1;
                            drawOrder[j1] = k1;
                        }
                    }
                }

                for (int l = 0; l < effectCount; l++) {
                    int entry;
                    // Kind 0 renders the hero canvas and kind 1 renders actors[index]. Any other
                    // kind is skipped without drawing.
                    int k2 = (entry = drawOrder[l]) >> 16 & 0xff;
                    int l2 = entry >> 24;
                    switch (k2) {
                        case 0:
                            canvas.render(graphics);
                            break;
                        case 1:
                            ((GameActor) actors[l2]).render(graphics);
                            break;
                        default:
                            break;
                    }
                }
            }
            // floating numbers (kind 0) and flying projectiles (other kinds)
            int offset = 0;
            // floatingTextPos packs signed x in the high 16 bits and y in the low 16 bits, read
            // back unsigned. -1 marks a free slot. particleInfo packs the value in the high 16
            // bits, kind in bits 14-15, row in bits 8-13 and a life or speed counter in the low
            // byte.
            for (int n = 0; n < floatingTextPos.length; n++) {
                if (floatingTextPos[n] != -1) {
                    int posX = floatingTextPos[n] >> 16;
                    int posY = floatingTextPos[n] & 0xffff;
                    int screenX = offsetX + GameCanvas.lastAction + localX(0, posX);
                    int screenY = offsetY + GameCanvas.eventCode + localY(0, posY);
                    int value = particleInfo[n] >> 16;
                    int kind = particleInfo[n] >> 14 & 3;
                    int row = particleInfo[n] >> 8 & 0x3f;
                    if (kind == 0) {
                        int life = particleInfo[n] & 0xff;
                        int digits = drawNumber(null, value, 0, 0, 0, -1);
                        offset = 0;
                        while (--digits >= 0) {
                            // Glyph source x is (digit - '0') * 8, so '7' starts at x 56 in the
                            // 8x9 sheet, and row is the source y. Glyphs advance 5 px, so the 8 px
                            // cells overlap. digitChars is read from the last filled index down to
                            // 0, left to right.
                            graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, row, 8, 9, 0, screenX + offset, screenY, 20);
                            offset += 5;
                        }
                        if (--life <= 0) {
                            floatingTextPos[n] = -1;
                            cooldown--;
                            continue;
                        }
                        posY -= 5;
                        floatingTextPos[n] = (floatingTextPos[n] & ~0xffff) + (posY & 0xffff);
                        particleInfo[n] = (particleInfo[n] & ~0xff) + (life & 0xff);
                        continue;
                    }
                    // The low byte is a signed vertical speed. y drops by speed each frame and
                    // speed falls by 2, so a projectile starting at speed 6 rises 6, 4, 2, 0 and
                    // then falls. row chooses a sideways drift of -3, +3, -5 or +5 px per frame.
                    int speed = (byte) particleInfo[n];
                    switch (row) {
                        case 0:
                            offset = -3;
                            break;
                        case 1:
                            offset = 3;
                            break;
                        case 2:
                            offset = -5;
                            break;
                        case 3:
                            offset = 5;
                            break;
                        default:
                            break;
                    }
                    int newY = posY - speed;
                    speed -= 2;
                    int newX = posX + offset;
                    int frameX = GameCanvas.lastAction + localX(0, newX);
                    int frameY = GameCanvas.eventCode + localY(0, newY);
                    // The frame alternates 0 and 1 with frameCount, clamped to the last frame
                    // index stored at animData[93].
                    int frame = GameCanvas.frameCount & 1;
                    byte[] animData = (byte[]) imageCache[2];
                    byte[] frameRects = (byte[]) cacheB[2];
                    ImageBank bank = dataTable[2];
                    int lastFrame = (animData[93] & 0xff) - 1;
                    if (frame >= lastFrame) {
                        frame = lastFrame;
                    }
                    // Frame record offset, counted from byte 92: 3 header bytes, one byte per
                    // frame, then 4 bytes per record. For example, with animData[93] = 2 and
                    // animData[95 + frame] = 1, pos = 92 + 3 + 2 + 4 = 101. The record holds
                    // flags, dx, dy and a rect index.
                    int pos = 92 + (3 + (animData[93] & 0xff) + ((animData[frame + 95] & 0xff) << 2));
                    int flags = animData[pos++] & 0xff;
                    // Flag bit 0 maps to Sprite.TRANS_MIRROR (2) and bit 1 to TRANS_MIRROR_ROT180
                    // (1). Both together give 3, TRANS_ROT180.
                    int transform = 0;
                    if ((flags & 1) != 0) {
                        transform = 2;
                    }
                    if ((flags & 2) != 0) {
                        transform |= 1;
                    }
                    drawX = offsetX + frameX;
                    drawY = offsetY + frameY;
                    drawX += animData[pos++];
                    drawY += animData[pos++];
                    int rect = (animData[pos] & 0xff) << 2;
                    // frameRects stores x, y, width and height at half size, 4 bytes per rect, so
                    // each is doubled here. A stored width of 12 draws 24 px.
                    graphics.drawRegion(bank.images[0], (frameRects[rect++] & 0xff) << 1, (frameRects[rect++] & 0xff) << 1,
                            (frameRects[rect++] & 0xff) << 1, (frameRects[rect] & 0xff) << 1, transform, drawX, drawY, 20);
                    // value holds the landing y. On reaching it, a type 6 sprite is spawned at the
                    // position in 8.8 fixed point (<< 8), the slot is freed and activeEnemies
                    // drops by one.
                    if (newY >= value) {
                        allocSprite(newX << 8, newY << 8, 6, -1, -1, 0, -1);
                        floatingTextPos[n] = -1;
                        activeEnemies--;
                    } else {
                        particleInfo[n] = (particleInfo[n] & ~0xff) + (speed & 0xff);
                        floatingTextPos[n] = newX << 16 | newY & 0xffff;
                    }
                }
            }
            // Actors 2..17 with bit 0x10 and layer >= 1024 are drawn after particles, on top of
            // them.
            for (int j5 = 0; j5 < 16; j5++) {
                GameActor lh = (GameActor) actors[j5 + 2];
                if (((lh.renderFlags & 0x10) != 0) && (lh.layer >= 1024)) {
                    lh.render(graphics);
                }
            }
            // The HUD is drawn with offsetX and offsetY zeroed, so scrolling does not move it.
            // Both are restored below. Anything drawn before the restore that must follow the
            // world uses savedX or savedY.
            if ((stateFlags & 0x100000) == 0) {
                int savedX = offsetX;
                int savedY = offsetY;
                offsetY = 0;
                offsetX = 0;
                activeMenu.drawFrame(graphics, 0, 1, 0, 0, true, 0);
                if (stateBytes[15] != 0) {
                    canvas.statusIcons.drawFrame(graphics, 13, 20, 0, stateBytes[15], true, 0);
                }
                if ((stateFlags & 2) != 0) {
                    // Bar widths are cached and recomputed only while flag 2 is set, which is
                    // cleared after the HUD. Both scale to 32 px. Energy is (cur - min) * 32 /
                    // (maxValue - min): 150, 100 and 200 give 16. It is 0 when the range is empty.
                    // Health divides by canvas.maxHealth, so that must not be zero.
                    energyBarWidth = maxValue - readIntLE(stateBytes, 9) == 0 ? 0
                            : (readIntLE(stateBytes, 5) - readIntLE(stateBytes, 9) << 5) / (maxValue - readIntLE(stateBytes, 9));
                    healthBarWidth = (readShortLE(stateBytes, 2) << 5) / canvas.maxHealth;
                }
                int digits = drawNumber(null, readShortLE(stateBytes, 2), 0, 0, 0, -1);
                // Right-aligns up to two digits. One digit starts at x 17, two digits start at x
                // 12.
                int textX = 13 + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 1, 20);
                    textX += 5;
                }
                // The stored byte is shown plus one.
                digits = drawNumber(null, 1 + (stateBytes[1] & 0xff), 0, 0, 0, -1);
                textX = 13 + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 9, 20);
                    textX += 5;
                }
                int iconX = offsetX + cameraIndex - 64;
                activeMenu.drawFrame(graphics, iconX, 1, 0, 1, true, 0);
                iconX += 11;
                digits = drawNumber(null, stateBytes[13] & 0xff, 0, 0, 0, -1);
                textX = iconX + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 4, 20);
                    textX += 5;
                }
                iconX = offsetX + cameraIndex - 56 + 23;
                digits = drawNumber(null, stateBytes[14] & 0xff, 0, 0, 0, -1);
                textX = iconX + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 4, 20);
                    textX += 5;
                }
                iconX = offsetX + cameraIndex - 56 + 44;
                digits = drawNumber(null, stateBytes[24] & 0xff, 0, 0, 0, -1);
                textX = iconX + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 4, 20);
                    textX += 5;
                }
                digits = drawNumber(null, readIntLE(stateBytes, 20), 0, 0, 0, -1);
                // Score digits are placed so the last glyph starts at cameraIndex - 5.
                textX = offsetX + cameraIndex - 56 + 56 - digits * 5;
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 17, 20);
                    textX += 5;
                }
                graphics.setColor(16711680);
                graphics.fillRect(offsetX + 24, offsetY + 4, healthBarWidth, 3);
                graphics.setColor(65280);
                graphics.fillRect(offsetX + 24, offsetY + 12, energyBarWidth, 3);
                int slotX = cameraIndex / 2;
                graphics.setColor(16777215);
                graphics.fillRect(offsetX + (slotX - 28) - 2, offsetY + 1, 56, 15);
                graphics.setColor(3286110);
                graphics.fillRect(offsetX + (slotX - 28) - 1, offsetY + 1 + 1, 54, 13);
                slotX -= 47;
                // Three slot icons (frames 2..4) are spaced 19 px apart. The first lands at center
                // - 28, inside the box drawn above.
                for (int slot = 0; slot < 3; slot++) {
                    if (testBit(stateBytes, slot, 0, 2, bufferSize)) {
                        activeMenu.drawFrame(graphics, slotX + 19, 1, 0, slot + 2, true, 0);
                    }
                    slotX += 19;
                }
                // Flag 0x1000, set by handleHit, hides this progress bar.
                if ((stateFlags & 0x800) != 0 && (stateFlags & 0x1000) == 0) {
                    int barY = savedY + screenHeight - 7;
                    graphics.setColor(16777215);
                    graphics.fillRect(savedX + 8 - 1, barY - 1, screenWidth - 16 + 4, 7);
                    graphics.setColor(16711680);
                    graphics.fillRect(savedX + 8, barY, screenWidth - 16 + 2, 5);
                    graphics.setColor(16776960);
                    // Multiplying before dividing keeps precision. For example, 176 px width,
                    // dirtyFlag 30 and progressMax 60 give a (160 * 30) / 60 = 80 px fill.
                    // progressMax must not be zero.
                    graphics.fillRect(savedX + 8 + 1, barY + 1, (screenWidth - 16) * dirtyFlag / progressMax, 3);
                }
                if (GameCanvas.mode == 10) {
                    // remaining time as whole part, separator and two-digit fraction
                    int timeX = (cameraIndex >> 1) - 15;
                    // Remaining time is 160 - energyLevel in 16 ticks per unit. For energyLevel
                    // 100, 60 remains: whole is 3, and the fraction is (960 - 768) * 100 >> 8 =
                    // 75, shown as 3, separator, 75.
                    digits = drawNumber(null, (160 - energyLevel) / 16, 0, 0, 2, -1);
                    while (--digits >= 0) {
                        graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + timeX, offsetY + 24, 20);
                        timeX += 5;
                    }
                    // Source x 80 is glyph index 10, just past '9', used as the separator.
                    graphics.drawRegion(dataTable[7].images[0], 80, 0, 8, 9, 0, offsetX + timeX, offsetY + 24, 20);
                    timeX += 5;
                    int seconds = (160 - energyLevel) / 16;
                    int whole = seconds << 8;
                    int fraction = (160 - energyLevel << 8) / 16 - whole;
                    digits = drawNumber(null, fraction * 100 >> 8, 0, 0, 2, -1);
                    while (--digits >= 0) {
                        graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + timeX, offsetY + 24, 20);
                        timeX += 5;
                    }
                }
                offsetX = savedX;
                offsetY = savedY;
            }
            stateFlags &= ~2;
        }
        if ((stateFlags & 0x80) != 0) {
            int panelX = -offsetX;
            // Subtracting the offsets here cancels their later addition, so the panel always sits
            // at screen x 0 and bottom y bitWidth - comboCount.
            int panelY = -offsetY + bitWidth - comboCount;
            graphics.setColor(7424473);
            graphics.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, comboCount);
            graphics.setColor(16777215);
            graphics.drawRect(offsetX + panelX, offsetY + panelY, panelWidth - 1, comboCount - 1);
            dirtyFlags &= ~1;
            int page;
            // The page index is clamped to the last page, cellSize - 1.
            if ((page = enemiesLeft) >= cellSize) {
                page = cellSize - 1;
            }
            drawWrappedText(graphics, panelX + 4, panelY + 4, page);
            if (blinkTimer != 0) {
                blinkTimer += 2;
            }
            // More pages remain: a red marker shows on 7 of every 8 frames.
            if (cellSize > 1 && enemiesLeft < cellSize - 1 && (GameCanvas.frameCount & 7) != 0) {
                drawHorizontalBar(graphics, panelX + panelWidth - 6 - 2, panelY + comboCount - 6 + 1, 6, 1, 16711680);
            }
            if (bulletCount >= 0) {
                int panelTop = bitWidth - comboCount;
                if (buttonImages != null && bulletCount < buttonImages.length) {
                    int height = buttonImages[bulletCount].images[0].getHeight();
                    graphics.drawImage(buttonImages[bulletCount].images[0], cameraIndex - height, panelTop - height, 20);
                }
                // Flag 0x2000 makes the page switch for bulletCount 11 or 12 fire only once.
                if (bulletCount >= 0 && bulletCount < buttonImages.length && (stateFlags & 0x2000) == 0) {
                    if (bulletCount == 11) {
                        stateFlags |= 0x2000;
                        selectPage(10, 0);
                        return;
                    }
                    if (bulletCount == 12) {
                        stateFlags |= 0x2000;
                        selectPage(13, 0);
                    }
                }
            }
        }
    }

    /**
     * Clamps only the upper bound, to 99999, the five digits the HUD shows.
     */
    static void addScore(int i) {
        int score;
        int newScore;
        if ((score = readIntLE(stateBytes, 20)) + i > 99999) {
            newScore = 99999;
        } else {
            newScore = score + i;
        }
        writeIntLE(stateBytes, 20, newScore);
    }

    /**
     * upgradeTable holds 31 triples of type, subType and delta. stateBytes[29] changes inside the
     * loop, so a later matching row compares against the updated value.
     */
    static void useItem(int typeFilter, int subType) {
        for (int i = 0; i < 31; i++) {
            int j = i * 3;
            short k = upgradeTable[j];
            short l = upgradeTable[j + 1];
            short delta = upgradeTable[j + 2];
            if ((l != subType) || (k != typeFilter)) {
                continue;
            }
            if (stateBytes[29] == i) {
                stateBytes[29] += delta;
                stateBytes[4] += 2;
                stateFlags |= 0x200000;
                continue;
            }
            if (delta <= 0) {
                stateBytes[29] -= delta;
                stateFlags |= 0x200000;
            }
        }
    }

    /**
     * Acts only for a negative ack and an actor with flags2 bit 1.
     */
    static void handleHit(int hitAck, GameActor mh) {
        if ((mh != null) && (hitAck < 0) && ((mh.flags2 & 2) != 0)) {
            setBit(stateBytes, mh.targetId, 0, 1, armorLevel);
            stateBytes[4] += 3;
            stateFlags |= 0x1000;
            clearPending();
            useItem(1, mh.typeId);
            endTurn();
        }
    }

    public static int countReadyActors() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            GameActor lh = (GameActor) actors[i + 2];
            // 1040 is 0x410, so both bits 0x10 and 0x400 must be set.
            if ((lh.renderFlags & 0x410) == 1040) {
                count++;
            }
        }

        return count;
    }

    public static int countActorsOfType(int typeFilter) {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            Sprite lh = (GameActor) actors[i + 2];
            if (((lh.renderFlags & 0x10) != 0) && (lh.gravity == typeFilter)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Panel images are cleared before the panel is destroyed. paintBottomBar draws nothing once
     * bossSprite is null.
     */
    static void releaseResources() {
        textBuffer = null;
        clearImages(bossSprite);
        bossSprite = null;
        clearImages(cursorSprite);
        cursorSprite = null;
        if (activePanel != null) {
            clearImages(activePanel.imageSet);
            activePanel.destroy();
            activePanel = null;
        }
        reset();
        hudState = null;
        bonusTable = null;
        clearTextBuffers();
    }

    private static void paintBottomBar(Graphics graphics, int width, int height, boolean bottomOnly) {
        if (bossSprite == null) {
            return;
        }
        // Rounds up to whole 24 px tiles, so width 176 gives 8 tiles with the last overhanging 16
        // px.
        int count = (width + 24 - 1) / 24;
        int x = 0;
        for (int i = 0; i < count; i++, x += 24) {
            if (!bottomOnly) {
                graphics.drawRegion(bossSprite.images[0], 24, 0, 24, 36, 0, offsetX + x, offsetY, 20);
            }
            // bottom tile: the same strip drawn vertically flipped, clipped to one cell
            Image image = bossSprite.images[0];
            // clipRect only narrows the clip, so it is saved and restored around each tile.
            int tileX = offsetX + x;
            int tileY = offsetY + height - 36;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(tileX, tileY, 24, 36);
            int shiftY = image.getHeight() - 36;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // 16384 is DirectGraphics.FLIP_VERTICAL. Shifting left by 24 shows source columns
            // 24-47. Lifting by shiftY brings the flipped strip into the 36 px cell.
            directGraphics.drawImage(image, tileX - 24, tileY - shiftY, 20, 16384);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (!bottomOnly) {
            graphics.drawRegion(bossSprite.images[0], 0, 0, 24, 36, 0, offsetX, offsetY, 20);
            // Transform 2 mirrors the left corner for the right edge.
            graphics.drawRegion(bossSprite.images[0], 0, 0, 24, 36, 2, offsetX + width - 24, offsetY, 20);
        }
    }
}
