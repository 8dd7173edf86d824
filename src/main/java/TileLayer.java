/**
 * 数据层
 */
final class TileLayer implements Shared {
    /**
     * 初始化
     */
    public TileLayer(int widthInTiles, int heightInTiles, ImageBank imageBank, int tileWidth, int tileHeight) {
        bank = imageBank;
        // Holds one short per tile, widthInTiles * heightInTiles in total.
        cells = new short[widthInTiles * heightInTiles];
        // info holds the size in tiles (0, 1), the tile size (2, 3), zeros (4, 5), ones (6, 7),
        // the pixel size (8, 9) and Integer.MAX_VALUE (10, 11). For example, 20x15 tiles of 16
        // pixels give info[8] 320 and info[9] 240.
        info = new int[12];
        info[0] = widthInTiles;
        info[1] = heightInTiles;
        info[2] = tileWidth;
        info[3] = tileHeight;
        info[4] = info[5] = 0;
        info[6] = info[7] = 1;
        info[8] = widthInTiles * tileWidth;
        info[9] = heightInTiles * tileHeight;
        info[10] = Integer.MAX_VALUE;
        info[11] = Integer.MAX_VALUE;
    }

    /**
     * These fields are left at 0 by the constructor.
     */
    protected int originX;
    protected int originY;
    protected int cellWidth;
    protected int cellHeight;
    protected int scrollX;
    protected int scrollY;
    protected int viewWidth;
    protected int viewHeight;
    protected short[] cells;
    protected int clipLeft;
    protected int clipTop;
    protected int clipRight;
    protected int clipBottom;
    protected int[] info;
    protected ImageBank bank;
}
