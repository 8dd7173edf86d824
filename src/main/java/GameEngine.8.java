import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameEngine implements Shared, GameStrings {
    static  int frameCounter;
    static  int bufferSize;
    static  byte[] stateBytes;
    static  int currentWave;
    static  byte[] ammoTable;
    static  short[] entryTable;
    static  byte[] dataBytes;
    static  byte[] mapData;
    static  int dirtyFlags;
    public static  int screenHeight;
    public static  int offsetY;
    static  int bitWidth;
    public static  byte[] tileFlags;
    public static  int[] dimensions;
    static  int progressMax;
    private static Graphics graphics;
    private static int bufferHeight;
    private static ImageBank hudSprite;
    private static int bufferWidth;
    private static int[] bestTimes;
    static  int lastKey;
    private static int gridSize;
    private static byte[] bitmapData;
    private static int[] offsets;
    private static int bitPosition;
    private static byte[] bitBuffer;
    private static byte[] archiveBytes;
    private static int[] archiveOffsets;
    protected static PlayerListener listener;
    private static boolean loopMusic;
    private static MIDlet midlet;
    private static boolean isActive;
    protected static Random random;
    private static byte[] pageTable;
    private static int[] pageOffsets;
    private static int maxViewHeight;
    private static int maxViewWidth;
    private static Player musicPlayer = null;

    public static void setTile(int slot, int pixelX, int pixelY, byte tile) {
        // Pixel coordinates carry 8 fractional bits. For example, 6144 >> 8 is 24, which with
        // dimensions[6] = 24 is column 1.
        int mapX = pixelX >> 8;
        int mapY = pixelY >> 8;
        int col = mapX / dimensions[6];
        int row = mapY / dimensions[7];
        // Out-of-range positions are clamped to the nearest edge cell instead of throwing.
        if (col < 0) {
            col = 0;
        } else if (col >= dimensions[1]) {
            col = dimensions[1] - 1;
        }
        if (row < 0) {
            row = 0;
        } else if (row >= dimensions[2]) {
            row = dimensions[2] - 1;
        }
        int index = row * dimensions[1] + col;
        tileFlags[index] = tile;
    }

    private static void setViewport(int ignored, int vw, int vh) {
        if (vw > dimensions[4]) {
            vw = dimensions[4];
        }
        if (vh > dimensions[5]) {
            vh = dimensions[5];
        }
        dimensions[12] = vw;
        dimensions[13] = vh;
        // dimensions[8] and [9] hold the room left to scroll past the viewport. They are never
        // negative, since the viewport was clamped first.
        dimensions[8] = dimensions[4] - dimensions[12];
        dimensions[9] = dimensions[5] - dimensions[13];
    }

    private static byte[] readCompressed(int id) {
        ByteReader reader;
        ByteReader reader1 = reader = openEntry(id);
        ByteReader reader2 = reader;
        byte[] bytes = readBytes(reader1, entrySize(reader.length));
        reader.data = null;
        return bytes;
    }

    private static byte[] readSizedBlock(int id) {
        ByteReader reader;
        // Skips a 4-byte header; a little-endian length then gives the block size.
        readInt(reader = openEntry(id));
        byte[] bytes = readBytes(reader,
                (reader.data[reader.pos++] & 0xFF)
                        + ((reader.data[reader.pos++] & 0xFF) << 8)
                        + ((reader.data[reader.pos++] & 0xFF) << 16)
                        + ((reader.data[reader.pos++] & 0xFF) << 24));
        reader.data = null;
        return bytes;
    }

    private static byte[] readTrimmedBlock(int id) {
        Object unusedObj = null;
        ByteReader reader = openEntry(id);
        // Skips a 7-byte header; the rest of the entry is returned.
        for (int k = 0; k < 7; k++) {
            reader.pos++;
        }
        ByteReader reader1 = reader;
        byte[] bytes = readBytes(reader, entrySize(reader.length) - 7);
        reader.data = null;
        return bytes;
    }

    private static int[] readIntArray(int id) {
        ByteReader reader;
        readInt(reader = openEntry(id));
        int count;
        int[] values = new int[count =
                (reader.data[reader.pos++] & 0xFF)
                        + ((reader.data[reader.pos++] & 0xFF) << 8)
                        + ((reader.data[reader.pos++] & 0xFF) << 16)
                        + ((reader.data[reader.pos++] & 0xFF) << 24)];
        for (int i = 0; i < count; i++) {
            values[i] = (reader.data[reader.pos++] & 0xFF);
            values[i] += (reader.data[reader.pos++] & 0xFF) << 8;
            values[i] += (reader.data[reader.pos++] & 0xFF) << 16;
            values[i] += (reader.data[reader.pos++] & 0xFF) << 24;
        }
        reader.data = null;
        return values;
    }

    private static byte[] readPalette(int id) {
        ByteReader reader;
        readInt(reader = openEntry(id));
        byte[] raw = readBytes(reader, 48);
        byte[] palette;
        // The palette has 16 entries of 3 bytes each (48 total). writeRgb keeps only the low 24
        // bits, so the alpha byte in the packed value is dropped.
        writeRgb(palette = new byte[48], 0,
                (0xFF000000
                        | ((raw[0] & 0xFF) & 0xFF) << 16
                        | ((raw[1] & 0xFF) & 0xFF) << 8
                        | ((raw[2] & 0xFF) & 0xFF)) & 0xFFFFFF);
        for (int i = 1; i < 16; i++) {
            writeRgb(palette, i,
                    0xFF000000
                            | ((raw[i * 3] & 0xFF) & 0xFF) << 16
                            | ((raw[i * 3 + 1] & 0xFF) & 0xFF) << 8
                            | ((raw[i * 3 + 2] & 0xFF) & 0xFF));
        }
        reader.data = null;
        return palette;
    }

    private static short[] readShortArray(int id) {
        ByteReader reader;
        readInt(reader = openEntry(id));
        int count;
        short[] shorts = new short[count =
                (reader.data[reader.pos++] & 0xFF)
                        + ((reader.data[reader.pos++] & 0xFF) << 8)
                        + ((reader.data[reader.pos++] & 0xFF) << 16)
                        + ((reader.data[reader.pos++] & 0xFF) << 24)];
        for (int i = 0; i < count; i++) {
            // Reads little-endian 16-bit values; short arithmetic wraps, so 0x34, 0xFF gives
            // 0xFF34 (negative), and 0x34, 0x12 gives 0x1234.
            shorts[i] = (short) (reader.data[reader.pos++] & 0xFF);
            shorts[i] += (short) ((reader.data[reader.pos++] & 0xFF) << 8);
        }
        reader.data = null;
        return shorts;
    }

    private static char[] decodeChars(byte[] bytes, int length) {
        int pos = 0;
        Object unusedObj = null;
        System.out.println(bytes.length);
        pos++;
        byte mode;
        char[] chars;
        // Mode 0 means plain bytes starting at bytes[1].
        if ((mode = bytes[0]) == 0) {
            chars = new char[length + 1];
            for (int i = 0; i < length - 1; i++) {
                chars[i] = (char) (bytes[pos++] & 0xFF);
            }
            chars[length] = 0;
            return chars;
        }
        // Compressed layout: byte 0 is the symbol-table size, byte 1 the fixed index width, bytes
        // 2-3 the big-endian character count, and the table starts at byte 4.
        byte bitCount = bytes[1];
        int high;
        int count;
        chars = new char[(count = (high = (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF)) + 1];
        setBitStream(bytes);
        // The bit stream starts after the table. For example, mode 10 puts the table in bytes 4-13
        // and the stream at bit 112 (byte 14).
        bitPosition = (mode + 4) << 3;
        int idx;
        for (idx = 0; idx < count; idx++) {
            int bit;
            // A 0 flag selects the unary code; a 1 flag selects a bitCount-bit table index.
            if ((bit = readBits(1)) == 0) {
                // unary-coded index into the symbol table
                int run;
                int bit2;
                // Counts zeros up to bitCount; the terminating 1 is consumed only when the run
                // stops short of bitCount.
                for (run = 0; run < bitCount && (bit2 = readBits(1)) == 0; run++) {
                }
                chars[idx] = (char) (bytes[run + 4] & 0xFF);
            } else {
                chars[idx] = (char) (bytes[readBits(bitCount) + 4] & 0xFF);
            }
        }
        // The result is always null-terminated, one slot past the decoded characters.
        chars[idx] = 0;
        return chars;
    }

    private static int crc32(byte[] bytes, int offset, int count) {
        int crc = -1;
        int remaining = count;
        while (true) {
            int i = offset;
            offset = i + 1;
            int i2 = remaining;
            remaining = i2
                    - 1;
            if (i2 == 0) {
                return crc ^ -1;
            }
            // Table-driven CRC-32 step; bytes[i] is sign-extended, but the & 0xFF keeps only its
            // low byte as the table index.
            crc = crc >>> 8
                    ^ bestTimes[(crc ^ bytes[i])
                            & 0xFF];
        }
    }

    // Rebuilds each PNG with the given palette, optionally inserting a tRNS chunk, and fixes the CRCs
    private static ImageBank buildImageSet(ImageBank bank, byte[] palette, int alphaCount) {
        try {
            int length = bank.images.length;
            ImageBank result = new ImageBank(length);
            for (int i = 0; i < length; i++) {
                ensureLoaded(bank.index + i);
                byte[] rawCopy;
                byte[] src;
                byte[] pal;
                int alphaLen;
                int paletteLen;
                Object unusedA = null;
                Object unusedB = null;
                int unusedInt = 0;
                byte[] out = rawCopy = readEntry(bank.index + i, archiveOffsets, archiveBytes);
                // Byte 33 starts the PLTE length field, right after the 8-byte PNG signature and
                // the 25-byte IHDR chunk; 37 is the PLTE type and 41 its data.
                paletteLen = ((rawCopy[33] & 0xFF) << 24) + ((rawCopy[34] & 0xFF) << 16)
                        + ((rawCopy[35] & 0xFF) << 8) + (rawCopy[36] & 0xFF);
                byte[] outData;
                if (alphaCount != -1) {
                    alphaLen = alphaCount;
                    pal = palette;
                    src = rawCopy;
                    // Chunk size is 4 length + 4 type + alphaLen + 1 data + 4 CRC bytes, so
                    // alphaLen + 13. Only the low length byte is written, so alphaLen + 1 must fit
                    // in one byte.
                    byte[] alphaChunk = new byte[alphaLen + 13];
                    for (int idx = 0; idx < alphaChunk.length; idx++) {
                        alphaChunk[idx] = 0;
                    }
                    alphaChunk[3] = (byte) (alphaLen + 1);
                    alphaChunk[4] = 116;
                    alphaChunk[5] = 82;
                    alphaChunk[6] = 78;
                    alphaChunk[7] = 83;
                    int fill;
                    // Entries below alphaLen are opaque (0xFF); the extra entry at alphaLen is
                    // fully transparent.
                    for (fill = 8; fill < alphaLen + 8; fill++) {
                        alphaChunk[fill] = -1;
                    }
                    alphaChunk[fill] = 0;
                    out = new byte[src.length + alphaChunk.length];
                    // Offset 93 is the end of the PLTE chunk when it holds 48 bytes (41 + 48 + 4),
                    // so the alpha chunk lands directly after the palette.
                    System.arraycopy(src, 0, out, 0, 93);
                    System.arraycopy(alphaChunk, 0, out, 93, alphaChunk.length);
                    System.arraycopy(src, 93, out, 93 + alphaChunk.length, src.length - 93);
                    // The new palette must hold at least paletteLen bytes; otherwise the copy
                    // throws and the original bank is returned.
                    System.arraycopy(pal, 0, out, 41, paletteLen);
                    // PNG CRCs cover type and data but not the length field, hence a start of 4
                    // and a count of length + 4.
                    int alphaCrc = crc32(alphaChunk, 4, alphaChunk[3] + 4);
                    out[93 + alphaChunk.length - 4] = (byte) (alphaCrc >> 24);
                    out[93 + alphaChunk.length - 3] = (byte) ((alphaCrc >> 16) & 0xFF);
                    out[93 + alphaChunk.length - 2] = (byte) ((alphaCrc >> 8) & 0xFF);
                    out[93 + alphaChunk.length - 1] = (byte) alphaCrc;
                } else {
                    out = new byte[rawCopy.length];
                    System.arraycopy(rawCopy, 0, out, 0, rawCopy.length);
                    System.arraycopy(palette, 0, out, 41, paletteLen);
                }
                // The palette bytes were replaced, so the PLTE CRC over its type and data is
                // recomputed and stored big-endian right after the data.
                int crc = crc32(out, 37, paletteLen + 4);
                out[paletteLen + 41] = (byte) (crc >> 24);
                out[paletteLen + 41 + 1] = (byte) ((crc >> 16) & 0xFF);
                out[paletteLen + 41 + 2] = (byte) ((crc >> 8) & 0xFF);
                out[paletteLen + 41 + 3] = (byte) crc;
                outData = out;
                Image image = Image.createImage(outData, 0, outData.length);
                int slot = i;
                ImageBank resultCopy = result;
                result.images[slot] = image;
            }
            return result;
        } catch (Exception e1) {
            return bank;
        }
    }

    /**
     * Frees the sound, tables and buffer; reset(-1) also drops the 'i' archive.
     */
    public static void release() {
        stopMusic();
        random = null;
        bitBuffer = null;
        bestTimes = null;
        clearImages(hudSprite);
        hudSprite = null;
        pageOffsets = null;
        pageTable = null;
        reset(-1);
    }

    private static void clearImages(ImageBank bank) {
        if (bank != null && bank.images != null) {
            for (int i = 0; i < bank.images.length; i++) {
                bank.images[i] = null;
            }
            bank.images = null;
            return;
        }
    }

    public static void reset(int mode) {
        offsets = null;
        bitmapData = null;
        gridSize = -1;
        // Mode 2 keeps the 'i' archive loaded; any other mode drops it as well.
        if (mode != 2) {
            archiveOffsets = null;
            archiveBytes = null;
        }
    }

    private static ImageBank loadImage(int index, int unused) {
        ensureLoaded(index);
        ImageBank bank = new ImageBank(1);
        for (int i = 0; i < 1; i++) {
            byte[] bytes = readEntry(index, archiveOffsets, archiveBytes);
            Image image = Image.createImage(bytes, 0, bytes.length);
            int slot = 0;
            ImageBank bankAlias = bank;
            bank.images[slot] = image;
        }
        // The index lets buildImageSet find the source entries again.
        bank.index = index;
        return bank;
    }

    // Returns the resource kind in bits 16-23 and the first id of its page in the low 16 bits
    private static int findEntry(int id) {
        byte bank = 0;
        int base = 0;
        int spare = 0;
        int length = pageOffsets.length;
        int pos = 0;
        while (pos < length) {
            // pageTable holds 3-byte records: a little-endian 16-bit first id, then a kind byte.
            // The scan picks the last record whose id is not above the requested one. For example,
            // keys 0, 100 and 250 with id 120 give base 100.
            int key = (pageTable[pos * 3] & 0xFF) + ((pageTable[pos * 3 + 1] & 0xFF) << 8);
            if (id > key) {
                base = key;
                pos++;
                continue;
            }
            // The loop has stepped one record past id, so it moves back to the record that
            // contains it. Callers must pass an id no lower than the first key. If id is above
            // every key, the loop ends with kind 0 and base set to the last key.
            if (id < key) {
                pos--;
            } else {
                base = key;
            }
            bank = pageTable[pos * 3 + 2];
            break;
        }
        return (bank & 0xFF) << 16 | base & 0xFFFF;
    }

    private static ByteReader openEntry(int id) {
        ensureLoaded(id);
        return new ByteReader(readEntry(id, offsets, bitmapData), id);
    }

    private static byte[] readEntry(int id, int[] offs, byte[] src) {
        byte[] result = new byte[entrySize(id)];
        // Stored offsets are absolute within the resource file, while the data array starts at
        // offs[0], so offs[0] is subtracted.
        System.arraycopy(src, offs[id - (findEntry(id) & '\uffff')] - offs[0], result, 0, result.length);
        return result;
    }

    private static int entrySize(int id) {
        int page = findEntry(id);
        int local = id - (page & '\uffff');
        char kind;
        int[] table;
        int size;
        // Offsets are indexed by id minus the page's first id. A zero in the next slot marks an
        // empty slot, so the end is taken from the slot after it; size is end minus start.
        return size = ((table = (kind = (char) ((page >> 16) & 0xFF)) == 'i' ? archiveOffsets : offsets)[local + 1] == 0
                ? table[local + 2]
                : table[local + 1])
                - table[local];
    }

    /**
     * Fills bestTimes with the reflected CRC-32 table for polynomial 0xEDB88320 (the int
     * -306674912), the CRC that PNG chunks use.
     */
    private static void initCrcTable() {
        bestTimes = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 8; bit > 0; bit--) {
                if ((crc & 1) == 1) {
                    crc = crc >>> 1 ^ -306674912;
                } else {
                    crc >>>= 1;
                }
            }
            bestTimes[n] = crc;
        }
    }

    public static void init(MIDlet midletArg, int maxWidth, int maxHeight, int extra1, int extra2, int extra3) {
        MIDlet midletCopy = midletArg;
        midlet = midletArg;
        // "/h" is the page table. It goes through the same loader, then moves to pageOffsets and
        // pageTable so later page loads don't overwrite it.
        loadResource("/h");
        pageOffsets = offsets;
        pageTable = bitmapData;
        gridSize = -1;
        random = new Random();
        initCrcTable();
        maxViewWidth = maxWidth;
        maxViewHeight = maxHeight;
        int cellH = 24;
        int cellW = 24;
        // The back buffer is created only once; later init calls keep the existing buffer and its
        // Graphics.
        if (hudSprite == null) {
            // The buffer is the view rounded up to whole 24-pixel cells plus two spare cells. For
            // example, width 176 gives 7 + 2 + 1 = 10 cells, 240 pixels.
            bufferWidth = (maxViewWidth / cellW + 2 +
                    (maxViewWidth % cellW > 0 ? 1 : 0)) * cellW;
            bufferHeight = (maxViewHeight / cellH + 2 +
                    (maxViewHeight % cellH > 0 ? 1 : 0)) * cellH;
            int bufW = bufferWidth;
            int bufH = bufferHeight;
            int w = bufW;
            ImageBank bank = new ImageBank(1);
            ImageBank bankCopy = bank;
            Image image = Image.createImage(w, bufH);
            int slot = 0;
            ImageBank bankCopy2 = bank;
            bank.images[slot] = image;
            hudSprite = bankCopy;
            graphics = bankCopy.images[0].getGraphics();
        }
    }

    private static boolean loadResource(String path) {
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        offsets = null;
        bitmapData = null;
        try {
            // Resource layout: a little-endian entry count, then count + 1 little-endian offsets
            // (the last marks the end), then the data spanning the first to the last offset.
            int count = (stream.readByte() & 0xFF) + ((stream.readByte() & 0xFF) << 8)
                    + ((stream.readByte() & 0xFF) << 16) + ((stream.readByte() & 0xFF) << 24);
            count++;
            offsets = new int[count];
            int index;
            for (index = 0; index < offsets.length; index++) {
                offsets[index] = (stream.readByte() & 0xFF)
                        + ((stream.readByte() & 0xFF) << 8) + ((stream.readByte() & 0xFF) << 16)
                        + ((stream.readByte() & 0xFF) << 24);
            }
            int size;
            bitmapData = new byte[size = offsets[index - 1] - offsets[0]];
            int total = 0;
            if (path == "/t" || path.equals("/t")) {
                System.out.println("start");
            }
            int read;
            // read may return fewer bytes than asked, so the loop repeats until the buffer is full
            // or the stream ends.
            do {
                read = stream.read(bitmapData, total, bitmapData.length - total);
                if (path == "/t" || path.equals("/t")) {
                    System.out.println(total);
                }
                total += read;
            } while (read != -1 && total < bitmapData.length);
            if (path == "/t" || path.equals("/t")) {
                System.out.println("end");
            }
        } catch (IOException e1) {
        }
        System.gc();
        return true;
    }

    private static void ensureLoaded(int id) {
        String prefix = "/";
        int page = findEntry(id);
        char kind;
        String path = prefix + (kind = (char) ((page >> 16) & 0xFF));
        if (kind == 'i') {
            // The 'i' resource is loaded once and kept in its own fields. loadResource overwrites
            // offsets and bitmapData, so the current page is saved and restored around it.
            if (archiveOffsets == null) {
                int[] savedOffsets = offsets;
                byte[] savedBitmap = bitmapData;
                loadResource(path);
                archiveOffsets = offsets;
                archiveBytes = bitmapData;
                offsets = savedOffsets;
                bitmapData = savedBitmap;
            }
            return;
        }
        int local = page & '\uffff';
        // Other kinds keep one page cached, keyed by its first id in gridSize; -1, set by reset
        // and init, forces a reload.
        if (gridSize != local) {
            offsets = null;
            bitmapData = null;
            gridSize = local;
            loadResource(path);
        }
    }

    private static synchronized void playMidi(MIDlet midletArg, String path) {
        try {
            // Player state 0 is CLOSED and 300 is PREFETCHED. A track in any other state, such as
            // STARTED (400), is left playing, and nothing starts while paused.
            if (!isActive && (musicPlayer == null ||
                    musicPlayer.getState() == 0 || musicPlayer.getState() == 300)) {
                stopMusic();
                musicPlayer = Manager.createPlayer(midletArg.getClass().getResourceAsStream(path), "audio/midi");
                // The listener is attached before prefetch and start, so none of their events are
                // missed.
                if (listener != null) {
                    musicPlayer.addPlayerListener(listener);
                }
                musicPlayer.prefetch();
                if (loopMusic) {
                    musicPlayer.setLoopCount(-1);
                } else {
                    musicPlayer.setLoopCount(1);
                }
                musicPlayer.start();
            }
        } catch (Exception e1) {
        }
    }

    private static void drawTile(TileLayer layer, int x, int y, int tile, int flip) {
        int tw = layer.info[2];
        int th = layer.info[3];
        // Tile numbers are 1-based here.
        tile--;
        // The destination is snapped down to the tile grid; the source tile is picked row-major
        // from a sheet that is cols tiles wide.
        int dx = x / tw * tw;
        int dy = y / th * th;
        int cols = layer.bank.images[0].getWidth() / tw;
        int sy = tile / cols * th;
        int sx = tile % cols * tw;
        // The low two bits select one of the Sprite transforms 0-3; anchor 20 is TOP | LEFT.
        graphics.drawRegion(layer.bank.images[0], sx, sy, tw, th, flip & 3, dx, dy, 20);
    }

    private static int readBits(int count) {
        int value = 0;
        for (int i = 1; i <= count; i++) {
            int byteIdx = bitPosition >> 3;
            // Bits are read most significant first within each byte and assembled most significant
            // first. For example, byte 0xA0 at position 0 with readBits(3) gives 5.
            value += (bitBuffer[byteIdx] >> 7 - (bitPosition - (byteIdx << 3))
                    & 1) << count - i;
            bitPosition++;
        }
        return value;
    }

    private static byte[] readBytes(ByteReader reader, int count) {
        Object unused = null;
        byte[] bytes = new byte[count];
        System.arraycopy(reader.data, reader.pos, bytes, 0, bytes.length);
        reader.pos += count;
        return bytes;
    }

    private static int readInt(ByteReader reader) {
        return (reader.data[reader.pos++] & 0xFF)
                + ((reader.data[reader.pos++] & 0xFF) << 8)
                + ((reader.data[reader.pos++] & 0xFF) << 16)
                + ((reader.data[reader.pos++] & 0xFF) << 24);
    }

    public static void setTileValue(TileLayer layer, int x, int y, int low, int high, boolean redraw) {
        // The cell packs low into the low byte and high into the high byte; info[0] is the row
        // length in cells.
        layer.cells[y * layer.info[0] + x] = (short) ((high & 0xFF) << 8 | low & 0xFF);
        if (!redraw) {
            return;
        }
        int width = hudSprite.images[0].getWidth();
        int height = hudSprite.images[0].getHeight();
        int tileW = layer.info[2];
        int tileH = layer.info[3];
        int px = x * tileW;
        int py = y * tileH;
        int camX = layer.info[4] / tileW * tileW;
        int camY = layer.info[5] / tileH * tileH;
        // The back buffer wraps: the position relative to the tile-aligned camera, plus the scroll
        // offset, taken modulo the buffer size. Adding width or height first keeps the remainder
        // non-negative for offsets down to minus one buffer size.
        drawTile(layer, (layer.scrollX + (px - camX) + width) % width, (layer.scrollY + (py - camY) + height) % height, low & 0xFF, low >> 8 & 0xFF);
    }

    private static void setBitStream(byte[] buffer) {
        bitBuffer = buffer;
        bitPosition = 0;
    }

    private static void writeRgb(byte[] bytes, int index, int rgb) {
        int at = index * 3;
        bytes[at] = (byte) ((rgb >> 16) & 0xFF);
        bytes[at + 1] = (byte) ((rgb >> 8) & 0xFF);
        bytes[at + 2] = (byte) rgb;
    }

    private static synchronized boolean setPaused(boolean paused) {
        try {
            if (paused) {
                // isActive means paused here. Non-looping music is discarded; looping music is
                // only stopped so it can resume later.
                isActive = true;
                if (!loopMusic) {
                    stopMusic();
                } else if (musicPlayer != null) {
                    musicPlayer.stop();
                }
            } else {
                isActive = false;
                if (loopMusic) {
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                }
            }
        } catch (Exception e1) {
        }
        return isActive;
    }

    private static void setOffset(TileLayer layer, int viewW, int viewH) {
        layer.viewWidth = viewW;
        layer.viewHeight = viewH;
    }

    private static synchronized void stopMusic() {
        // Each step has its own try, so one failure does not skip the rest; the reference is
        // cleared regardless.
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e1) {
            }
            try {
                musicPlayer.deallocate();
            } catch (Exception e1) {
            }
            try {
                musicPlayer.close();
            } catch (Exception e1) {
            }
            try {
                if (listener != null) {
                    musicPlayer.removePlayerListener(listener);
                }
            } catch (Exception e1) {
            }
            musicPlayer = null;
        }
    }

    public static boolean togglePause() {
        // Returns the new paused state.
        return setPaused(!isActive);
    }

    private static void writeBits(int value, int count) {
        int unusedA = 0;
        int unusedB = 0;
        for (int i = 1; i <= count; i++) {
            int byteIdx = bitPosition >> 3;
            // Uses the same bit order as readBits; only the addressed bit of each byte changes.
            byte mask = (byte) (1 << 7 - (bitPosition - (byteIdx << 3)));
            if ((value & 1 << count - i) != 0) {
                bitBuffer[byteIdx] = (byte) (bitBuffer[byteIdx] | mask);
            } else {
                bitBuffer[byteIdx] = (byte) (bitBuffer[byteIdx] & (byte) (255 ^ mask));
            }
            bitPosition++;
        }
    }
}
