import java.io.IOException;
import java.util.Vector;

/**
 * Collects media bytes in chunks; markComplete joins them into one array and ends appending.
 */
public final class BufferedDataRequest extends AbstractMediaPlayerListener {
    private Vector chunks = new Vector();
    private int totalLength = 0;
    private byte[] data = null;

    public BufferedDataRequest(byte type, MediaSource source) {
        kind = type;
        media = source;
    }

    public final synchronized Object getContent() {
        // Null until the data is complete, so the controller keeps waiting. Synchronized with
        // markComplete, so the array is read only once it is filled.
        return complete ? data : null;
    }

    public final synchronized void markComplete() {
        if (!complete) {
            super.markComplete();
            // Example: chunks of 3 and 5 bytes give an 8-byte array, the 5 bytes placed at offset
            // 3.
            data = new byte[totalLength];
            int offset = 0;
            for (int i = 0; i < chunks.size(); i++) {
                byte[] chunk;
                System.arraycopy(chunk = (byte[]) chunks.elementAt(i), 0, data, offset, chunk.length);
                offset += chunk.length;
            }
            chunks = null;
        }
    }

    public final synchronized void append(byte[] data) throws IOException {
        if (!complete) {
            chunks.addElement(data);
            totalLength += data.length;
        }
    }
}
