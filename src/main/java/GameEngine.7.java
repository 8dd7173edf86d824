final class GameEngine implements Shared, GameStrings {

    static int dirtyFlag;
    private static int bufferWidth;     // wrap-around width of the tile layer buffer
    private static int bufferHeight;    // wrap-around height of the tile layer buffer
    static int bufferSize;
    static int frameCounter;
    static int dirtyFlags;
    static byte[] dataBytes;
    static byte[] ammoTable;
    static short[] entryTable;
    private static byte[] levelBytes;   // loadLayer — raw level data bytes, kept while layers remain
    private static int loadCursor;      // loadLayer — resume position (high16=layer, low16=offset)
    private static int lastLevel;       // loadLayer — 16-bit header value, present when header bit 0 is set
    public static byte[] tileFlags;      // per-tile flags (bits[1:0]=type)
    private static ImageBank[] layerImages; // loadLayer — one ImageBank per layer (tile atlas)
    private static int bonusIndex;      // loadLayer — header byte, present when header bit 1 is set
    private static int fadeLevel;       // loadLayer — total number of layers in this map
    public static TileLayer[] effects;   // rendering buffer per layer
    public static int[] dimensions;    // map dimensions table (35 ints per layer)
    public static int cameraLeft;     // entity record count (entityData.length = cameraLeft * 5)
    public static short[] entityData;   // entity records (5 shorts × cameraLeft)
    public static int focusIndex;    // countObjectsInArea — value of the first overlapping 0x6000 entity
    public static int counter;   // countObjectsInArea — value of the first overlapping 0x4000 entity
    public static int lastTile;    // countObjectsInArea — record index << 16 | value of the first overlapping 0xA000 entity
    private static int bitPosition;   // bit offset into the current layer stream

    private static int maxViewHeight;   // upper bound applied to visible height
    private static int maxViewWidth;    // upper bound applied to visible width

    // Little-endian 16-bit read from bytes 2..3 of the buffer.
    static int readShortLE(byte[] buf, int off) {
        return (buf[3] & 0xFF) << 8 | buf[2] & 0xFF;
    }

    // Raw little-endian 32-bit write at four byte offsets.
    static void writeIntLE(byte[] buf, int off, int val) {
        // The lowest byte goes at off. Example: 0x11223344 is stored as 44 33 22 11.
        buf[off + 3] = (byte) (val >>> 24);
        buf[off + 2] = (byte) (val >> 16);
        buf[off + 1] = (byte) (val >> 8);
        buf[off] = (byte) val;
    }

    // Little-endian 16-bit write into bytes 2..3 of the buffer.
    static void writeShortLE(byte[] buf, int off, short val) {
        buf[2] = (byte) val;
        buf[3] = (byte) (val >> 8);
    }


    // =========================================================================
    // COLLISIONS — tile queries against the tile-flag grid.
    //   collectBlockedTiles: writes every type-2 tile overlapped by a pixel
    //                        rect into `out` (tile index << 8 | flags >> 2);
    //                        with a null `out` only counts them
    //   getWalkMask        : starts at -1 and clears 0x10 for the tile under
    //                        the position and 0x1/0x4/0x2/0x8 for the tiles
    //                        above/below/right/left, wherever the tile type is 0
    //   getTileType        : returns the tile-type field (bits 0-1 of the flag
    //                        byte) for the tile under a world position, or 1
    //                        outside the map
    // =========================================================================

    public static int collectBlockedTiles(int unusedMapDim, int[] out, int x1, int y1, int x2, int y2) {
        // Inputs are 8-bit fixed point. >>8 gives pixels, and dividing by the tile size gives the
        // cell. Example: 0x1480 is pixel 20, which is cell 1 with 16-pixel tiles.
        int leftTile = x1 >> 8;
        int rightTile = x2 >> 8;
        int topTile = y1 >> 8;
        int bottomTile = y2 >> 8;
        int leftCell = leftTile / dimensions[6];
        int topCell = topTile / dimensions[7];
        int rightCell = rightTile / dimensions[6];
        int bottomCell = bottomTile / dimensions[7];
        // Clamping maps a rect that is partly off the map onto its edge cells.
        if (leftCell < 0) {
            leftCell = 0;
        } else if (leftCell >= dimensions[1]) {
            leftCell = dimensions[1] - 1;
        }
        if (rightCell < 0) {
            rightCell = 0;
        } else if (rightCell >= dimensions[1]) {
            rightCell = dimensions[1] - 1;
        }
        if (topCell < 0) {
            topCell = 0;
        } else if (topCell >= dimensions[2]) {
            topCell = dimensions[2] - 1;
        }
        if (bottomCell < 0) {
            bottomCell = 0;
        } else if (bottomCell >= dimensions[2]) {
            bottomCell = dimensions[2] - 1;
        }
        int hits = 0;
        for (int row = topCell; row <= bottomCell; row++) {
            for (int col = leftCell; col <= rightCell; col++) {
                int idx = row * dimensions[1] + col;
                int flags;
                // Type 2 counts as blocked. Each entry keeps the cell index above bit 8 and the
                // other six flag bits below.
                if (((flags = tileFlags[idx] & 0xFF) & 0x3) == 0x2) {
                    // With a null out, each row stops at its first hit, so the result counts rows
                    // that contain a blocked tile.
                    if (out == null) {
                        hits++;
                        break;
                    }
                    // A full out ends each remaining row at its first hit, so hits never exceeds
                    // out.length.
                    if (hits >= out.length) break;
                    out[hits++] = idx << 8 | flags >> 2;
                }
            }
        }
        return hits;
    }

    public static int getWalkMask(int unusedMapDim, int x, int y, boolean solidOnly) {
        // Every bit starts set. A neighbour outside the map leaves its bit set.
        int mask = -1;
        int col = (x >> 8) / dimensions[6];
        int row = (y >> 8) / dimensions[7];
        if (col < dimensions[1] && row < dimensions[2]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -17;
        }
        if (--row >= 0) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -2;
        }
        // Steps from the row above to the row below, then back to the centre row for the side
        // checks.
        row += 2;
        if (row < dimensions[2]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -5;
        }
        row--;
        col++;
        if (row >= 0 && col < dimensions[1]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -3;
        }
        col -= 2;
        if (row >= 0 && col >= 0 && col < dimensions[1]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -9;
        }
        return mask;
    }

    private static void reset() {
        entityData = null;
        cameraLeft = 0;
        tileFlags = null;
        // Each bank's images are cleared before the reference is dropped.
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i += 1)
                for (int j = 0; j < 1; j++) {
                    clearImages(layerImages[i + j]);
                    layerImages[i + j] = null;
                }
            layerImages = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].cells = null;
                    effects[i].info = null;
                    effects[i].bank = null;
                }
                effects[i] = null;
            }
            effects = null;
        }
        dimensions = null;
    }

    public static int getTileType(int unusedMapDim, int x, int y) {
        int tx = x >> 8;
        int ty = y >> 8;
        int col = tx / dimensions[6];
        int row = ty / dimensions[7];
        // Positions outside the map report type 1.
        if (col >= 0 && col <= dimensions[1] - 1 && row >= 0 && row <= dimensions[2] - 1) {
            int idx = row * dimensions[1] + col;
            return tileFlags[idx] & 0x3;
        } else return 1;
    }

    public static int countObjectsInArea(int x1, int y1, int x2, int y2) {
        int screenX1 = x1 >> 8;
        int screenX2 = x2 >> 8;
        int screenY1 = y1 >> 8;
        int screenY2 = y2 >> 8;
        int count = 0;
        int r = 0;
        int idx = 0;
        focusIndex = -1;
        counter = -1;
        lastTile = -1;
        // Each record is 5 shorts: a 3-bit type with a 13-bit value, then left, top, right and
        // bottom in pixels.
        for (; r < cameraLeft; r++) {
            int type;
            // These four types are never counted and are skipped whole.
            if ((type = (entityData[idx] & 0xE000)) == 0x0 || type == 0x2000 || type == 0xE000 || type == 0x8000) idx += 5;
            else {
                int value = entityData[idx++] & 0x1FFF;
                int recLeft = entityData[idx++];
                int recRight = entityData[idx++];
                int recTop = entityData[idx++];
                int recBottom = entityData[idx++];
                // This is an inclusive overlap test between the query rect and the record's box.
                if (screenX2 >= recLeft && screenY2 >= recRight && screenX1 <= recTop && screenY1 <= recBottom)
                    switch (type) {
                        case 0x4000:
                            // A value with bit 0x1000 set is never taken.
                            if (counter == -1 && (value & 0x1000) == 0) {
                                counter = value;
                                count++;
                            }
                            break;
                        case 0xA000:
                            if (lastTile == -1) {
                                // The record index is packed above the 13-bit value, so callers
                                // can recover both.
                                lastTile = r << 16 | (value & 0xFFFF);
                                count++;
                            }
                            break;
                        case 0x6000:
                            if (focusIndex == -1) {
                                focusIndex = value;
                                count++;
                            }
                            break;
                    }
            }
        }
        // At most 3 are counted, one per kind.
        return count;
    }

    // Loads one map layer per call; returns true while further layers remain.
    private static boolean loadLayer(int levelIndex, int flags) {
        int off, curLayer;
        // The first call parses the header and allocates the per-layer arrays. Later calls resume
        // from loadCursor.
        if (levelBytes == null) {
            lastLevel = bonusIndex = -1;
            int levelIndex2 = levelIndex;
            ByteReader loadLevelEntry;
            if ((loadLevelEntry = openEntry(levelIndex)) == null) return false;
            levelBytes = readBytes((loadLevelEntry), entrySize(loadLevelEntry.length));
            loadLevelEntry.data = null;
            curLayer = off = 0;
            loadCursor = 0;
            // Level data is big-endian. It holds a 16-bit flag word and a layer count byte, then
            // an optional 16-bit value (bit 0) and an optional byte (bit 1).
            int headerBits = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
            off++;
            off++;
            fadeLevel = levelBytes[off++] & 0xFF;
            if ((headerBits & 0x1) != 0) {
                lastLevel = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
                off++;
                off++;
            }
            if ((headerBits & 0x2) != 0) bonusIndex = levelBytes[off++] & 0xFF;
            effects = new TileLayer[fadeLevel];
            layerImages = new ImageBank[fadeLevel];
            dimensions = new int[fadeLevel * 35];
            // Only layer 0's flag word starts at 1. Every layer may gain 0x2 and 0x4 below.
            dimensions[0] = 1;
        } else {
            off = loadCursor & 0xFFFF;
            curLayer = loadCursor >> 16;
        }
        if (fadeLevel == 0) return false;
        int layer = curLayer;
        // Each layer record holds 16-bit image flags, a 16-bit map entry index and a mode byte,
        // plus a 16-bit palette size when image flag bit 0 is set.
        int imgFlags = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
        off++;
        off++;
        int layerOff = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
        off++;
        off++;
        int mode = levelBytes[off++] & 0xFF;
        ImageBank srcBank = loadImage(mode, 0);
        if ((imgFlags & 0x1) != 0) {
            int tableSize = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
            off++;
            off++;
            byte[] rc = readPalette(tableSize);
            // The recoloured bank replaces the source, whose images are released right after the
            // copy is built.
            layerImages[layer] = buildImageSet(srcBank, rc, -1);
            clearImages(srcBank);
        } else layerImages[layer] = srcBank;
        ByteReader loadMapEntry = openEntry(layerOff);
        byte[] data = readBytes(loadMapEntry, entrySize(loadMapEntry.length));
        loadMapEntry.data = null;
        setBitStream(data);
        // Bit reading starts at bit 0x38 = 56, just past the seven header bytes data[0..6].
        bitPosition = 0x38;
        // data[0..6] hold the width and height in cells, the zoom, the bits per tile value, the
        // tile-size flags, then the tile width and height.
        byte cellWidth = data[0];
        byte cellHeight = data[1];
        byte zoomLevel = data[2];
        byte displayStyle = data[3];
        byte tileW = data[4];
        dimensions[layer * 35 + 6] = data[5];
        dimensions[layer * 35 + 7] = data[6];
        // When bit 0 is set, bytes 5 and 6 are powers of two. Example: 4 gives 16-pixel tiles.
        if ((tileW & 0x1) != 0) {
            dimensions[layer * 35 + 6] = 1 << dimensions[layer * 35 + 6];
            dimensions[layer * 35 + 7] = 1 << dimensions[layer * 35 + 7];
        }
        int bd = 2;
        // Bit 1 adds a third per-cell flag bit, and bit 2 of that field skips the cell.
        if ((tileW & 0x2) != 0) {
            dimensions[layer * 35] |= 0x2;
            bd++;
        }
        dimensions[layer * 35 + 17] = 0;
        dimensions[layer * 35 + 1] = cellWidth;
        dimensions[layer * 35 + 2] = cellHeight;
        // Index 3 holds the cell count, and indexes 4 and 5 hold the map size in pixels. Example:
        // 20 cells of 16 pixels give 320.
        dimensions[layer * 35 + 3] = cellWidth * cellHeight;
        dimensions[layer * 35 + 4] = cellWidth * dimensions[layer * 35 + 6];
        dimensions[layer * 35 + 5] = cellHeight * dimensions[layer * 35 + 7];
        effects[layer] = new TileLayer(dimensions[layer * 35 + 1], dimensions[layer * 35 + 2], layerImages[layer], dimensions[layer * 35 + 6], dimensions[layer * 35 + 7]);
        dimensions[layer * 35 + 10] = 0;
        dimensions[layer * 35 + 11] = 0;
        // Each cell reads displayStyle value bits, then bd flag bits when zoom is set. The read
        // order must match the data exactly, or every later cell is misread.
        if (zoomLevel > 0) {
            dimensions[layer * 35] |= 0x4;
            // Index 14 holds the number of tiles per row in the atlas image.
            dimensions[layer * 35 + 14] = layerImages[layer].images[0].getWidth() / dimensions[layer * 35 + 6];
            layerImages[layer].images[0].getHeight();
            int k = (zoomLevel + 1) * dimensions[layer * 35 + 6];
            // Index 15 works out to zoomLevel + 1, because k is divided back by the tile width.
            dimensions[layer * 35 + 15] = k / dimensions[layer * 35 + 6];
            for (int i = 0; i < dimensions[layer * 35 + 2]; i++)
                for (int j = 0; j < dimensions[layer * 35 + 1]; j++) {
                    int v = readBits(displayStyle);
                    int tf = readBits(bd);
                    int tileFlip = 0;
                    // Flip bits apply only to non-empty tiles: flag bit 0 gives 2 and flag bit 1
                    // gives 1.
                    if (v != 0 && (tf & 0x3) != 0) {
                        if ((tf & 0x1) != 0) tileFlip = 2;
                        if ((tf & 0x2) != 0) tileFlip |= 1;
                    }
                    // A skipped cell keeps whatever the TileLayer constructor left in it.
                    if ((tf & 0x4) == 0) setTileValue(effects[layer], j, i, v, tileFlip, false);
                }
        } else {
            dimensions[layer * 35] &= -5;
            for (int i = 0; i < dimensions[layer * 35 + 2]; i++) {
                for (int j = 0; j < dimensions[layer * 35 + 1]; j++) {
                    int v = readBits(displayStyle);
                    setTileValue(effects[layer], j, i, v, 0, false);
                }
            }
        }
        setBitStream(null);
        dimensions[layer * 35 + 34] = mode;
        // Entity records follow only the first layer's record, so the offset must pass them before
        // the cursor is saved.
        if (layer == 0) {
            int p = off;
            byte[] src = levelBytes;
            cameraLeft = src[(p)] & 0xFF;
            p++;
            // Each entity takes 7 bytes. These are a 16-bit type|value, a 16-bit x and y, then
            // 8-bit width and height, all doubled; width and height become right/bottom edges.
            // Example: x 10, width 5 gives 20..30.
            entityData = new short[cameraLeft * 5];
            for (int i = 0, o = 0; i < cameraLeft; i++, o += 5) {
                entityData[o + 0] = (short) ((src[(p)] & 0xFF) << 8 | src[(p + 1)] & 0xFF);
                p++;
                p++;
                entityData[o + 1] = (short) (((src[(p)] & 0xFF) << 8 | src[(p + 1)] & 0xFF) << 1);
                p++;
                p++;
                entityData[o + 2] = (short) (((src[(p)] & 0xFF) << 8 | src[(p + 1)] & 0xFF) << 1);
                p++;
                p++;
                entityData[o + 3] = (short) (entityData[o + 1] + ((src[(p++)] & 0xFF) << 1));
                entityData[o + 4] = (short) (entityData[o + 2] + ((src[(p++)] & 0xFF) << 1));
            }
            off = p;
        }
        layer++;
        if (layer >= fadeLevel) {
            // Dropping levelBytes makes the next call start a fresh level.
            levelBytes = null;
            return false;
        } else {
            // The cursor packs the next layer in the high 16 bits and the byte offset in the low
            // 16, so offsets into the level data must stay below 65536 to survive a resume.
            loadCursor = layer << 16 | off & 0xFFFF;
            return true;
        }
    }

    // =========================================================================
    // Conversions from world to camera-relative coordinates of the first
    // layer; the *Fine variants take and return 8-bit fixed-point values.
    // =========================================================================

    private static int localX(int tileIndex, int x) {
        return x - dimensions[10];
    }

    public static int localY(int tileIndex, int y) {
        return y - dimensions[11];
    }

    public static int localXFine(int tileIndex, int x) {
        // The fraction is dropped. Example: 0x2A80 with a camera at 10 gives pixel 32, returned as
        // 0x2000.
        int src = (x >> 8);
        src -= dimensions[10];
        src <<= 8;
        return src;
    }

    public static int localYFine(int tileIndex, int y) {
        int src = (y >> 8);
        src -= dimensions[11];
        src <<= 8;
        return src;
    }

    // Moves the camera of the first layer (centred unless isTopLeft, optionally
    // clamped to the map) and redraws the tiles that scroll into view.
    public static void scrollTo(int tileIndex, int cameraX, int cameraY, boolean isTopLeft, boolean clamp) {
        dimensions[10] = cameraX;
        dimensions[11] = cameraY;
        if (!isTopLeft) {
            // For a centred camera, shift by half the viewport size held in dimensions[12] and
            // [13].
            dimensions[10] -= (dimensions[12] >> 1);
            dimensions[11] -= (dimensions[13] >> 1);
        }
        if (clamp) {
            if (dimensions[10] < 0) dimensions[10] = 0;
            else if (dimensions[10] > dimensions[8]) dimensions[10] = dimensions[8];
            if (dimensions[11] < 0) dimensions[11] = 0;
            else if (dimensions[11] > dimensions[9]) dimensions[11] = dimensions[9];
        }
        TileLayer source = effects[0];
        int mapLeft = dimensions[10];
        int mapTop = dimensions[11];
        int vpWidth = dimensions[12];
        int vpHeight = dimensions[13];
        int newMapLeft = mapLeft;
        int newMapTop = mapTop;
        int width = vpWidth;
        int height = vpHeight;
        if (width > maxViewWidth) width = maxViewWidth;
        if (height > maxViewHeight) height = maxViewHeight;
        // While info[10] holds Integer.MAX_VALUE, the previous position is not copied in, so dx
        // overflows far past one cell and forces a full redraw.
        if (source.info[10] != Integer.MAX_VALUE) {
            source.info[10] = source.info[4];
            source.info[11] = source.info[5];
        }
        source.info[4] = newMapLeft;
        source.info[5] = newMapTop;
        source.info[6] = width;
        source.info[7] = height;
        int cellW = source.info[2];
        int cellH = source.info[3];
        int x = source.info[4];
        int y = source.info[5];
        int width2 = source.info[6];
        int height2 = source.info[7];
        // When the view lies wholly outside the map, nothing is drawn and the previous position is
        // left unchanged.
        if (x >= source.info[8] || y >= source.info[9] || x + width2 <= 0 || y + height2 <= 0) return;
        else {
            int dx = x - source.info[10], dy = y - source.info[11];
            if (dx == 0 && dy == 0) return;
            boolean redrawAll = false;
            // A move of more than one cell on either axis redraws the whole view. Smaller moves
            // patch only the newly exposed strip.
            if ((dx < -cellW) || (dx > cellW) || (dy < -cellH) || (dy > cellH)) redrawAll = true;
            // Map edges the view was clipped against: 1 = left, 2 = right, 4 = bottom, 8 = top.
            int edgeMask = 0;
            if (x < 0) {
                width2 += x;
                x = 0;
                edgeMask |= 0x1;
            }
            if (y < 0) {
                height2 += y;
                y = 0;
                edgeMask |= 0x8;
            }
            if (x + width2 >= source.info[8]) {
                width2 = source.info[8] - x;
                edgeMask |= 0x2;
            }
            if (y + height2 >= source.info[9]) {
                height2 = source.info[9] - y;
                edgeMask |= 0x4;
            }
            if (redrawAll) {
                int viewH = height2;
                int viewW = width2;
                int viewY = y;
                int viewX = x;
                TileLayer dst1 = source;
                int minTX = viewX / dst1.info[2], minTY = viewY / dst1.info[3];
                int maxTX = (viewX + viewW - 1) / dst1.info[2], maxTY = (viewY + viewH - 1) / dst1.info[3];
                int idx = minTY * dst1.info[0];
                // The buffer origin is rounded up to a whole cell. Example: origin 20 with
                // 16-pixel cells gives 32.
                dst1.bufferX = ((dst1.originX + dst1.info[2] - 1) / dst1.info[2]) * dst1.info[2];
                dst1.bufferY = ((dst1.originY + dst1.info[3] - 1) / dst1.info[3]) * dst1.info[3];
                int bankY = dst1.bufferY;
                for (int ty = minTY; ty <= maxTY; ty++) {
                    int bankX = dst1.bufferX;
                    for (int tx = minTX; tx <= maxTX; tx++) {
                        short v = dst1.cells[idx + tx];
                        drawTile(dst1, bankX, bankY, v & 0xFF, v >> 8 & 0xFF);
                        bankX += dst1.info[2];
                    }
                    idx += dst1.info[0];
                    bankY += dst1.info[3];
                }
                // Then it is offset by the view's sub-cell remainder, so the buffer lines up with
                // the view's pixel position.
                dst1.bufferX += viewX % dst1.info[2];
                dst1.bufferY += viewY % dst1.info[3];
                dst1.spanWidth = viewW;
                dst1.spanHeight = viewH;
                dst1.wrapHeight = 0;
                dst1.wrapWidth = 0;
                dst1.drawnLeft = (viewX / dst1.info[2]) * dst1.info[2];
                dst1.drawnTop = (viewY / dst1.info[3]) * dst1.info[3];
                // The drawn bounds are the view rounded out to cell edges. Example: pixels 40..100
                // with 16-pixel cells give 32..112.
                dst1.drawnRight = ((viewX + viewW) + (((viewX + viewW) % dst1.info[2] > 0) ? dst1.info[2] : 0)) / dst1.info[2] * dst1.info[2];
                dst1.drawnBottom = ((viewY + viewH) + (((viewY + viewH) % dst1.info[3] > 0) ? dst1.info[3] : 0)) / dst1.info[3] * dst1.info[3];
            } else {
                // Small step: shift the wrap-around origin and draw only the newly exposed column/row.
                int vis_h = height2;
                int vis_w = width2;
                int vis_y = y;
                int vis_x = x;
                int y2 = dy;
                int x2 = dx;
                TileLayer dst1 = source;
                int vert_minTX = 0;
                int draw_x = 0;
                int draw_y = 0;
                int minTX = 0;
                int redraw = 0;
                int horiz_redraw = 0;
                int vert_redraw = 0;
                int cellW2 = dst1.info[2];
                int cellH2 = dst1.info[3];
                // Adding bufferWidth before the modulo keeps the origin non-negative on leftward
                // steps, as long as a step is smaller than the buffer width.
                dst1.bufferX = ((dst1.bufferX + x2) + bufferWidth) % bufferWidth;
                dst1.bufferY = ((dst1.bufferY + y2) + bufferHeight) % bufferHeight;
                if (x2 > 0) {
                    // A new column is drawn only once the view reaches the drawn area's right edge
                    // and was not clipped against the map's right side.
                    horiz_redraw = (((vis_x >= dst1.drawnRight - vis_w)) && (((edgeMask & 0x2) == 0))) ? 1 : 0;
                    vert_minTX = (vis_x + vis_w) / cellW2;
                    // The exposed column sits one view width past the new origin in the wrap
                    // buffer.
                    draw_x = (dst1.bufferX + vis_w + bufferWidth) % bufferWidth;
                } else if (x2 < 0) {
                    horiz_redraw = (((vis_x < dst1.drawnLeft)) && (((edgeMask & 0x1) == 0))) ? 1 : 0;
                    vert_minTX = vis_x / cellW2;
                    draw_x = dst1.bufferX;
                }
                if (x2 != 0) {
                    // Span is the part of the view before the wrap buffer's edge; wrap is the
                    // rest, taken from the buffer's start. Example: buffer 256, origin 200, view
                    // 176 gives span 56 and wrap 120.
                    dst1.spanWidth = bufferWidth - dst1.bufferX;
                    if (dst1.spanWidth >= vis_w) {
                        dst1.spanWidth = vis_w;
                        dst1.wrapWidth = 0;
                    } else dst1.wrapWidth = vis_w - dst1.spanWidth;
                    if (horiz_redraw != 0) {
                        // minTX holds a row index here, and vert_minTX holds the column being
                        // drawn.
                        minTX = vis_y / cellH2;
                        int maxTX = (vis_y + vis_h - 1) / cellH2;
                        draw_y = dst1.bufferY;
                        int idx = minTX * dst1.info[0];
                        for (int ty = minTX; ty <= maxTX; ty++) {
                            short v = dst1.cells[idx + vert_minTX];
                            drawTile(dst1, draw_x, draw_y, v & 0xFF, v >> 8 & 0xFF);
                            idx += dst1.info[0];
                            draw_y = (draw_y + cellH2 + bufferHeight) % bufferHeight;
                        }
                        redraw = 1;
                    }
                }
                if (y2 > 0) {
                    vert_redraw = (((vis_y >= dst1.drawnBottom - vis_h)) && (((edgeMask & 0x4) == 0))) ? 1 : 0;
                    // minTX now holds the row of the newly exposed strip.
                    minTX = (vis_y + vis_h) / cellH2;
                    draw_y = (dst1.bufferY + vis_h + bufferHeight) % bufferHeight;
                } else if (y2 < 0) {
                    vert_redraw = (((vis_y < dst1.drawnTop)) && (((edgeMask & 0x8) == 0))) ? 1 : 0;
                    minTX = vis_y / cellH2;
                    draw_y = dst1.bufferY;
                }
                if (y2 != 0) {
                    dst1.spanHeight = bufferHeight - dst1.bufferY;
                    if (dst1.spanHeight >= vis_h) {
                        dst1.spanHeight = vis_h;
                        dst1.wrapHeight = 0;
                    } else dst1.wrapHeight = vis_h - dst1.spanHeight;
                    if (vert_redraw != 0) {
                        int maxTX = vis_x / dst1.info[2];
                        int maxTY = (vis_x + vis_w - 1) / dst1.info[2];
                        int draw_x2 = dst1.bufferX;
                        int idx = minTX * dst1.info[0];
                        for (int tx = maxTX; tx <= maxTY; tx++) {
                            short v = dst1.cells[idx + tx];
                            drawTile(dst1, draw_x2, draw_y, v & 0xFF, v >> 8 & 0xFF);
                            draw_x2 = (draw_x2 + dst1.info[2] + bufferWidth) % bufferWidth;
                        }
                        redraw = 1;
                    }
                }
                // The drawn bounds move only when a strip was actually drawn.
                if (redraw != 0) {
                    dst1.drawnLeft = (vis_x / dst1.info[2]) * dst1.info[2];
                    dst1.drawnTop = (vis_y / dst1.info[3]) * dst1.info[3];
                    dst1.drawnRight = ((vis_x + vis_w) + (((vis_x + vis_w) % dst1.info[2] > 0) ? dst1.info[2] : 0)) / dst1.info[2] * dst1.info[2];
                    dst1.drawnBottom = ((vis_y + vis_h) + (((vis_y + vis_h) % dst1.info[3] > 0) ? dst1.info[3] : 0)) / dst1.info[3] * dst1.info[3];
                }
            }
            // Stored as the previous position, for the next call's delta.
            source.info[10] = x;
            source.info[11] = y;
        }
    }

}
