/**
 * Wraps a byte array so that two keys match when their arrays have the same length and the same
 * bytes, compared from the last index down. The hash uses only the final one to four bytes, with
 * the last byte in the low bits. For {1, 2, 3, 4, 5} it is 5 | 4 << 8 | 3 << 16 | 2 << 24, so
 * arrays with equal content always hash alike.
 */
public final class ByteArrayKey {
    public byte[] bytes;

    public ByteArrayKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public final boolean equals(Object other) {
        if ((other == null) || !(other instanceof ByteArrayKey)) {
            return false;
        }
        byte[] otherBytes = ((ByteArrayKey) other).bytes;
        byte[] ownBytes = this.bytes;
        if (otherBytes.length != ownBytes.length)
            return false;
        
        int i = otherBytes.length - 1;
        while (i >= 0) {
            if (otherBytes[i] != ownBytes[i]) {
                return false;
            }
            i--;
        }
        return true;
    }

    public final int hashCode() {
        if (bytes == null) {
            return 0;
        }
        int offset = bytes.length - 1;
        switch (bytes.length) {
            case 0: {
                return 0;
            }
            case 1: {
                return bytes[offset];
            }
            case 2: {
                return bytes[offset] | bytes[offset - 1] << 8;
            }
            case 3: {
                return bytes[offset] | bytes[offset - 1] << 8 | bytes[offset - 2] << 16;
            }
        }
        return bytes[offset] | bytes[offset - 1] << 8 | bytes[offset - 2] << 16 | bytes[offset - 3] << 24;
    }
}
