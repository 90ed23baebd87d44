/**
 * Mutable holder pairing a byte array with an offset, a length, a compressed flag and an attached
 * object.
 */
public final class DataChunk {
    public byte[] data;
    public int offset;
    public int length;
    public boolean compressed;
    public Object tag;
}
