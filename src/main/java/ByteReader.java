/**
 * 字节读取器
 */
final class ByteReader
        implements Shared {
    /**
     * 初始化
     */
    protected ByteReader(byte[] buffer, int limit) {
        data = buffer;
        length = limit;
        pos = 0;
    }

    protected byte[] data;
    protected int pos;
    protected int length;
}
