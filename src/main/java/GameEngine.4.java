import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameEngine implements Shared, GameStrings
{
    private static int currentSlot;

    static int frameCounter;

    static int bufferSize;

    static byte[] stateBytes;

    private static int bonusTimer;

    private static byte[] saveBuffer;

    static int currentWave;

    static int menuIndex;

    static byte[] ammoTable;

    static int[] frameOffsets;

    static short[] entryTable;

    private static byte[] layoutTable;

    static byte[] dataBytes;

    static byte[] mapData;

    private static int lineHeight;

    private static int[] highScores;

    private static char[] currentText;

    private static Sprite activeMenu;

    public static int screenHeight;

    public static int offsetX;

    public static int offsetY;

    private static int screenWidth;

    static int bitWidth;

    static int cameraIndex;

    public static byte keyCode2;

    public static byte[] tileFlags;

    public static TileLayer[] effects;

    public static int[] dimensions;

    public static int lastTile;

    public static int counter;

    private static Image backgroundImage;

    static int defaultMode;

    private static int bitPosition;

    private static ImageBank cursorSprite;

    private static Sprite activePanel;

    private static short[] bonusTable;

    private static ImageBank bossSprite;

    static int[] hudState;

    private static int energy;

    private static boolean isActive;

    static Object[] imageCache;

    static Object[] cacheB;

    static ImageBank[] dataTable;

    private static char[] textBuffer;

    static void init()
    {
        screenWidth = cameraIndex;
        screenHeight = bitWidth;
        GameEngine.offsetX = 0;
        GameEngine.offsetY = 0;
        hudState = new int[32];
        // each stage has a 9-byte layout record
        int base = GameCanvas.stage * 9;
        hudState[0] = layoutTable[base];
        hudState[1] = layoutTable[base + 1];
        hudState[5] = layoutTable[base + 2];
        // Masked to read the byte unsigned. The other layout bytes are taken as signed.
        hudState[6] = layoutTable[base + 3] & 255;
        hudState[13] = layoutTable[base + 6];
        hudState[14] = layoutTable[base + 7];
        hudState[9] = layoutTable[base + 8] & 255;
        hudState[25] = layoutTable[base + 4];
        selectPage(hudState[25], 2);
        byte flag;
        if((flag = layoutTable[base + 5]) == 0)
        {
            hudState[8] = 6890278;
        } else
        {
            hudState[8] = 0;
        }
        switch(GameCanvas.stage)
        {
        case 0:
            hudState[3] = 24;
            hudState[7] = 32;
            hudState[4] = 5;
            break;

        case 1:
            screenWidth = Math.min(240, cameraIndex);
            screenHeight = Math.min(240, bitWidth);
            // Shift binds after the subtraction, so this centres the 240-pixel area. For example,
            // a 320-wide screen gives (320 - 240) >> 1 = 40.
            GameEngine.offsetX = cameraIndex - screenWidth >> 1;
            GameEngine.offsetY = bitWidth - screenHeight >> 1;
            hudState[3] = 272631688;
            hudState[4] = 1;
            String version = "1.0.7";
            // One extra slot holds the terminating 0 char written after the loop.
            textBuffer = new char[1 + "1.0.7".length()];
            int idx;
            for(idx = 0; idx < version.length(); idx++)
            {
                textBuffer[idx] = version.charAt(idx);
            }

            textBuffer[idx] = 0;
            break;

        case 2:
            hudState[3] = 13312;
            hudState[4] = 2;
            hudState[21] = 2;
            hudState[22] = 3;
            hudState[20] = 11;
            break;

        case 3:
            hudState[3] = 135168;
            hudState[4] = 2;
            hudState[21] = 1;
            hudState[22] = 3;
            hudState[20] = 1;
            break;

        case 4:
            hudState[3] = 4265216;
            hudState[18] = 0;
            hudState[14] = 3;
            hudState[11] = verifySave() ? 1 : 0;
            hudState[21] = 3;
            hudState[22] = 3;
            // Within this case the stage is 4, so this yields 12.
            hudState[20] = GameCanvas.stage != 4 ? 9 : 12;
            break;

        case 5:
            hudState[3] = 20480;
            break;

        case 6:
            hudState[3] = 8393728;
            hudState[4] = 2;
            hudState[7] = 48;
            hudState[21] = 1;
            hudState[22] = 3;
            hudState[20] = 1;
            break;

        case 7:
            hudState[3] = 21504;
            break;

        case 8:
            hudState[3] = 2228224;
            break;

        case 9:
            hudState[3] = 536891392;
            break;

        case 10:
            hudState[3] = 4265984;
            hudState[4] = 2;
            hudState[21] = 1;
            hudState[22] = 3;
            hudState[20] = 5;
            break;
        }
        // Counts the rows that fit between 36-pixel top and bottom margins, keeping one row spare.
        // For example, height 320 and lineHeight 16 give 248 / 16 - 1 = 14.
        int maxRows = (screenHeight - 72) / lineHeight - 1;
        if(hudState == null)
            return;
        if((hudState[3] & 0x1000) != 0)
        {
            bossSprite = loadImage(66, 0);
        }
        if((hudState[3] & 8) != 0)
        {
            cursorSprite = loadImage(hudState[6], 0);
            if((hudState[3] & 0x80) != 0)
            {
                hudState[10] = -cursorSprite.images[0].getHeight();
            }
            if(hudState[19] == -1)
            {
                hudState[19] = screenHeight - cursorSprite.images[0].getHeight() >> 1;
            }
        }
        if((hudState[3] & 0x2000000) != 0)
        {
            (activeMenu = new Sprite()).imageSet = dataTable[1];
            activeMenu.regions = (byte[])cacheB[1];
            activeMenu.data = (byte[])imageCache[1];
        }
        if(hudState[9] != 0)
            loadText(hudState[9]);
        if((hudState[3] & 0xc00) != 0)
        {
            setupScreen();
        }
        if((hudState[3] & 0x2000) != 0)
        {
            hudState[3] |= 0x10000;
            hudState[18] = 0;
            if(GameCanvas.stage == 2)
            {
                (GameEngine.bonusTable = new short[5])[0] = 1028;
                GameEngine.bonusTable[1] = 773;
                GameEngine.bonusTable[2] = 2566;
                GameEngine.bonusTable[3] = 1543;
                GameEngine.bonusTable[4] = 1800;
            }
            hudState[14] = GameEngine.bonusTable.length;
            // Long lists start at a fixed y of 42. Shorter ones are centred at lineHeight + 13 per
            // row. For example, height 320, lineHeight 16 and 5 rows give (320 - 145) >> 1 = 87.
            if(hudState[14] > maxRows)
            {
                hudState[17] = 42;
            } else
            {
                hudState[17] = screenHeight - hudState[14] * (lineHeight + 13) >> 1;
            }
            hudState[16] = 0;
            int offset = 0;
            for(int row = 0; row < GameEngine.bonusTable.length; row++)
            {
                int rowWidth;
                // Only the low byte is the text id. The high byte is the stage read when the entry
                // is confirmed.
                if((rowWidth = measureLine(GameEngine.bonusTable[row] & 255)) > hudState[16])
                {
                    hudState[16] = rowWidth;
                }
            }

            // Converts the widest row width into the left x that centres it.
            hudState[16] = screenWidth - hudState[16] >> 1;
        } else
        if((hudState[3] & 0x4000) != 0)
        {
            // Clears the two low option bits. Confirm then takes the choice branch, and back is
            // governed by bit 2 of hudState[4].
            hudState[4] &= ~3;
            hudState[14] = 1 + drawFormattedText(null, hudState[13], 0, 0, (lineHeight << 8) | 0xb, screenWidth, 0);
            if(hudState[14] > maxRows)
            {
                hudState[17] = 36;
            } else
            {
                hudState[17] = screenHeight - (1 + hudState[14]) * lineHeight >> 1;
            }
            hudState[18] = 0;
            // Exactly two choices, so up and down set hudState[18] to 0 or 1 rather than wrapping.
            hudState[14] = 2;
        } else
        if((hudState[3] & 0x20000) != 0)
        {
            // Packs hudState[14] and maxRows into the top two bytes and the width into the low 16
            // bits. screenWidth must stay below 65536. For example, 3, 14 and 240 give 0x030E00F0.
            hudState[11] = (hudState[14] & 255) << 24 | (maxRows & 255) << 16 | screenWidth;
            hudState[15] = 0;
            hudState[14] = drawFormattedText(null, hudState[13], 0, 0, (lineHeight << 8) | 0xb, hudState[11], 0);
            // On overflow, hudState[14] becomes the number of extra lines, which is the limit for
            // the hudState[15] scroll. Bit 0x40000 turns on up/down scrolling.
            if(hudState[14] >= maxRows)
            {
                hudState[17] = 36 + lineHeight;
                hudState[14] -= maxRows;
                hudState[3] |= 0x40000;
            } else
            {
                hudState[17] = screenHeight - (hudState[19] + hudState[14] * lineHeight) >> 1;
                hudState[14] = 0;
            }
        }
        if(hudState[22] > 0)
        {
            // Packs hudState[21] into the high 16 bits and hudState[20] into the low 16 bits.
            hudState[29] = (hudState[21] & 65535) << 16 | hudState[20] & 65535;
            hudState[28] = 0;
            // Positions use 8 fractional bits. The start is the right screen edge, and 27 holds
            // the negated text width.
            hudState[26] = screenWidth << 8;
            hudState[27] = -measureLine(hudState[20] + hudState[28]) << 8;
        }
        // Bit 0 enables key handling and per-frame updates. 0x20 and 0x40 are set again after
        // every key.
        hudState[3] |= 0x61;
        keyCode2 = 0;
        // -65 is ~64. It clears the stateFlags bit that update2 needs before leaving the screen.
        GameCanvas.stateFlags &= -65;
    }

    private static void setupScreen()
    {
        if(GameCanvas.stage == 1)
        {
            bossSprite = loadImage(63, 0);
            // Scales 24 pixels from a 320-pixel reference height. For example, a height of 240
            // gives 18.
            hudState[19] = screenHeight * 24 / 320;
            (activePanel = new Sprite()).imageSet = loadImage(68, 0);
            activePanel.regions = readTrimmedBlock(418);
            activePanel.data = readCompressed(41);
            activePanel.setFrame(0);
            loadLayer(213, -1);
            setViewport(0, screenWidth, screenHeight);
            setOffset(effects[0], GameEngine.offsetX, GameEngine.offsetY);
            // Centres the layer vertically. The clamp pins layers shorter than the screen to the
            // top.
            hudState[12] = dimensions[5] - screenHeight >> 1;
            if(hudState[12] < 0)
            {
                hudState[12] = 0;
            }
            hudState[11] = 0;
            scrollTo(0, hudState[11], hudState[12], true, false);
        } else
        if(GameCanvas.stage == 2)
        {
            loadLayer(210, -1);
            setViewport(0, dimensions[4], dimensions[5]);
            setOffset(effects[0], 0, 0);
            scrollTo(0, 0, 0, true, false);
        } else
        if(GameCanvas.stage == 7)
        {
            loadLayer(211, -1);
            setViewport(0, dimensions[4], dimensions[5]);
            scrollTo(0, 0, 0, true, false);
        } else
        if(GameCanvas.stage == 6)
        {
            hudState[14] = GameEngine.highScores.length - 3;
            hudState[15] = 3;
            if((GameCanvas.stateFlags & 0x4000) != 0)
            {
                hudState[0] = 2;
                // -16385 is ~0x4000, so the override of hudState[0] applies once.
                GameCanvas.stateFlags &= -16385;
            }
            fillPlaceholders(0, 0, 0, ((MIDlet)GameCanvas.app).getAppProperty("MIDlet-Version"));
        } else
        if(GameCanvas.stage == 4)
        {
            loadLayer(212, -1);
            setViewport(0, dimensions[4], dimensions[5]);
            scrollTo(0, 0, 0, true, false);
        } else
        if(GameCanvas.stage == 10)
        {
            (GameEngine.bonusTable = new short[1])[0] = 3;
            hudState[14] = GameEngine.bonusTable.length;
        }
    }

    private static void paint(Graphics graphics)
    {
        int baseX;
        int baseY;
        int row;
        switch(GameCanvas.stage)
        {
        case 1:
            // Loaded on first paint. On IOException it stays null, drawing is skipped, and the
            // load is retried next frame.
            if(backgroundImage == null)
            {
                try
                {
                    backgroundImage = Image.createImage("/bg.png");
                }
                catch(IOException ioe) { }
            }
            if(backgroundImage != null)
            {
                // 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(backgroundImage, 0, 0, 20);
            }
            activePanel.draw(graphics, screenWidth >> 1, screenHeight - 10);
            int width = GameEngine.bossSprite.images[0].getWidth();
            int barTop = screenHeight - lineHeight;
            graphics.setColor(hudState[0]);
            graphics.fillRect(GameEngine.offsetX, GameEngine.offsetY + barTop - 1 - 24, screenWidth, lineHeight + 3);
            graphics.drawImage(GameEngine.bossSprite.images[0], GameEngine.offsetX + (screenWidth - width >> 1), GameEngine.offsetY + barTop - 4, 20);
            int textBase = screenHeight - lineHeight;
            if((hudState[3] & 0x1000000) != 0 && textBuffer != null)
            {
                // temporarily swap in the version text to draw it
                char[] savedText = currentText;
                currentText = textBuffer;
                parseLines();
                drawFormattedText(graphics, 0, screenWidth >> 1, textBase - 24, (lineHeight << 8) | 0xb, screenWidth, 0);
                currentText = savedText;
                parseLines();
                return;
            }
            drawFormattedText(graphics, 10, screenWidth >> 1, textBase - 24, (lineHeight << 8) | 0xb, 0x10000 | screenWidth, 0);
            return;

        case 2:
        {
            int posX = 0;
            int posY = 0;
            return;
        }

        case 4:
            baseX = screenWidth - dimensions[4] >> 1;
            baseY = screenHeight - dimensions[5] >> 1;
            for(row = 0; row < 3; row++)
            {
                if(row == hudState[18])
                {
                    graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, GameEngine.offsetX + baseX - 12, GameEngine.offsetY + baseY, 20);
                }
                // Bit 0 of a slot's byte 0 marks the slot as used. hudState[11] is zero when
                // verifySave fails, and then every row shows the empty label.
                if(hudState[11] == 0 || (readBits(row, 0, 8) & 1) == 0)
                {
                    drawFormattedText(graphics, 5, baseX + 16 + (66 - measureLine(5) >> 1), baseY + 6 - 2, 0, 0, 0);
                } else
                {
                    // Byte 3 is the high half and byte 2 the low half. For example, 0x01 and 0x2C
                    // give 300.
                    int value = ((readBits(row, 3, 8) & 255) << 8) + (readBits(row, 2, 8) & 255);
                    // Each call returns the x just past what it drew. The calls chain left to
                    // right: text 6, the 16-bit value, text 7, then byte 1 plus one.
                    drawNumber(graphics, (readBits(row, 1, 8) & 255) + 1, drawFormattedText(graphics, 7, drawNumber(graphics, value, drawFormattedText(graphics, 6, baseX + 24 - 7, baseY + 6 - 2, 65536, 0, 0) + 7, baseY + 6 + 1, 0, -1), baseY + 6 - 2, 65536, 0, 0), baseY + 6 + 1, 0, -1);
                    drawFormattedText(graphics, 8, drawNumber(graphics, readBits(row, 4, 8) & 255, baseX + 94 - 4, baseY + 6 + 1, 0, 14), baseY + 6 - 2, 65536, 0, 0);
                }
                baseY += 24;
            }

            return;

        case 10:
            int w1 = measureLine(1);
            int w2 = measureLine(2);
            int maxW = 0;
            for(int idx = 0; idx < GameEngine.bonusTable.length; idx++)
            {
                int w3;
                if((w3 = measureLine(GameEngine.bonusTable[idx])) > maxW)
                {
                    maxW = w3;
                }
            }

            // Widest label, plus the wider value text, plus fixed gaps of 12, 10 and 12.
            int rowW = maxW + Math.max(w1, w2) + 12 + 10 + 12;
            int startX = screenWidth - rowW >> 1;
            int rowH = 4 + TextFont.lineGap;
            // Centres the rows inside the area between 36-pixel margins.
            int firstY = 36 + (screenHeight - 72 - GameEngine.bonusTable.length * rowH >> 1);
            int index = 0;
            int modeIdx = 0;
            while(index < GameEngine.bonusTable.length)
            {
                int cx = startX;
                drawFormattedText(graphics, GameEngine.bonusTable[index], cx, firstY, 0, 0, 0);
                // Rows other than hudState[18] pass null graphics, so arrows appear only on the
                // selected row. The returned x is still used to place the value.
                int afterLabel = drawVerticalBar(hudState[18] == index ? graphics : null, cx + (maxW + 10), firstY + 2, 6, -1, 0xff0000);
                afterLabel += 4;
                switch(GameEngine.bonusTable[index])
                {
                case 3:
                    // For entries other than 3 and 4, modeIdx keeps the previous row's value.
                    modeIdx = !isActive ? 1 : 2;
                    break;

                case 4:
                    modeIdx = (currentWave & 1) != 0 ? 1 : 2;
                    break;
                }
                int valueX = drawFormattedText(graphics, modeIdx, afterLabel, firstY, 65536, 0, 0);
                valueX += 4;
                drawVerticalBar(hudState[18] == index ? graphics : null, valueX, firstY + 2, 6, 1, 0xff0000);
                index++;
                firstY += rowH;
            }
            break;

        case 6:
            // Three lines, each lineHeight + 2, centred vertically.
            int rowY = screenHeight - 3 * (lineHeight + 2) >> 1;
            int shown = 0;
            // Shows at most three entries, starting at hudState[15].
            while(hudState[15] + shown < GameEngine.highScores.length)
            {
                if(shown >= 3)
                {
                    break;
                }
                drawFormattedText(graphics, hudState[15] + shown, screenWidth >> 1, rowY, 11, 0, 0);
                shown++;
                rowY += lineHeight + 2;
            }
            break;

        case 7:
        {
            int posX = 0;
            int posY = 0;
            return;
        }
        }
    }

    public static void handleKey(int key)
    {
        // Input is ignored until init sets bit 0. update2 clears it when the screen is left.
        if(GameEngine.hudState != null && (GameEngine.hudState[3] & 1) != 0)
        {
            // screens that react to raw keys themselves
            if((GameEngine.hudState[3] & 0x400000) != 0)
            {
                byte keyCopy = GameEngine.keyCode2;
                int code = key;
                if(GameCanvas.stage == 4)
                {
                    if(code == 48)
                    {
                        if(GameEngine.hudState[11] != 0 && (readBits(GameEngine.hudState[18], 0, 8) & 1) != 0)
                        {
                            // Accepted only when the save verified and the selected slot is in
                            // use.
                            energy = GameEngine.hudState[18];
                            GameEngine.hudState[0] = 5;
                            GameEngine.hudState[3] |= 2;
                        }
                    } else
                    if(GameCanvas.stage == 4 && (code == -6 || code == 42))
                    {
                        GameEngine.hudState[3] |= 4;
                    }
                } else
                if(GameCanvas.stage == 1)
                {
                    if(code == 35)
                    {
                        // Sets 0x1000000 so paint shows the version text, and 0x800000 so update2
                        // clears it after 48 frames.
                        GameEngine.hudState[3] |= 0x1800000;
                        GameEngine.hudState[7] = 48;
                    }
                } else
                if(GameCanvas.stage == 10)
                {
                    if(code == -7 || code == 8 || code == 53)
                    {
                        persistSaveData();
                    } else
                    if(keyCopy == 16 || keyCopy == 32)
                    {
                        // The low byte of the selected entry chooses the action.
                        switch(GameEngine.bonusTable[GameEngine.hudState[18]] & 255)
                        {
                        case 3:
                            if(!togglePause())
                            {
                                selectPage(GameEngine.hudState[25], 6);
                            }
                            break;

                        case 4:
                            // Flips the low bit that paint reads to choose the label for entry 4.
                            currentWave ^= 1;
                            break;
                        }
                    }
                }
            }
            // Keys -6 and 42 skip navigation and go to the back handling below.
            if(key != -6 && key != 42)
            {
                if(GameEngine.keyCode2 == 4)
                {
                    if((GameEngine.hudState[3] & 0x10000) != 0)
                    {
                        GameEngine.hudState[18]--;
                        if(GameEngine.hudState[18] < 0)
                        {
                            // Wraps from the first row to the last. hudState[14] must be at least
                            // 1.
                            GameEngine.hudState[18] = GameEngine.hudState[14] - 1;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x40000) != 0)
                    {
                        if(GameEngine.hudState[15] > 0)
                        {
                            GameEngine.hudState[15]--;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x4000) != 0)
                    {
                        GameEngine.hudState[18] = 0;
                    }
                } else
                if(GameEngine.keyCode2 == 8)
                {
                    if((GameEngine.hudState[3] & 0x10000) != 0)
                    {
                        GameEngine.hudState[18]++;
                        if(GameEngine.hudState[18] >= GameEngine.hudState[14])
                        {
                            GameEngine.hudState[18] = 0;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x40000) != 0)
                    {
                        // Scroll is clamped to 0..hudState[14].
                        if(GameEngine.hudState[15] < GameEngine.hudState[14])
                        {
                            GameEngine.hudState[15]++;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x4000) != 0)
                    {
                        GameEngine.hudState[18] = 1;
                    }
                } else
                if((key == -7 || GameEngine.keyCode2 == 1) && (GameEngine.hudState[3] & 0x80000) == 0)
                {
                    if((GameEngine.hudState[4] & 1) != 0)
                    {
                        GameEngine.hudState[3] |= 2;
                    } else if((GameEngine.hudState[3] & 0x2000) != 0)
                    {
                        // The high byte of a list entry is the next stage and the low byte is its
                        // label text. For example, 1028 >> 8 = 4 and 1028 & 255 = 4.
                        GameEngine.hudState[0] = GameEngine.bonusTable[GameEngine.hudState[18]] >> 8;
                        GameEngine.hudState[3] |= 2;
                    } else
                    if((GameEngine.hudState[3] & 0x14000) != 0)
                    {
                        switch(GameCanvas.stage)
                        {
                        case 4:
                            currentSlot = GameEngine.hudState[18];
                            if(GameEngine.hudState[11] != 0 && (readBits(currentSlot, 0, 8) & 1) != 0)
                            {
                                transferSave(currentSlot, 0);
                                GameEngine.stateBytes[27] = GameEngine.stateBytes[25];
                                GameEngine.stateBytes[28] = GameEngine.stateBytes[26];
                            } else
                            {
                                clearSelection();
                                transferSave(currentSlot, 1);
                                persistSaveData();
                            }
                            // Re-checked because the save data may have just changed.
                            GameEngine.hudState[11] = verifySave() ? 1 : 0;
                            GameEngine.hudState[0] = 8;
                            GameEngine.hudState[3] |= 2;
                            break;

                        case 5:
                        case 7:
                        case 9:
                            if(GameEngine.hudState[18] == 0)
                            {
                                if(GameCanvas.stage == 5)
                                {
                                    int size = 8;
                                    int start = 0;
                                    int extra = 0;
                                    int count = energy;
                                    setBitBuffer(GameEngine.saveBuffer);
                                    // The shift binds after the addition, so this is (8 + energy *
                                    // bonusTimer) << 3, a bit offset. For example, energy 2 and
                                    // bonusTimer 5 give (8 + 10) * 8 = 144 bits, and the next call
                                    // writes 8 bits at that position.
                                    bitPosition = 8 + count * bonusTimer << 3;
                                    writeBits(0, 8);
                                    persistSaveData();
                                    GameEngine.hudState[0] = 4;
                                } else
                                if(GameCanvas.stage == 9)
                                {
                                    setPaused(false);
                                    clearPageSelection();
                                }
                                GameEngine.hudState[3] |= 2;
                            } else
                            if(GameCanvas.stage == 9)
                            {
                                setPaused(true);
                                GameCanvas.markDirty(true);
                                GameEngine.hudState[3] |= 2;
                            } else
                            if(GameEngine.hudState[1] != -1)
                            {
                                GameEngine.hudState[3] |= 4;
                            }
                            break;
                        }
                    }
                }
            } else
            if((GameEngine.hudState[3] & 0x180000) == 0 && (GameEngine.hudState[4] & 2) == 0)
            {
                if((GameEngine.hudState[4] & 4) != 0)
                {
                    GameEngine.hudState[3] |= 2;
                }
            } else
            {
                GameEngine.hudState[3] |= 4;
            }
            GameEngine.hudState[3] |= 0x60;
        }
    }

    public static boolean update2()
    {
        if(GameEngine.hudState == null)
        {
            return false;
        }
        // The stateFlags bit is cleared only once selectPage succeeds, so it is retried on each
        // call.
        if((GameCanvas.stateFlags & 262144) != 0 && selectPage(GameEngine.hudState[25], 6))
        {
            GameCanvas.stateFlags &= -262145;
        }
        // Counts frames even while the screen is inactive.
        GameEngine.hudState[24]++;
        if((GameEngine.hudState[3] & 1) == 0)
        {
            return false;
        }
        // While 0x8000000 is set, setupScreen reruns every frame and nothing else updates.
        if((GameEngine.hudState[3] & 0x8000000) != 0)
        {
            setupScreen();
            return false;
        }
        if((GameEngine.hudState[3] & 268435456) != 0 && GameCanvas.stage == 1)
        {
            // hudState[11] is in 1/256 pixel units, so the layer moves one pixel per frame. It
            // wraps back to 0 at 61440, which is 240 << 8.
            scrollTo(0, GameEngine.hudState[11] >> 8, GameEngine.hudState[12], true, false);
            GameEngine.hudState[11] += 256;
            if(GameEngine.hudState[11] >= 61440)
            {
                GameEngine.hudState[11] = 0;
            }
            activePanel.advance();
        }
        // hudState[7] is a frame countdown. The actions below run once, when it reaches zero.
        if(GameEngine.hudState[7] > 0)
        {
            GameEngine.hudState[7]--;
            if(GameEngine.hudState[7] <= 0)
            {
                GameEngine.hudState[7] = 0;
                if((GameEngine.hudState[3] & 0x800000) != 0)
                {
                    if(GameCanvas.stage == 6)
                    {
                        GameEngine.hudState[3] |= 0x60;
                        GameEngine.hudState[7] = 48;
                        // Pages three entries at a time and leaves once past the last one.
                        GameEngine.hudState[15] += 3;
                        if(GameEngine.hudState[15] >= GameEngine.highScores.length)
                        {
                            GameEngine.hudState[3] |= 2;
                        }
                    } else
                    if(GameCanvas.stage == 1)
                    {
                        GameEngine.hudState[3] &= 0xfeffffff;
                    }
                }
                if((GameEngine.hudState[3] & 16) != 0)
                {
                    GameEngine.hudState[3] |= 2;
                }
            }
        }
        // Leaving waits until GameCanvas sets stateFlags bit 64, which init clears.
        if((GameCanvas.stateFlags & 64) != 0)
        {
            if((GameEngine.hudState[3] & 6) != 0)
            {
                GameCanvas.stateFlags |= 10;
                GameEngine.hudState[3] &= ~1;
                // Bit 2 alone leaves to hudState[1] unless it is -1. Bit 1 set, or hudState[1]
                // equal to -1, leaves to hudState[0].
                if((GameEngine.hudState[3] & 2) == 0 && GameEngine.hudState[1] != -1)
                {
                    GameCanvas.nextStage = GameEngine.hudState[1];
                } else
                {
                    GameCanvas.nextStage = GameEngine.hudState[0];
                }
                GameEngine.releaseResources();
                // The only path that returns true. Next stage -1 also sets stateFlags 0x100.
                if(GameCanvas.nextStage == -1)
                {
                    GameCanvas.stateFlags |= 0x100;
                    return true;
                }
            }
        }
        return false;
    }
}
