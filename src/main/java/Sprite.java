/*
 * Plays animations described by byte tables and draws their frames from image 0 of an ImageBank.
 * In data, each animation record starts at byte index*4 with a flag byte, a sequence count, a
 * box-table index and a table of sequence starts, followed by the frame records. regions holds
 * source rectangles in 2-pixel units, four bytes each. setFrame selects a record, advance counts
 * ticks and steps frames, draw blits the current frame, and updateBoxes rebuilds the three boxes
 * after each change. render positions are 8.8 fixed point.
 */
import javax.microedition.lcdui.Graphics;

class Sprite
        implements Shared {
    public Sprite() {
        regions = null;
        data = null;
        // Holds three boxes of four ints each (left, top, right, bottom), in 8.8 fixed point.
        boxes = new int[6 * 2];
        // reset sets frameOffset to -1, which keeps updateBoxes idle until setFrame picks an
        // animation.
        reset(0);
        speedX = 0;
        gravity = 0;
        stepY = 0;
        posYFix = 0;
        posXFix = 0;
        animMode = 4;
        phase = 0;
        paintBits = 0;
        extraFlags = 0;
        groupMask = 0;
        zOrder = 0;
        renderFlags = 0;
        renderFlags |= 1;
        animMode = 2;
        mirror = 0;
        reset(0xFFFF0000);
    }

    /**
     * 前进到下一帧
     */
    public final void advance() {
        // A timed frame (state bit 4) keeps its duration in byte pos+4; other frames last one
        // tick. With duration 3, tick goes to 2, then 3, then 4, and only the third call moves on.
        int duration = (state & 4) != 0 ? data[pos + 4] & 0xFF : 1;
        tick++;
        if (tick > duration) {
            int framesStart = frameOffset + 3 + subCount;
            // The last frame is the one the final sequence-start entry points at. Reaching it
            // stops a non-looping animation (header bit 0x80 clear) or wraps a looping one to its
            // first frame.
            if (pos == framesStart + ((data[framesStart - 1] & 0xFF) << 2)) {
                moveX = 0;
                moveY = 0;
                if ((data[frameOffset] & 0x80) == 0) {
                    flags |= 1;
                    // Holding tick at duration brings every later call back here, so the sprite
                    // stays on its last frame with flag 1 set.
                    tick = (byte) duration;
                    return;
                }
                pos = framesStart;
                state = data[pos];
                frameNo = 0;
            } else {
                // A frame record is 4 bytes, plus 4 for timing (state bit 4) and 4 for a box
                // (state bit 8). With both bits set, pos moves by 12.
                int offset = 1;
                if ((state & 4) != 0) {
                    offset++;
                }
                if ((state & 8) != 0) {
                    offset++;
                }
                pos += offset << (1 + 1);
                state = data[pos];
                frameNo++;
            }
            tick = 1;
            accumY = 0;
            accumX = 0;
            updateBoxes();
            return;
        }
        // Between steps, a timed frame adds its per-tick drift from bytes pos+6 and pos+7. moveX
        // and moveY take the drift with the sign flipped on mirrored axes.
        if ((state & 4) != 0) {
            accumX += data[pos + 6];
            accumY += data[pos + 7];
            if ((mirror & 2) != 0) {
                moveX -= data[pos + 6];
            } else {
                moveX += data[pos + 6];
            }
            if ((mirror & 1) != 0) {
                moveY -= data[pos + 7];
            } else {
                moveY += data[pos + 7];
            }
        }
        // Boxes that follow movement (flags 0x40000, 0x80000, 0x100000) are rebuilt on every tick.
        if ((flags & 0x1C0000) != 0) {
            updateBoxes();
        }
    }

    /**
     * 绘制
     */
    public final void draw(Graphics g, int x, int y) {
        if ((state & 0x10) != 0) {
            return;
        }
        // Byte pos+3 picks a region whose bytes are doubled; for example, 10, 20, 8, 16 give a
        // 16x32 source at (20, 40).
        int frame = (data[pos + 3] & 0xFF) << (1 + 1);
        int sx = (regions[frame] & 0xFF) << 1;
        int sy = (regions[frame + 1] & 0xFF) << 1;
        int w = (regions[frame + 2] & 0xFF) << 1;
        int h = (regions[frame + 3] & 0xFF) << 1;
        int trans = 0;
        // Frame bit 1 maps to TRANS_MIRROR (2) and bit 2 to TRANS_MIRROR_ROT180 (1), so both
        // together give TRANS_ROT180. XOR with mirror then adds the sprite's own flips.
        if ((state & 1) != 0) {
            trans = 2;
        }
        if ((state & 2) != 0) {
            trans |= 1;
        }
        trans ^= mirror;
        // When an axis is mirrored, the offset and size are subtracted, so the image extends from
        // the anchor the other way.
        if ((mirror & 2) != 0) {
            x -= data[pos + 1] + w + accumX;
        } else {
            x += data[pos + 1] + accumX;
        }
        if ((mirror & 1) != 0) {
            y -= data[pos + 2] + h + accumY;
        } else {
            y += data[pos + 2] + accumY;
        }
        screenX = GameEngine.offsetX + x;
        screenY = GameEngine.offsetY + y;
        frameWidth = w;
        frameHeight = h;
        g.drawRegion(imageSet.images[0], sx, sy, frameWidth, frameHeight, trans, screenX, screenY,
                Graphics.TOP + Graphics.LEFT);
        // Flag 0x10000 adds a horizontally flipped copy beside the frame, and frameWidth then
        // covers both.
        if ((flags & 0x10000) != 0) {
            g.drawRegion(imageSet.images[0], sx, sy, frameWidth, frameHeight, trans ^ 2, screenX +
                    ((mirror & 2) == 0 ? frameWidth : -frameWidth), screenY, Graphics.TOP + Graphics.LEFT);
            frameWidth <<= 1;
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIdx, int animIdx, boolean mirrored, int unused) {
        // animIdx picks an entry in the start table of the record at byte 0. The frame record it
        // points to gives the flips, offsets and region, and playback state is not changed.
        int addr = 3 + (data[1] & 0xFF) + ((data[animIdx + 3] & 0xFF) << 2);
        int flag = data[addr++] & 0xFF;
        int mode = 0;
        if ((flag & 1) != 0) {
            mode = 2;
        }
        if ((flag & 2) != 0) {
            mode |= 1;
        }
        screenX = GameEngine.offsetX + x;
        screenY = GameEngine.offsetY + y;
        screenX += data[addr++];
        screenY += data[addr++];
        addr = (data[addr] & 0xFF) << (1 + 1);
        int sx = (regions[addr++] & 0xFF) << 1;
        int sy = (regions[addr++] & 0xFF) << 1;
        int w = (regions[addr++] & 0xFF) << 1;
        int h = (regions[addr] & 0xFF) << 1;
        g.drawRegion(imageSet.images[0], sx, sy, w, h, mode, screenX, screenY,
                Graphics.TOP + Graphics.LEFT);
    }

    /**
     * 重置帧
     */
    private void resetFrame() {
        int f = 0;
        if (f >= subCount) {
            f = subCount - 1;
        }
        frameNo = (byte) f;
        // Starts from the first sequence: with subCount 2 and start entry 0, pos lands right after
        // the two-entry table.
        pos = frameOffset + 3 + subCount + ((data[frameOffset + 3 + f] & 0xFF) << 2);
        state = data[pos];
        tick = 1;
        flags &= ~1;
        accumY = 0;
        accumX = 0;
        moveY = 0;
        moveX = 0;
    }

    /**
     * 释放
     */
    public final void release() {
        imageSet = null;
        regions = null;
        data = null;
        reset(0);
    }

    public static boolean hasSubSprite(Sprite sprite) {
        return (sprite.state & 8) != 0;
    }

    public final void destroy() {
        release();
        boxes = null;
    }

    public final int getFrameIndex() {
        return frameOffset >> (1 + 1);
    }

    public static boolean isFinished(Sprite sprite) {
        return (sprite.flags & 1) != 0;
    }

    public static boolean isFrameEnd(Sprite sprite) {
        int duration = (sprite.state & 4) != 0 ? sprite.data[sprite.pos + 5] & 0xFF : 0;
        return duration == sprite.tick;
    }

    public final void reset(int bits) {
        pos = 0;
        tick = 1;
        frameOffset = -1;
        mirror = 0;
        accumY = 0;
        accumX = 0;
        moveY = 0;
        moveX = 0;
        // Only flag bits present in bits survive: reset(0) clears them all, and 0xFFFF0000 keeps
        // the upper half.
        flags &= bits;
        state = 0;
        subCount = 0;
        frameNo = 0;
    }

    public final void setFrame(int frameIndex) {
        // Selecting a new animation reloads everything. Selecting the current one again restarts
        // it only if it does not loop, so a looping animation keeps playing.
        if (frameOffset != frameIndex << (1 + 1)) {
            frameOffset = frameIndex << (1 + 1);
            subCount = data[frameOffset + 1] & 0xFF;
            resetFrame();
            // Header bits 0x20 and 0x10 say whether the first and second boxes exist.
            if ((data[frameOffset] & 0x20) != 0) {
                flags |= 2;
            } else {
                flags &= ~2;
            }
            if ((data[frameOffset] & 0x10) != 0) {
                flags |= 4;
            } else {
                flags &= ~4;
            }
        } else if ((data[frameOffset] & 0x80) == 0) {
            resetFrame();
        }
        updateBoxes();
    }

    private void updateBoxes() {
        int addr = 0;
        int box = 0;
        if (boxes == null || frameOffset == -1) {
            return;
        }
        for (int b = 0; b < 3; b++) {
            int dx = 0;
            int dy = 0;
            int idx;
            if (b == 0) {
                box = (flags & 2) != 0 ? 1 : 0;
                // The first box sits in the box table after the sequence-start table, four bytes
                // per step of the header's index.
                addr = frameOffset + ((data[frameOffset + 2] & 0xFF) << 2) + 3 + subCount;
                idx = 0;
                if ((flags & 0x40000) != 0) {
                    dx = moveX;
                    dy = moveY;
                }
            } else if (b == 1) {
                // 第二个框紧跟在存在的第一个框之后
                if (box != 0) {
                    addr += 1 + 1 + 1 + 1;
                }
                box = (flags & 4) != 0 ? 1 : 0;
                // Slot layout: box 0 at index 0, the frame box at 4, and box 1 at 8.
                idx = 1 << (1 + 1 + 1);
                if ((flags & 0x100000) != 0) {
                    dx = moveX;
                    dy = moveY;
                }
            } else {
                box = (state & 8) != 0 ? 1 : 0;
                // The frame box follows the record's four base bytes and its four timing bytes, if
                // present.
                addr = pos + 4 + ((state & 4) != 0 ? 4 : 0);
                idx = 1 << (1 + 1);
                if ((flags & 0x80000) != 0) {
                    dx = accumX;
                    dy = accumY;
                }
            }
            int x1, y1, w, h;
            if (box != 0) {
                int p = addr;
                x1 = data[p++] + dx;
                y1 = data[p++] + dy;
                w = data[p++] & 0xFF;
                h = data[p] & 0xFF;
            } else {
                x1 = 0;
                y1 = 0;
                w = 0;
                h = 0;
            }
            int end = x1 + w;
            int bottom = y1 + h;
            boxes[idx] = x1 << 8;
            boxes[idx + 1] = y1 << 8;
            boxes[idx + 2] = end << 8;
            boxes[idx + 3] = bottom << 8;
            // Mirroring negates and swaps the edges: left -4 and right 6 become left -6 and right
            // 4, before the 8-bit shift.
            if ((mirror & 2) != 0) {
                int temp = boxes[idx + 2];
                boxes[idx + 2] = -boxes[idx];
                boxes[idx] = -temp;
            }
            if ((mirror & 1) != 0) {
                int temp = boxes[idx + 3];
                boxes[idx + 3] = -boxes[idx + 1];
                boxes[idx + 1] = -temp;
            }
        }
    }

    void render(Graphics g) {
        if ((renderFlags & 1) != 0) {
            // renderFlags bit 1 enables drawing, and bit 2 or 4 stops advance. Positions drop 8
            // fraction bits, so posXFix 0x1280 draws at x 18.
            draw(g, (posXFix + offsetFix) >> 8, posYFix >> 8);
        }
        if ((renderFlags & ((1 << (1 + 1)) | (1 << 1))) == 0) {
            advance();
        }
    }

    public void applyParams(int[] args) {}

    final void setAnim(byte mode, byte flags) {
        animMode = mode;
        mirror = flags;
        // Boxes depend on mirror, so they are rebuilt at once.
        updateBoxes();
    }

    final void setFrameAnim(int frame, byte mode, byte flags) {
        animMode = mode;
        mirror = flags;
        setFrame(frame);
    }

    public static void setPaintBits(Sprite sprite, int unused, int mode) {
        // Replaces the low six bits; mode is not masked, so any higher bits in it are ORed in too.
        sprite.paintBits = (sprite.paintBits & ~0x3F) | mode;
    }

    public ImageBank imageSet = null;
    public byte[] regions;
    public byte[] data;
    public int[] boxes;
    public int moveX;
    public int moveY;
    public int flags;
    int speedX;
    int gravity;
    int stepY;
    /** Facing: 0 up, 1 right, 2 down, 3 left. */
    int lastFrame;
    int posYFix;
    int posXFix;
    byte animMode;
    int paintBits;
    int zOrder;
    int renderFlags;
    public byte mirror;
    public int frameWidth;
    public int frameHeight;
    int posX;
    int posY;
    int offsetFix;
    int extraFlags;
    int groupMask;
    byte phase;
    int health;
    int timer;
    /**
     * Byte address of the current animation record, or -1 when none is set.
     */
    private int frameOffset;
    private byte frameNo;
    private int subCount;
    private int state;
    private int pos;
    private byte tick;
    private int accumX;
    private int accumY;
    private int screenX;
    private int screenY;
}
