import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameEngine implements Shared, GameStrings {
    private static int currentSlot;
    static int frameCounter;
    private static int checksumSeed;
    static int bufferSize;
    static byte[] stateBytes;
    private static byte[] saveBuffer;
    static int currentWave;
    private static int selectedItem;
    static int menuIndex;
    private static int savedPageId;
    static byte[] ammoTable;
    static int[] frameOffsets;
    static short[] entryTable;
    static byte[] dataBytes;
    static byte[] mapData;
    private static int gameTimer;
    private static int enemiesLeft;
    private static int bulletCount;
    private static int comboCount;
    private static int panelWidth;
    private static int blinkTimer;
    static int dirtyFlags;
    private static int menuPage;
    private static int cellSize;
    private static int formatFlags;
    private static int menuState;
    private static int lineSpacing;
    private static int lineHeight;
    private static boolean clipDirty;
    private static ImageBank currentSprite;
    private static ImageBank nextSprite;
    private static char[] digitChars;
    private static int[] highScores;
    private static char[] currentText;
    private static Sprite activeMenu;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    static int bitWidth;
    public static byte keyCode2;
    public static int counter;
    public static short[] entityData;
    public static int focusIndex;
    static int defaultMode;
    static int lastKey;
    private static int bitPosition;
    private static boolean loopMusic;
    protected static Random random;

    // Writes the save header and its checksum, then stores the buffer as the first record of "savGF".
    private static void persistSaveData() {
        setBitStream(saveBuffer);
        bitPosition = 0;
        // The header fields are written in this fixed order before the checksum; reordering shifts
        // every later field.
        writeBits(6, 8);
        writeBits(2, 8);
        writeBits(-124, 8);
        writeBits(currentWave, 8);
        int crc;
        // The 32-bit checksum is written as two 16-bit halves, high half first.
        writeBits((crc = checksum(8, checksumSeed)) >> 16, 16);
        writeBits(crc & 0xffff, 16);
        byte[] buffer = saveBuffer;
        try {
            RecordStore store;
            // The save always lives in record 1. It is added when the store is empty and
            // overwritten after that.
            if ((store = RecordStore.openRecordStore("savGF", true)).getNumRecords() == 0) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                store.setRecord(1, buffer, 0, buffer.length);
            }
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void resetAndSave() {
        // The store is loaded before the slot transfer, and the save is written last.
        loadRecordStore();
        transferSave(currentSlot, 1);
        persistSaveData();
    }

    static void persistCurrentPage() {
        // Bit 0 of selectedItem marks a pending page. In loop mode the page already playing is not
        // restarted, and the flag stays set.
        if ((selectedItem & 1) != 0 && menuIndex != -1 && (!loopMusic || menuIndex != savedPageId)) {
            selectedItem &= ~1;
            savedPageId = menuIndex;
            stopMusic();
            // Page 3 plays "/m3".
            StringBuffer buffer = new StringBuffer(4).append("/m").append(savedPageId);
            playMidi(GameApp.app, buffer.toString());
            System.gc();
            return;
        }
    }

    /**
     * Page -1 is refused. Flag 2 sets loop mode. Flag 4 forgets the playing page, so the same page
     * starts again.
     */
    static boolean selectPage(int pageId, int flags) {
        if (pageId != -1) {
            menuIndex = pageId;
            selectedItem |= 1;
            loopMusic = (flags & 2) != 0;
            if ((flags & 4) != 0) {
                savedPageId = -1;
            }
            return true;
        }
        return false;
    }

    static void clearPageSelection() {
        stopMusic();
        loopMusic = false;
        savedPageId = -1;
        menuIndex = -1;
        selectedItem &= ~1;
    }

    /**
     * Measures or draws text from the line table. With graphics null it returns how many visible
     * lines the text fills. Otherwise it draws only the visible line numbered targetLine and
     * returns the y below it. A visible line groups up to three wrapped rows. Any exception is
     * printed and yields 0.
     */
    private static int drawWrappedText(Graphics graphics, int x, int y, int targetLine) {
        int scratch1 = 0;
        int scratch2 = 0;
        int scratch3 = 0;
        int scratch4 = 0;
        int maxIndex = 0;
        int index = 0;
        int side = 0;
        int resultY = 0;
        try {
            int lineCount;
            int startLine;
            // A text starting with "@z" carries a header of letter-coded line counts.
            if ((formatFlags & 0x1000000) == 0 && highScores[0] >> 16 >= 7 && currentText[0] == '@' && (currentText[1] | 0x20) == 122) {
                // Header letters map case-insensitively to 0..25, so "@zabce" gives base 0, hdrB
                // 1, lineCount 2 and maxIndex 4.
                int base = (currentText[2] | 0x20) - 97;
                int hdrB = (currentText[3] | 0x20) - 97;
                lineCount = (currentText[4] | 0x20) - 97;
                maxIndex = (currentText[5] | 0x20) - 97;
                // formatFlags carries the page index in bits 8-15 and the marker side in bits
                // 16-23.
                index = formatFlags >> 8 & 0xff;
                side = formatFlags >> 16 & 0xff;
                if (index == 0) {
                    // With the header above, index 0 starts at line 4 and index 2 starts at
                    // 2+3+0+1+1 = 7.
                    startLine = base + 3 + hdrB;
                    // Resets to index 0 with side 1 and keeps maxIndex in the low byte.
                    formatFlags = 0x10000 | maxIndex;
                } else {
                    // Indexes past maxIndex return -1 without drawing.
                    if (index > maxIndex) {
                        return -1;
                    }
                    startLine = lineCount + 3 + base + hdrB + (index - 1);
                    // If the first line holds no count letter for this index, one line is used;
                    // otherwise the letter at index + 6 gives the count.
                    if (index + 4 >= highScores[0] >> 16) {
                        lineCount = 1;
                    } else {
                        lineCount = (currentText[index + 6] | 0x20) - 97;
                    }
                }
            } else if (menuPage == -1) {
                // A lineCount of -1 runs to the end of the table.
                startLine = 0;
                lineCount = -1;
            } else {
                startLine = menuPage;
                lineCount = 1;
            }
            int maxWidth = panelWidth - 8;
            int lineLimit = lineCount;
            int firstLine = startLine;
            int textWidth = maxWidth;
            int wantLine = targetLine;
            int drawY = y;
            int drawX = x;
            Graphics gfx = graphics;
            int endedLine = 0;
            int lineIdx = firstLine;
            // The last line is inclusive: start 4 with 2 lines ends at 5.
            int endLine = lineLimit == -1 ? -1 : firstLine + lineLimit - 1;
            System.out.println(new StringBuffer().append("endLineIndex = ").append(endLine).toString());
            int visibleLine = 0;
            int skipDraw = 0;
            int segment = 0;
            do {
                int len = highScores[lineIdx] >> 16;
                int off = highScores[lineIdx] & 0xffff;
                int pos = 0;
                int lastSpace = 0;
                lineLoop: while (pos < len) {
                    endedLine = 0;
                    int lineWidth = 0;
                    int cursor = pos;
                    while (true) {
                        if (cursor < len) {
                            // An '@' tag takes no width. In the first row of a group, and only
                            // when drawing, it sets bulletCount from the next letter. In a later
                            // row it ends the group, so the tagged row opens the next one.
                            if (currentText[off + cursor] == '@') {
                                cursor++;
                                int tagW = 0;
                                if (lineWidth < textWidth) {
                                    if (segment == 0) {
                                        if (gfx != null) {
                                            bulletCount = (currentText[off + cursor] | 0x20) - 97;
                                        }
                                        cursor++;
                                        continue;
                                    }
                                    skipDraw = 1;
                                }
                            } else {
                                int charW;
                                // A space is 6 pixels and other characters use the fixed
                                // Fonts.glyphWidth. lastSpace points at the character before the
                                // space, so pos = lastSpace + 2 steps over it.
                                if (currentText[off + cursor] == ' ') {
                                    charW = 6;
                                    lastSpace = cursor - 1;
                                } else {
                                    charW = Fonts.glyphWidth;
                                }
                                if (lineWidth + charW < textWidth) {
                                    lineWidth += charW;
                                    cursor++;
                                    continue;
                                }
                            }
                        }
                        if (cursor >= len) {
                            lastSpace = len - 1;
                        }
                        if (skipDraw == 0) {
                            if (gfx != null && visibleLine == wantLine) {
                                drawChars(gfx, currentText, off + pos, lastSpace - pos + 1, drawX, drawY);
                                drawY += lineHeight + lineSpacing;
                            }
                            pos = lastSpace + 2;
                        }
                        // Rows are grouped three at a time into one visible line.
                        if (++segment < 3 && skipDraw == 0) {
                            continue lineLoop;
                        }
                        segment = 0;
                        skipDraw = 0;
                        visibleLine++;
                        endedLine = 1;
                        if (gfx != null && visibleLine > wantLine) {
                            break;
                        }
                        continue lineLoop;
                    }
                    break;
                }
                if (gfx != null && visibleLine > wantLine) {
                    break;
                }
                lineIdx++;
            } while (endLine == -1 && lineIdx < highScores.length || endLine != -1 && lineIdx <= endLine);
            if (gfx != null) {
                blinkTimer = 0;
            }
            // A group cut off by the end of the text still counts as a visible line.
            if (endedLine == 0) {
                visibleLine++;
            }
            resultY = gfx == null ? visibleLine : drawY;
            // Lines 1 and 2 are drawn as left and right labels. A red marker goes before the left
            // label when side is 0, or before the right label when side is 1. Outside the default
            // mode the right label moves 40 pixels left and its marker 45.
            if (graphics != null && maxIndex != 0 && index > 0 && enemiesLeft >= cellSize - 1) {
                x -= 4;
                if (side == 0) {
                    drawVerticalBar(graphics, x + 6, resultY + 2, 6, 1, 16711680);
                }
                drawChars(graphics, currentText, highScores[1] & 0xffff, highScores[1] >> 16, x + 6 + 6, resultY);
                int tailW = measureLine(2);
                if (side == 1) {
                    drawVerticalBar(graphics, x + panelWidth - 6 - tailW - 6 + (bitWidth == defaultMode ? 0 : -45), resultY + 2, 6, 1, 16711680);
                }
                drawChars(graphics, currentText, highScores[2] & 0xffff, highScores[2] >> 16, x + panelWidth - 6 - tailW + (bitWidth == defaultMode ? 0 : -40), resultY);
            }
            return resultY;
        } catch (Exception e1) {
            Exception err = e1;
            e1.printStackTrace();
        }
        return resultY;
    }

    private static void initLayout(int timer, int unused, int width) {
        panelWidth = width;
        menuPage = -1;
        gameTimer = timer;
        menuState = 30;
        dirtyFlags = 0;
        bulletCount = -1;
        blinkTimer = 1;
    }

    static void updateLineSpacing() {
        // Room for three lines plus 8: height 12 and spacing 2 give 50.
        comboCount = 8 + (lineHeight + lineSpacing) * 3;
    }

    // Digits are collected least significant first and drawn in reverse from the digit strip image.
    private static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, int align) {
        int digits = 0;
        if (value != 0) {
            for (; value > 0; value /= 10) {
                digitChars[digits++] = (char) (48 + value % 10);
            }
        } else {
            char[] digitBuf = digitChars;
            digits++;
            digitBuf[0] = '0';
        }
        // At most 10 zeros are added as padding.
        if (minDigits > 0 && minDigits - digits > 0) {
            for (int pad = 0; pad < Math.min(minDigits - digits, 10); pad++) {
                digitChars[digits++] = '0';
            }
        }
        if (graphics != null) {
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            if (align != -1) {
                // Centers within a box align pixels wide: 3 digits in 30 pixels start 6 pixels in.
                drawX += align - digits * 6 >> 1;
            }
            while (--digits >= 0) {
                // The strip starts at '!' with 6x11 cells, so '0' sits at x = 15*6 = 90.
                int glyph = (digitChars[digits] - 33) * 6;
                // Anchor 20 is TOP|LEFT.
                graphics.drawRegion(currentSprite.images[0], glyph, 0, 6, 11, 0, drawX, drawY, 20);
                drawX += 6;
            }
            return drawX - offsetX;
        }
        return digits;
    }

    /**
     * Draws four vertical lines step pixels apart, each two pixels shorter than the last. Returns
     * the right edge relative to offsetX: with step 1 this is x + 4 when drawing and x + 3
     * otherwise.
     */
    private static int drawVerticalBar(Graphics graphics, int x, int y, int unused, int step, int color) {
        int offset = step * 3;
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        if (graphics != null) {
            graphics.setColor(color);
            offset = 0;
            for (int k = 0; k < 4; k++) {
                graphics.drawLine(drawX + offset, drawY + k, drawX + offset, drawY + 6 - k);
                offset += step;
            }
        }
        return drawX - offsetX + Math.abs(offset);
    }

    /**
     * Draws four horizontal lines step pixels apart, each two pixels shorter than the last; always
     * returns x + 6.
     */
    private static int drawHorizontalBar(Graphics graphics, int x, int y, int unused, int step, int color) {
        int offset = 0;
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        if (graphics != null) {
            graphics.setColor(color);
            for (int k = 0; k < 4; k++) {
                graphics.drawLine(drawX + k, drawY + offset, drawX + 6 - k, drawY + offset);
                offset += step;
            }
        }
        return drawX - offsetX + 6;
    }

    private static int drawChars(Graphics graphics, char[] chars, int start, int length, int x, int y) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        int end = length + start;
        clipDirty = false;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        String text = new String(chars, start, end - start);
        if (bitWidth == defaultMode && text.length() <= 2 || text.charAt(0) != '@') {
            for (int ci = 0; ci < text.length(); ci++) {
                if (text.charAt(ci) != '\ufffd') {
                    graphics.drawChar(text.charAt(ci), drawX, drawY, 20);
                    drawX += Fonts.font.charWidth(text.charAt(ci));
                }
            }
        } else {
            // Skip the leading "@x" tag.
            for (int ci = 2; ci < text.length(); ci++) {
                if (text.charAt(ci) != '\ufffd') {
                    graphics.drawChar(text.charAt(ci), drawX, drawY, 20);
                    drawX += Fonts.font.charWidth(text.charAt(ci));
                }
            }
        }
        return drawX - offsetX;
    }

    // packed holds the line count in bits 24-31, the number of lines to draw in bits 16-23 and the wrap width in the low 16 bits.
    private static int drawFormattedText(Graphics graphics, int startLine, int x, int y, int flags, int packed, int lineLimit) {
        int count = packed >> 24;
        int repeat = packed >> 16 & 0xff;
        int width = packed & 0xffff;
        int endIdx;
        // A zero count, or one running past the table, means every line to the end. The shift
        // keeps the sign, so a top byte of 0x80 or more also gives a negative count.
        if (count > 0 && startLine + count <= highScores.length) {
            endIdx = count + startLine;
        } else {
            endIdx = highScores.length;
        }
        System.out.println(new StringBuffer().append("begin = ").append(highScores.length).toString());
        int charLen = highScores[startLine] >> 16;
        int unusedB = 0;
        int remaining = charLen;
        int offset = highScores[startLine] & 0xffff;
        int lineIndex = 0;
        int result;
        if (width != 0) {
            while (true) {
                int segStart = 0;
                int segEnd = 0;
                result = x;
                int unusedC = 0;
                // An empty line still advances y by one step and counts toward repeat.
                if (remaining == 0) {
                    if (graphics != null && (endIdx == 0 || endIdx != 0 && lineIndex >= lineLimit)) {
                        y += flags >> 8 & 0xff;
                        // repeat counts drawn rows; 0 means no limit.
                        if (endIdx != 0 && repeat != 0 && --repeat <= 0) {
                            if ((flags >> 16 & 0xff) == 0) {
                                return y;
                            }
                            return result;
                        }
                    }
                    lineIndex++;
                }
                while (segStart < remaining) {
                    int curY = y;
                    int xOrWidth = 0;
                    int lastSpaceW = 0;
                    result = 0;
                    int scan;
                    for (scan = segStart; scan < remaining; scan++) {
                        char ch;
                        if (currentText[offset + scan] >= '\u001f' && (ch = currentText[offset + scan]) != '\ufffd' && ch != '~') {
                            if (ch == '@') {
                                scan++;
                                xOrWidth += 24;
                            } else if (ch == ' ') {
                                lastSpaceW = xOrWidth;
                                segEnd = scan - 1;
                                xOrWidth += 6;
                            } else {
                                xOrWidth += Fonts.glyphWidth;
                            }
                            if (xOrWidth >= width) {
                                break;
                            }
                        }
                    }
                    if (scan >= remaining) {
                        segEnd = remaining - 1;
                        lastSpaceW = xOrWidth;
                    }
                    if (graphics != null && (endIdx == 0 || endIdx != 0 && lineIndex >= lineLimit)) {
                        int segLen = segEnd - segStart + 1;
                        switch (flags & 0xff) {
                            case 11:
                                // Centering uses the width up to the break, which is the width of
                                // the row being drawn.
                                xOrWidth = x - (lastSpaceW >> 1);
                                break;
                            case 15:
                                xOrWidth = x - (lastSpaceW >> 1);
                                curY = y - ((flags >> 8 & 0xff) >> 1);
                                break;
                            default:
                                break;
                        }
                        result = drawChars(graphics, currentText, offset + segStart, segLen, xOrWidth, curY);
                        y += flags >> 8 & 0xff;
                        if (endIdx != 0 && repeat != 0 && --repeat <= 0) {
                            if ((flags >> 16 & 0xff) == 0) {
                                return y;
                            }
                            return result;
                        }
                    }
                    segStart = segEnd + 2;
                    lineIndex++;
                }
                if (++startLine >= endIdx) {
                    break;
                }
                remaining = highScores[startLine] >> 16;
                offset = highScores[startLine] & 0xffff;
            }
        } else {
            result = x;
            // Without a wrap width the line is drawn whole, measured with real font widths, and
            // the step is lineHeight + 1.
            int lineW = measureLine(startLine);
            switch (flags & 0xff) {
                case 11:
                    x -= lineW >> 1;
                    break;
                case 15:
                    x -= lineW >> 1;
                    y -= lineHeight + 1 >> 1;
                    break;
                default:
                    break;
            }
            if (graphics != null) {
                result = drawChars(graphics, currentText, offset, remaining, x, y);
            }
            y += lineHeight + 1;
        }
        if (graphics != null) {
            if ((flags >> 16 & 0xff) == 0) {
                return y;
            }
            return result;
        }
        // With graphics null the wrapped path returns its row count.
        return lineIndex;
    }

    public static void releaseText() {
        clearImages(currentSprite);
        currentSprite = null;
        clearImages((ImageBank) null);
        nextSprite = null;
        digitChars = null;
        clearTextBuffers();
    }

    private static void clearTextBuffers() {
        currentText = null;
        highScores = null;
    }

    private static int measureLine(int line) {
        if (currentText != null && line < currentText.length) {
            int len = highScores[line] >> 16;
            int off = highScores[line] & 0xffff;
            int width = 0;
            for (int ci = 0; ci < len; ci++) {
                int code;
                if ((code = currentText[off + ci] - 33) == 31) {
                    ci++;
                } else if (code >= 0) {
                    if (code < 90 || currentText[off + ci] != '\ufffd' && currentText[off + ci] != '~') {
                        width += Fonts.font.charWidth(currentText[off + ci]);
                    }
                } else if (code == -1) {
                    width += 6;
                }
            }
            return width;
        }
        return 0;
    }

    public static void initTextRenderer() {
        lineSpacing = 2;
        currentSprite = loadImage(64, 0);
        lineHeight = Fonts.lineHeight;
        // Ten characters hold every digit of any positive int.
        digitChars = new char[10];
    }

    // Replaces the '~' placeholders of the first line holding them with the digits of value, or with text when given.
    private static void fillPlaceholders(int unused1, int unused2, int value, String text) {
        int unusedLocal = 0;
        int patched = 0;
        int charPos;
        if (text == null) {
            // Drawing to null only fills digitChars, least significant digit first, and returns
            // the digit count.
            charPos = drawNumber((Graphics) null, value, 0, 0, 0, -1);
        } else {
            charPos = 0;
        }
        int line = 0;
        while (line < highScores.length) {
            int len = highScores[line] >> 16;
            int off = highScores[line] & 0xffff;
            int col = 0;
            while (true) {
                if (col < len) {
                    if (currentText[off + col] == '~') {
                        patched = 1;
                        if (text == null) {
                            if (--charPos >= 0) {
                                currentText[off + col] = digitChars[charPos];
                            } else {
                                currentText[off + col] = '\ufffd';
                            }
                        } else if (charPos < text.length()) {
                            currentText[off + col] = text.charAt(charPos++);
                        } else {
                            currentText[off + col] = '\ufffd';
                        }
                        col++;
                        continue;
                    }
                    if (patched == 0) {
                        col++;
                        continue;
                    }
                }
                // Only the first run of consecutive '~' is patched. Placeholders are overwritten
                // in place, so a later call fills the next run still holding '~'.
                if (patched == 0) {
                    line++;
                    break;
                }
                return;
            }
        }
    }

    private static int loadText(int id) {
        if (id == 260) {
            System.out.println(new StringBuffer().append("_rscID = ").append(id).toString());
        }
        int resId = id;
        ByteReader reader = openEntry(id);
        ByteReader reader1 = reader;
        ByteReader reader2 = reader;
        ByteReader reader3 = reader2;
        byte[] raw = readBytes(reader, entrySize(reader2.length));
        reader2.data = null;
        System.out.println(new StringBuffer().append("buftmp = ").append(new String(raw)).toString());
        currentText = decodeChars(raw, raw.length);
        // Ids 248 to 361 take their text from GameStrings.entries instead of the decoded resource,
        // which is still read.
        if (id >= 248 && id <= 361) {
            currentText = GameStrings.entries[id - 248].toCharArray();
        }
        return parseLines();
    }

    // Splits the text at '\n' (stopping at '\0'); each entry packs the line length in the high 16 bits and its start offset in the low 16 bits.
    private static int parseLines() {
        if (currentText == null) {
            return 0;
        }
        int length = currentText.length;
        int unused = 0;
        int pos = 0;
        int lines = 0;
        // Lines end at '\n' or at the first '\0'. Trailing text with neither is not counted.
        while (pos < length) {
            char ch;
            if ((ch = currentText[pos++]) == '\n') {
                lines++;
                continue;
            }
            if (ch == '\0') {
                lines++;
                break;
            }
        }
        System.out.println(new StringBuffer().append("nblines = ").append(lines).toString());
        // Example: "ab\ncd\0" gives 2 lines, packed as 2<<16|0 and 2<<16|3. Offsets must fit in 16
        // bits.
        if (lines > 0) {
            highScores = new int[lines];
            int lineIdx = 0;
            int scan = 0;
            highScores[0] = 0;
            while (scan < length) {
                char ch;
                if ((ch = currentText[scan++]) != '\n' && ch != '\0') {
                    continue;
                }
                highScores[lineIdx] |= scan - highScores[lineIdx] - 1 << 16;
                if (++lineIdx < lines) {
                    highScores[lineIdx] = scan;
                }
                if (ch == '\0') {
                    return lines;
                }
            }
            return lines;
        }
        // With no lines, highScores keeps its previous table.
        return lines;
    }

    public static void releaseLoader() {
        if (activeMenu != null) {
            activeMenu.destroy();
            activeMenu = null;
        }
    }

    /**
     * Bits are numbered from the most significant bit of each byte. Example: index 3 with 2 bits
     * per item tests mask 0x02 of bits[base].
     */
    static boolean getBit(byte[] bits, int index, int unused, int bitsPerItem, int base) {
        int bitPos = index * bitsPerItem;
        if ((bits[base + (bitPos >> 3)] & 1 << 7 - bitPos % 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only sets the bit; nothing here clears it.
     */
    static void setBit(byte[] bits, int index, int unused, int bitsPerItem, int base) {
        int bitPos = index * bitsPerItem;
        bits[base + (bitPos >> 3)] |= 1 << 7 - bitPos % 8;
    }

    public static void setSettingBit(int setting, boolean on) {
        byte settings = keyCode2;
        int mask = 0;
        // Settings 8 and 53 use bit 0; every other setting clears bit 0 first. Settings 49, 51, 55
        // and 57 combine two bits (20 = 4|16, 36 = 4|32, 24 = 8|16, 40 = 8|32), so turning one off
        // clears both. An unlisted setting only clears bit 0.
        if (setting != 8 && setting != 53) {
            if (setting == 1) {
                mask = 4;
            } else if (setting == 6) {
                mask = 8;
            } else if (setting == 2) {
                mask = 16;
            } else if (setting == 5) {
                mask = 32;
            } else if (setting == 49) {
                mask = 20;
            } else if (setting == 51) {
                mask = 36;
            } else if (setting == 55) {
                mask = 24;
            } else if (setting == 57) {
                mask = 40;
            }
        } else {
            mask = 1;
        }
        if (setting != 8 && setting != 53) {
            settings &= ~1;
        }
        byte newValue;
        if (on) {
            newValue = (byte) (settings | mask);
        } else {
            newValue = (byte) (settings & ~mask);
        }
        if (keyCode2 != newValue) {
            keyCode2 = newValue;
        }
    }

    /**
     * Little-endian: bytes 01 02 00 00 give 513.
     */
    static int readIntLE(byte[] bytes, int offset) {
        return ((bytes[offset + 3] & 0xff) << 24) + ((bytes[offset + 2] & 0xff) << 16) + ((bytes[offset + 1] & 0xff) << 8)
                + (bytes[offset] & 0xff);
    }

    /**
     * Both ends are inclusive; max must not be below min.
     */
    public static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }
}
