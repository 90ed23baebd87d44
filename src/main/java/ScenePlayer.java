/*
 * Plays a streamed, bit-packed scene format into a widget tree rooted at rootScene. A player
 * thread started by startPlayback runs run(), which opens the source from CacheManager or a
 * connection and loops over processPacket. Each packet has a ten-byte header. Stream headers,
 * reference data and control packets are applied at once under frameLock, while timed frame
 * packets and buffered scenes are queued as ChunkHeader entries. tick waits for the header
 * deadline, advances elapsedTime, drains due chunks through decodeFrame and executeCommand, then
 * draws the background, the tree and the letterbox bars. All decoders share one bit reader
 * (resetStream, readBits, readByte8, alignToByte, closeStream), configured by the widths that
 * readHeader stores in LayoutState. MediaSource references are kept in hashtables with counts that
 * getOrCreateRef raises and releaseRef lowers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ScenePlayer extends Widget implements Runnable {
    /**
     * Time since startTime in MediaSession.currentTime units, or -1 before the first due tick. It
     * is added to relative times in tag 15 and becomes the time base when a header sets
     * useBaseOffset.
     */
    public int elapsedTime;
    /**
     * -1 means the playback clock has not started. While paused or before the deadline, tick moves
     * it forward so that elapsedTime does not jump when playback resumes.
     */
    private long startTime;
    /**
     * -1 means no colour, in which case drawBackground clears the screen unless an image is set.
     */
    private int backgroundColor = -1;
    private Object backgroundImage = null;

    /**
     * The canvas size is taken from the owner at construction. The scene size is set by
     * resetScene, and drawLetterbox fills the difference between the two.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int sceneWidth;
    private int sceneHeight;

    /**
     * The http(s) URL with optional statistics query parameters appended. run sets it to null once
     * the connection is opened.
     */
    private String requestUrl = null;
    public Group rootScene = null;
    /**
     * run sets this to false only for http(s) sources. URL-mapping control packets are applied
     * only when it is false.
     */
    private boolean isLocalSource = true;

    private ControlManager context;

    /**
     * Appended to by the player thread and drained from the head by processQueue. Entries are kept
     * in arrival order, not sorted by time, so a late-timed head blocks the entries behind it.
     */
    public Vector pendingChunks = new Vector();
    /**
     * The highest time passed to queueChunk since the last clearQueue, which resets it to -100.
     */
    private int maxChunkTime = -100;

    /**
     * Entry n is 2^n-1 for n of 1 or more and serves as the maximum channel value. For example,
     * 255*raw/BIT_MASKS[4] maps a 4-bit raw value of 15 to 255.
     */
    private static final int[] BIT_MASKS = {
        1, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047
    };

    /**
     * Entry k is 2^(11+k). decodeScale treats a (12+extraBits)-bit value at or above entry
     * extraBits as negative and subtracts entry extraBits+1.
     */
    private static final int[] SCALE_TABLE = {
        2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
        524288, 1048576, 2097152, 4194304, 8388608, 16777216,
        33554432, 67108864, 134217728
    };

    /**
     * Entry i is 2^i. bitsFor uses it for signed range tests, and decodeSigned and decodeDelta use
     * it for sign extension.
     */
    private final int[] POW2_TABLE = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048,
        4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288,
        1048576, 2097152, 4194304, 8388608, 16777216, 33554432,
        67108864, 134217728, 268435456, 536870912, 1073741824
    };

    /**
     * For n of 2 or more, entry n is 2^(n-1)-1, the largest positive value of an n-bit signed
     * field. Entry n+1 is therefore the all-ones value of an n-bit field, which the reader treats
     * as a sentinel.
     */
    public final int[] MASK_TABLE = {
        0, 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023,
        2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143,
        524287, 1048575, 2097151, 4194303, 8388607, 16777215,
        33554431, 67108863, 134217727, 268435455, 536870911
    };

    public String currentSource;
    /**
     * Written by openSource and taken by startPlayback once no player thread is running.
     */
    private String nextSource;

    /**
     * Non-null while run is active. It is guarded by threadLock, and run nulls it at the end so
     * that the next startPlayback can launch a new thread.
     */
    private Thread playerThread = null;
    private Object threadLock = new Object();
    /**
     * Set by startPlayback to ask the running thread to stop. The packet loop in run checks it,
     * and a failure while it is set is not reported as an error.
     */
    private boolean interruptRequested = false;
    /**
     * Guards reading and interruptRequested while run opens its stream, so that startPlayback
     * never closes a stream that is still being set up.
     */
    private Object readLock = new Object();
    public Object renderLock = new Object();

    public MediaSession loader = null;
    /**
     * Hand-off from setSource to tick. Only the latest URL set before the next due tick is opened.
     */
    private boolean sourcePending = false;
    private String pendingUrl;

    private boolean paused = false;
    private boolean reading = false;
    /**
     * Set to false by openSource, and back to true only when startPlayback has closed the previous
     * stream.
     */
    private boolean finished = true;
    public Object frameLock = new Object();

    private DataInputStream inputStream = null;
    private boolean networkError = false;
    private boolean isHttp = false;
    private boolean signatureReceived = false;
    private String expectedSignature;

    /**
     * Fields of the most recently parsed packet header. packetLength is reduced as key bytes at
     * the start of a payload are consumed.
     */
    private int packetType = -1;
    private int packetLength = -1;
    private int packetTime = -1;
    private byte[] scratchBuffer = null;
    /**
     * Taken from the stream header. When true, packet times other than -1 are shifted by the time
     * base and the scene is not reset.
     */
    private boolean useBaseOffset = false;
    /**
     * Set from byte 9 of each stream-header packet. Values of 173 and above select the newer field
     * layouts throughout decoding. storedVersion copies it whenever a header resets the scene.
     */
    public int formatVersion = 174;
    public int storedVersion = 174;

    /**
     * Bit widths of element type codes and command codes. The stream-header packet sets both to 5
     * for version 173 and above, and otherwise to 4.
     */
    private int elementTypeBits = 5;
    private int commandBits = 4;

    /**
     * tick does nothing but shift startTime until the current time reaches deadline, which is the
     * header's 24-bit delay added to the time the header was read.
     */
    private int headerDelay;
    private long deadline;
    private int headerType;
    /**
     * Chooses the mode that resetScene passes to setMode: 0 without a size, 2 with a size from
     * version 173 on, and 1 otherwise.
     */
    private boolean hasSize = false;
    public int viewportWidth = 0;
    public int viewportHeight = 0;
    private boolean hasFontList = false;
    /**
     * Raised by each header of a version 173 or later stream and set back to 0 when a header
     * resets the scene. Reference keys pack it with the index, so the same index under another
     * level maps to a different entry.
     */
    private int nestingLevel = 0;

    /**
     * Maps lastTag+65536 to the MediaSource whose tag holds a pending BufferedDataRequest. Every
     * lookup must use the same offset.
     */
    private Hashtable cacheById = new Hashtable();
    private int lastTag = -1;

    public LayoutState state = new LayoutState();

    /**
     * Reference tables. objectsByBytes and refsByBytes are keyed by byte strings, refsByIndex and
     * refsByKey by packed integers. releaseRef removes an entry when its count reaches zero.
     */
    private Hashtable objectsByBytes = new Hashtable();
    private Hashtable refsByBytes = new Hashtable();
    private Hashtable refsByIndex = new Hashtable();
    private Hashtable refsByKey = new Hashtable();

    /**
     * Shared result for sentinel or out-of-range references. It is never put into a table.
     */
    private MediaSource nullObject = MediaSource.empty();
    /**
     * Reused for every packet header, and appended verbatim to the recording together with the
     * payload.
     */
    private byte[] header = new byte[10];

    /**
     * While recordEnabled is true, raw packets are copied into recordBuffer, and the end-of-stream
     * packet stores them as a scene named recordName or currentSource.
     */
    private boolean recordEnabled;
    private int recordTime;
    private boolean recordFlag;
    private String recordName;
    private boolean fromCache;
    private ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();

    /**
     * Entry k selects bit k-1, the highest unread bit when k bits remain. With bitsLeft 8 the mask
     * is 128, the top bit.
     */
    private static final int[] MSB_MASKS = {
        0, 1, 2, 4, 8, 16, 32, 64, 128
    };

    /**
     * Entry k is 2^k-1 and keeps the k lowest, still unread bits of bitBuffer.
     */
    private static final int[] LSB_MASKS = {
        0, 1, 3, 7, 15, 31, 63, 127, 255
    };

    /**
     * Bit reader state. bitBuffer holds the current byte, and bitsLeft counts its low bits not yet
     * consumed, from 0 to 8.
     */
    private DataInputStream bitStream;
    private int bitBuffer;
    private int bitsLeft = 0;
    private DataInputStream probeStream = null;

    /**
     * Starts with an empty root group owned by an empty MediaSource. It takes the loader from the
     * context's current control and the canvas size from the owner.
     */
    public ScenePlayer(ControlManager context) {
        super(context);
        elapsedTime = -1;
        startTime = -1L;
        rootScene = new Group(context);
        rootScene.setOwner(MediaSource.empty());
        loader = context.currentControl;
        canvasWidth = context.owner.getWidth();
        canvasHeight = context.owner.getHeight();
        this.context = context;
    }

    /**
     * The shift given to widgets added by commands. readHeader sets it to elapsedTime for overlay
     * headers and to 0 otherwise.
     */
    private int timeBase() {
        return state.buffers.timeBase;
    }

    private void setBackgroundColor(int color) {
        super.dirty = true;
        this.backgroundColor = color;
    }

    private void setBackgroundImage(Object image) {
        super.dirty = true;
        this.backgroundImage = image;
    }

    /**
     * Draws bars on each axis where the scene size differs from the canvas. The margin is half the
     * difference; for a canvas height of 320 and a scene height of 240, the margin is 40, the top
     * bar spans rows 0 to 39 and the bottom bar starts at row 280 with a height of 41.
     */
    private void drawLetterbox() {
        int margin;
        if (canvasHeight != sceneHeight) {
            margin = (canvasHeight - sceneHeight) >> 1;
            manager.owner.setColor(-16777216);
            manager.owner.fillRect(0, 0, canvasWidth, canvasHeight - margin - sceneHeight);
            manager.owner.fillRect(0, canvasHeight - margin, canvasWidth, margin + 1);
        }
        if (canvasWidth != sceneWidth) {
            margin = (canvasWidth - sceneWidth) >> 1;
            manager.owner.setColor(-16777216);
            manager.owner.fillRect(0, 0, canvasWidth - margin - sceneWidth, canvasHeight);
            manager.owner.fillRect(canvasWidth - margin, 0, margin + 1, canvasHeight);
        }
    }

    /**
     * Clears all reference tables, the request cache, the tree and the queue, and restarts the
     * clock. It holds renderLock so that tick never renders a half-cleared tree. It is called from
     * readHeader while frameLock is held, the same lock order tick uses.
     */
    private void resetScene() {
        synchronized (renderLock) {
            refsByKey.clear();
            refsByBytes.clear();
            refsByIndex.clear();
            objectsByBytes.clear();
            loader.resetFrameInterval();
            cacheById.clear();
            rootScene.clearChildren(this);
            if (manager.activeNodes != null && manager.activeNodes.size() > 0) {
                manager.activeNodes.removeAllElements();
            }
            rootScene.setOwner(MediaSource.empty());
            startTime = MediaSession.currentTime();
            if (manager.owner != null) {
                int mode;
                if (!hasSize) {
                    mode = 0;
                } else if (formatVersion >= 173) {
                    mode = 2;
                } else {
                    mode = 1;
                }
                manager.currentControl.setMode(mode);
                // These are the scene dimensions that drawLetterbox compares with the canvas.
                sceneWidth = manager.currentControl.mapLength(viewportWidth << 12);
                sceneHeight = manager.currentControl.mapLength(viewportHeight << 12);
            }
            clearQueue();
            System.gc();
        }
    }

    /**
     * The time is -1 for buffered scenes and the end marker, and processQueue treats any time at
     * or below elapsedTime as due.
     */
    private void queueChunk(int time, boolean bufferedScene, boolean endOfStream, byte[] data) {
        ChunkHeader chunk = new ChunkHeader();
        chunk.time = time;
        chunk.bufferedScene = bufferedScene;
        chunk.endOfStream = endOfStream;
        chunk.data = data;
        pendingChunks.addElement(chunk);
        if (maxChunkTime <= time) {
            maxChunkTime = time;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Runs each chunk from the head whose time is at or below the given time, and stops at the
     * first later chunk. The -1 chunks are due on any tick after the clock starts.
     */
    private void processQueue(int time) {
        ChunkHeader chunk = null;

        while (0 < pendingChunks.size()) {

            chunk = (ChunkHeader) pendingChunks.elementAt(0);
            if (chunk.time > time) {
                return;
            }

            // Both the success path and the catch remove exactly one chunk, so a chunk that fails
            // to decode is dropped and the loop moves on.
            try {
                if (chunk.endOfStream) {
                    loader.notifyStatus(6);
                } else {
                    // Each chunk is a separate bit buffer, so the reader restarts at its first
                    // byte.
                    resetStream(chunk.data);
                    if (!chunk.bufferedScene) {

                        decodeFrame();
                    } else {
                        // This chunk layout is built by processPacket: byte 0 holds the first
                        // flag, byte 1 the second flag, bytes 2 to 5 a big-endian stamp, and then
                        // a string and the scene bytes follow.
                        boolean firstFlag;
                        if (readByte8() == 1) {
                            firstFlag = true;
                        } else {
                            firstFlag = false;
                        }
                        boolean secondFlag;
                        if (readByte8() == 1) {
                            secondFlag = true;
                        } else {
                            secondFlag = false;
                        }
                        int b1 = 0xff & readByte8();
                        int stamp;
                        // A stamp of -1, that is all four bytes 0xff, is stored as 0.
                        if ((stamp = (((b1 << 8) + (0xff & readByte8()) << 8) + (0xff & readByte8()) << 8) + (0xff & readByte8())) == -1) {
                            stamp = 0;
                        }
                        String[] names = readUtfString();
                        alignToByte();
                        // Subtracts the six prefix bytes and the byte count that readUtfString
                        // reports for the string field. A 106-byte chunk with a 12-byte string
                        // field leaves 88 scene bytes.
                        byte[] bytes = readBytes(chunk.data.length - Integer.parseInt(names[1]) - 6);
                        // A refused scene throws, so the catch drops the chunk.
                        if (!CacheManager.getInstance().addScene(names[0], bytes, firstFlag, secondFlag, stamp, 128)) {
                            throw new IOException("Cannot operate addBufferedScene");
                        }

                    }
                }
                pendingChunks.removeElementAt(0);
                closeStream();
            } catch (Exception ex) {
                pendingChunks.removeElementAt(0);
            }
        }
    }

    private void clearQueue() {
        maxChunkTime = -100;
        pendingChunks.removeAllElements();
    }


    /**
     * Decodes one frame. From version 173 on, an 8-bit prefix holds three flags and five ignored
     * bits. The flags select an object reference list (8-bit count), a named reference list
     * (16-bit count) and a colour list. The command list follows.
     */
    private void decodeFrame() throws Exception{
        boolean hasColors;

        if (formatVersion >= 173) {
            boolean hasObjects = readBit();
            boolean hasRefs = readBit();
            hasColors = readBit();
            readBits(5);
            int i;
            byte[] bs;
            int count;
            if(hasObjects) {
                Vector objects = state.buffers.objectRefs;
                count = readBits(8);
                // Each entry has a flag bit, a 15-bit length and that many bytes. Entries are
                // appended, so indexes from earlier frames stay valid.
                for(i = 0;i < count;i++) {
                    readBit();
                    bs = readBytes(readBits(15));
                    objects.addElement(getOrCreateRefBytes(objectsByBytes, bs));
                }
                // The index width grows with the list. With 5 entries, bitsFor(5) returns 4.
                state.objectRefBits = bitsFor(objects.size());
            }
            if(hasRefs) {
                Vector refs = state.buffers.namedRefs;
                count = readBits(16);
                for(i = 0;i < count;i++) {
                    readBit();
                    bs = readBytes(readBits(15));
                    refs.addElement(getOrCreateRefBytes(refsByBytes, bs));
                }
                state.namedRefBits = bitsFor(refs.size());
            }
        } else {
            hasColors = readBit();
        }
        if( hasColors ) {
            int count = readBits(8);
            Vector colors = state.buffers.colors;
            int channelBits = state.channelBits;
            // Scales each channel to 0 to 255. With channelBits 4 the maximum is 15, so a raw
            // value of 8 gives 255*8/15 = 136. The red, green and blue results are packed as
            // 0xRRGGBB.
            int maxValue = BIT_MASKS[channelBits];
            for(int i = 0; i < count; i++) {
                boolean z = false;
                if (formatVersion >= 173) {
                    // When the flag is set, a fourth channel follows and is read only to keep the
                    // bit position.
                    z = readBit();
                }
                int red = shiftToHigh(255 * readBits(channelBits) / maxValue);
                int greenShifted = 255 * readBits(channelBits) / maxValue << 8;
                int blueValue = asIs(255 * readBits(channelBits) / maxValue);
                if (z) {
                    readBits(channelBits);
                }
                Integer color = new Integer(red+greenShifted+blueValue);
                // colorCount is the write position, which readHeader resets to 0. A later header
                // therefore overwrites earlier colours in place instead of growing the vector.
                if (state.colorCount<colors.size()) {
                    colors.setElementAt(color,state.colorCount);
                } else {
                    colors.addElement(color);
                }
                state.colorCount++;
            }
            // Index 0 means "no colour" and index i selects colors[i-1], which is why the width
            // covers colorCount+1 values.
            state.colorIndexBits = bitsFor(state.colorCount+1);
        }

        for (int count = readBits(state.countBits),i = 0; i < count; i++) {
            executeCommand();
        }


    }

    /**
     * Returns the smallest i+1 such that the value lies in [-2^i, 2^i). For example, 5 gives 4 and
     * 0 gives 1. Values of 2^30 or more get 32.
     */
    private int bitsFor(int value) {
        for(int i = 0; i < POW2_TABLE.length; i++) {
            if (-POW2_TABLE[i] <= value && value < POW2_TABLE[i]) {
                return i + 1;
            }
        }
        return 32;
    }

    /**
     * Decodes a command list from its own buffer. Because it replaces the shared bit stream, it
     * cannot run while another decode still needs the previous stream position.
     */
    public final void load(byte[] tagData) throws Exception {
        resetStream(tagData);
        int count = readBits(state.countBits);
        for (int i = 0; i < count; i++) {
            executeCommand();
        }
        closeStream();
    }

    /**
     * Dispatches on a commandBits-wide code. Code 4, and codes above 10, read nothing further.
     */
    private void executeCommand() throws Exception {

        switch (readBits(commandBits)) {
            case 0:
                applyObjectCommand();
                return;
            case 1:
                executeDetachCommand();
                return;
            case 2:
                executeReplaceCommand();
                return;
            case 3:
                executeLayerCommand();
                return;
            case 5:
                executeRemoveChildCommand();
                return;
            case 6:
                executeTagCommand();
                return;
            case 7:
                executeBackgroundCommand();
                return;
            case 8:
                executeRecordCommand(2);
                return;
            case 9:
                executeRecordCommand(0);
                return;
            case 10:
                executeRecordCommand(1);
                break;
            }

        return;

    }

    /**
     * Reads a parent reference and then one element. An undefined reference means the root group.
     * The element is read even when the parent is missing or is not a group, which keeps the bit
     * position correct.
     */
    private void applyObjectCommand() throws Exception {
        MediaSource source = readObject();
        Object target = null;

        if(source.isUndefined) {
            target = rootScene;
        } else {
            target = Widget.getWidget(source);
        }

        Widget widget = createElement(-1);
        if(target != null && target instanceof Group) {
            Group g = (Group)target;
            if( widget != null ) {
                g.addChild(widget);
                widget.shift(timeBase());
            }
        }


    }

    /**
     * Reads an optional owner reference and then a visibility bit, and applies both to the widget.
     */
    public final void applyTo(Widget widget) throws Exception{

        if( readBit() ) {
            MediaSource owner = readObject();
            widget.setOwner(owner);
        }

        boolean visible = readBit();

        widget.setVisible(visible);


    }

    /**
     * Reads the same bits as applyTo, for use when there is no widget to apply them to.
     */
    private void skipCommandArgs() throws Exception {

        if(readBit()) {
            readObject();
        }

        readBit();

    }

    /**
     * From version 173 on, a flag bit chooses between a named reference, an index into namedRefs
     * that is namedRefBits wide, and a numbered reference in refsByKey keyed by the nesting level.
     * An out-of-range named index or an all-ones number gives nullObject; with indexBits 8, the
     * value 255 is the sentinel.
     */
    public final MediaSource readObject() throws Exception {
        if(state.formatVersion >= 173) {
            if(readBit()) {
                int index;
                if ((index = readBits(state.namedRefBits)) < state.buffers.namedRefs.size()) {
                    MediaSource source = (MediaSource)state.buffers.namedRefs.elementAt(index);
                    // Raises the count so that a later releaseRef by the caller balances it.
                    source.refCount++; return source;
                } else {
                    return nullObject;
                }
            } else {
                int index = readBits(state.indexBits);
                if(isSentinel(state.indexBits, index)) {
                    return nullObject;
                } else {
                    return getOrCreateRef(refsByKey, state.nestingLevel, index);
                }
            }
        } else {
            int index = readBits(state.indexBits);
            if(isSentinel(state.indexBits, index)) {
                return nullObject;
            } else {
                return getOrCreateRef(refsByKey, state.nestingLevel, index);
            }
        }
    }

    /**
     * Like readObject, but uses objectRefs and refsByIndex. An objectRefs entry is returned
     * without changing its count, and there is no sentinel test. Older formats use the caller's
     * width, add the offset to the index and use nesting level 0.
     */
    public final MediaSource readIndexedObject(int bits, int offset) throws Exception {
        if(state.formatVersion >= 173) {
            if(readBit()) {
                int index;
                if ((index = readBits(state.objectRefBits)) < state.buffers.objectRefs.size()) {
                    return (MediaSource)state.buffers.objectRefs.elementAt(index);
                } else {
                    return nullObject;
                }
            } else {
                int index = readBits(state.indexBits);
                return getOrCreateRef(refsByIndex, state.nestingLevel, index);
            }
        } else {
            int index = readBits(bits);
            return getOrCreateRef(refsByIndex, 0, index + offset);
        }
    }

    private void executeDetachCommand() throws Exception {
        MediaSource source = readObject();
        manager.detach(source,this);
        releaseRef(source);
    }

    /**
     * The child index comes before the group reference. The removed child's subtree is cleared
     * before dispose.
     */
    private void executeRemoveChildCommand() throws Exception {
        int index = readBits(state.countBits);
        MediaSource source = null;
        Widget widget = Widget.getWidget(source = readObject());
        releaseRef(source);
        Widget removed;
        if(widget != null && widget instanceof Group) {
            removed = ((Group)widget).getChild(index);
            ((Group)widget).removeChildAt(index);
            if( removed != null ) {
                if(removed instanceof Group) {
                    ((Group)removed).clearChildren(this);
                }
                removed.dispose();
            }
        }


    }

    /**
     * Reads three optional pairs: scale, skew and translation. Missing pairs give 1, 0 and 0. The
     * pairs are passed to Matrix in the order scaleX, skewX, transX, skewY, scaleY, transY.
     */
    public final Matrix readTransform() throws Exception {
        int scaleX;
        int scaleY;
        if(readBit()) {
            scaleX = decodeScale(readBits(12 + state.extraBits));
            scaleY = decodeScale(readBits(12 + state.extraBits));
        } else {
            scaleX = FixedMath.fromInt(1);
            scaleY = FixedMath.fromInt(1);
        }
        int skewX;
        int skewY;
        if(readBit()) {
            skewX = decodeScale(readBits(12 + state.extraBits));
            skewY = decodeScale(readBits(12 + state.extraBits));
        } else {
            skewX = FixedMath.fromInt(0);
            skewY = FixedMath.fromInt(0);
        }
        int transX;
        int transY;
        if(readBit()) {
            // Version 173 and later use a (12+extraBits)-bit translation scaled by coordShift.
            // Older versions use a fixed 12-bit coordinate.
            if(formatVersion >= 173) {
                int i = 12 + state.extraBits;
                transX = decodeDelta(readBits(i), i);
                transY = decodeDelta(readBits(i), i);
            } else {
                transX = decodeCoordinate(readBits(12));
                transY = decodeCoordinate(readBits(12));
            }
        } else {
            transX = FixedMath.fromInt(0);
            transY = FixedMath.fromInt(0);
        }
        return new Matrix(scaleX, skewX, transX, skewY, scaleY, transY);
    }

    /**
     * Reads a 5-bit tag type, the target reference and an optional index (-2 when absent, -1 for
     * the all-ones value), then arguments that depend on the type. Cases 0 to 12 and 14 to 17 read
     * their arguments before checking the target, so the bit position does not depend on it. Cases
     * 13, 18, 19, 20 and 23 read only when the target has the expected type.
     */
    private void executeTagCommand() throws Exception {

        int tagType = readBits(5);

        MediaSource entrySource = readObject();

        Widget target = Widget.getWidget(entrySource);
        releaseRef(entrySource);

        int index = -2;
        if(readBit()) {
            // With countBits 6, the value 63 becomes -1.
            if((index = readBits(state.countBits)) == MASK_TABLE[state.countBits + 1]) {
                index = -1;
            }
        }


        switch (tagType) {
            case 0:
                    int bitsA = readBits(4);
                    // A 4-bit width prefix adds 9 to the value width. With a width of 9, a raw
                    // value of 511 exceeds MASK_TABLE[9] (255) and becomes 511-512 = -1 before the
                    // fixed-point shift.
                    int value = decodeSigned(readBits(bitsA + 9),bitsA + 9);
                    if ((target != null) && (target instanceof ImageSprite)) {
                        ((ImageSprite)target).setExtent(value);
                        return;
                    }
                    break;

            case 1:
                   bitsA = readBits(4);
                    value = decodeSigned(readBits(bitsA + 9),bitsA + 9);
                    if( target instanceof EdgeSnapWidget) {
                        ((EdgeSnapWidget) target).setSlack(FixedMath.divide(value,FixedMath.fromInt(100)));
                        return;
                    }
                    break;

            case 2:
            case 3:
            case 4:
                   bitsA = readBits(4);
                    IntPair point;
                    (point = new IntPair(0,0)).first = decodeSigned(readBits(bitsA+9),bitsA+9);

                    int bitsB = readBits(4);
                    int second = decodeSigned(readBits(bitsB+9),bitsB+9);
                    point.second = second;

                    // Groups take a translation (2), a scale (3) or a pivot (4). ImageSprite and
                    // ProcessTask accept only a scale. Rows accepts only type 2, as a point set at
                    // the command's index.
                    if((target instanceof Group)) {
                        if(tagType == 2) {
                            ((Group) target).translate(point);
                            return;
                        }
                        if(tagType == 3) {
                            ((Group) target).scale(point);

                            return;
                        }
                        if(tagType == 4) {
                            ((Group) target).setPivot(point);


                            return;
                       }
                    }

                    if((target instanceof ImageSprite)) {
                        if(tagType == 3) {
                            ((ImageSprite) target).setScale(point);
                            return;
                        }
                        break;
                    }

                    if((target instanceof ProcessTask)) {
                        if(tagType == 3) {
                            ((ProcessTask) target).setScale(point);
                            return;
                        }
                        break;
                    }

                    if((target instanceof Rows)) {
                        if(tagType == 2) {
                            ((Rows) target).setPoint(index,point);
                            return;
                        }
                    }


                    break;

            case 5: // matrix
                Matrix matrix = readTransform();
                if( (target != null) && (target instanceof Group) && (matrix != null)) {
                   ((Group)target).setMatrix(matrix);
                   return;
                }
                break;

            case 6: // element
                // The element is read first. An index of -1 replaces the last child, an index
                // beyond the child count is ignored, and a missing index (-2) drops the element.
                Widget created = createElement(-1);
                if((target instanceof Group) && index > -2) {
                    Group group = (Group)target;
                    if( index == -1 ) {
                        group.setChild(group.children.size()-1,created);
                        return;
                    }
                    if (index < group.children.size()) {
                        group.setChild(index, created);

                    }
                    return;
                }

                break;

            case 7:
            case 8:
            case 9:
                // StreamUrlBuilder takes the reference only for type 7, placed at the index.
                // EdgeSnapWidget takes it as its target for any of types 7 to 9.
                MediaSource obj = readObject();

                if( target instanceof StreamUrlBuilder) {
                    if( tagType == 7 ) {
                       ((StreamUrlBuilder)target).replaceAt(obj,index);
                        return;

                    }
                } else if (target instanceof EdgeSnapWidget) {
                    ((EdgeSnapWidget)target).setTarget(obj);
                    return;
                }


                break;

            case 10: // text
                String text = readUtfString()[0];
                if( (target != null) && (target instanceof TextBox) && (text != null)) {
                    ((TextBox)target).setText(text);
                    return;
                }
                break;

            case 12:
            case 11:
                int color = -1;
                // A colour index of 0 leaves the colour at -1, and then nothing is set. Type 11
                // sets the extent of any target with a colour, and type 12 sets the line colour of
                // Rows.
                int colorIndex = readBits(state.colorIndexBits);
                if( colorIndex > 0) {
                    color = ((Integer)state.buffers.colors.elementAt(colorIndex-1)).intValue();
                }
                if( target != null ) {
                    if( target.hasColor ) {
                        if( color != -1 ) {
                            if( 11 == tagType ) {
                                target.setExtent(color);
                            } else if( target instanceof Rows ) {
                                ((Rows)target).setLineColor(color);
                            }
                            return;
                        }
                    }

                }

                break;

            case 13:
                if( target != null ) {
                    if( target instanceof Rows ) {
                        boolean filled = readBit();
                       ((Rows)target).setFilled(filled);
                        return;
                    } else if( target instanceof EdgeSnapWidget ) {
                        ((EdgeSnapWidget)target).setKeepAlive(readBit());
                        return;
                    }
                }
                break;

            // The visibility bit is consumed even when there is no target.
            case 14:
            case 17:
                if( target != null ) {
                    target.setVisible(readBit());
                    return;
                }
                readBit();
                return;

            case 15:
                int time = readInt32();
                if( target != null ) {
                    if( target.hasStartTime ) {
                        // Other values are relative to the current playback time. With elapsedTime
                        // at 5000, a value of 200 becomes 5200. The values -17 and -1 are passed
                        // on unchanged.
                        if( (-17 != time) && (-1 != time)) {
                            time = time + elapsedTime;
                        }
                        target.setPosition(time);
                        return;
                    }
                }
                break;

            case 16:
                int v;
                if (formatVersion >= 173) {
                    v = readOptionalIndex();
                } else {
                    v = readBits(8);
                }
                // A raw value of 255 becomes -1 in both layouts.
                if (v == 255) {
                    v = -1;
                }
                if( target instanceof Group ) {
                    target.dirty = true;
                   ((Group)target).setExtent(v);
                   return;
                }
                break;

            case 18:
                if ((target instanceof EdgeSnapWidget)) {
                    ((EdgeSnapWidget) target).setExtent(readInt32());
                    return;
                }
                break;

            case 19:
                if ((target instanceof EdgeSnapWidget)) {
                    ((EdgeSnapWidget) target).setLastOffset(readBits(10)*125);
                    return;
                }
                break;

            case 20:
                if ((target instanceof EdgeSnapWidget)) {
                    ((EdgeSnapWidget) target).setMargin(readBits(10)*125);
                    return;
                }
                break;

            case 23:
                if ((target instanceof TextBox)) {
                    ((TextBox) target).setBreakWords(readBit());
                    return;
                }
        }

    }

    /**
     * Maps the three highest countBits-wide values to -1, -2 and -3. With countBits 8, the values
     * 255, 254 and 253 become -1, -2 and -3.
     */
    private int readOptionalIndex() throws Exception {
        int index;
        if ((index = readBits(state.countBits)) == MASK_TABLE[state.countBits+1]) {
            index = -1;
        } else if (index == MASK_TABLE[state.countBits+1]-1) {
            index = -2;
        } else if (index == MASK_TABLE[state.countBits+1]-2) {
            index = -3;
        }
        return index;
    }

    /**
     * Reads a child index and a reference. For a group target, the child at that index is cleared
     * and disposed and a newly read element takes its place. Otherwise, in version 173 and later
     * streams, an element type of 11 is handled inline, with a 4-bit sub-tag selecting playback
     * control (0), timer binding (2) or entry registration (1).
     */
    private void executeLayerCommand() throws Exception {

        int index = readBits(state.countBits);

        MediaSource entrySource = readObject();

        Widget target = Widget.getWidget(entrySource);
        Widget existing = null;

        if (target instanceof Group) {
            Group group = ((Group)target);


            releaseRef(entrySource);

            // The old child's subtree is cleared before dispose, so its descendants are released
            // too.
            if ((existing = group.getChild(index)) != null) {

                if (existing instanceof Group) {
                    ((Group)existing).clearChildren(this);
                }
                existing.dispose();
            }

            Widget instance;
            if ((instance = createElement(-1)) != null) {
                group.setChild(index, instance);
                instance.shift(timeBase());
            }

            return;
        } else if (formatVersion >= 173) {
            int type = readBits(elementTypeBits);
            if (type == 11) {
                // Reads the fields of a type-11 element that this path does not use, and then
                // aligns to a byte before the 16-bit field.
                skipCommandArgs();
                if (readBit()) {
                    readInt32();
                }

                alignToByte();
                readBits(16);
                readBits(state.countBits);

                int subTagType = readBits(4);
                boolean flag = true;
                long duration = -1;

                switch (subTagType) {
                    case 0:
                        releaseRef(entrySource);

                        subTagType = readBits(4);

                        if (readBit()) {
                            flag = readBit();
                            // The multiplication is done in long, so a raw value of 90 gives
                            // 90000L without int overflow.
                            duration = readBits(32)*1000L;
                        }

                        alignToByte();

                        // The playback command goes to the listener held in the tag of the
                        // target's attached source, which is clipActions for ProcessTask and
                        // source for PlaybackSession.
                        if( target instanceof ProcessTask || target instanceof PlaybackSession) {
                            MediaSource attached = null;
                            if( target instanceof ProcessTask) {
                                attached = ((ProcessTask)target).clipActions;
                            } else if( target instanceof PlaybackSession ) {
                                attached = ((PlaybackSession)target).source;
                            }
                            if( attached != null ) {
                                // Sub-tag 1 sends command 1 and sets the position to -17. Sub-tags
                                // 2 and 3 send their own codes. Sub-tag 4 sets -17 and sends 4 or
                                // 5 depending on the flag, with the read duration; the other
                                // commands pass -1L.
                                switch( subTagType ) {
                                    case 1:
                                        manager.owner.controlPlayback((AbstractMediaPlayerListener)attached.tag,(byte)1,-1L);
                                        target.setPosition(-17);
                                        break;
                                    case 2:
                                        manager.owner.controlPlayback((AbstractMediaPlayerListener)attached.tag,(byte)2,-1L);
                                        break;
                                    case 3:
                                        manager.owner.controlPlayback((AbstractMediaPlayerListener)attached.tag,(byte)3,-1L);
                                        break;
                                    case 4:
                                        target.setPosition(-17);
                                        manager.owner.controlPlayback((AbstractMediaPlayerListener)attached.tag,flag?(byte)4:(byte)5,duration);
                                        break;
                                }

                            }
                        }
                        return;
                    case 2:
                        releaseRef(entrySource);
                        MediaSource source;
                        Widget widget = Widget.getWidget(source = readObject());



                        boolean flag1 = readBit();
                        alignToByte();

                        // A timer is built only when the referenced widget is a ProcessTask or
                        // PlaybackSession and the target exists. Its mode byte is 1 or 0 from the
                        // flag, and it is attached to a TimerNode, ItemSwitcher or ColorTween
                        // target.
                        if(widget != null && ((widget instanceof ProcessTask) || (widget instanceof PlaybackSession)) && target != null) {
                            MetricCollector timer = null;
                            if (flag1) {
                                timer = new MetricCollector(loader, (byte)1, source, null);
                            } else {
                               timer = new MetricCollector(loader, (byte)0, source, null);
                            }
                            if (target instanceof TimerNode) {
                               ((TimerNode)target).timeline = timer;
                                return;
                            } else if (target instanceof ItemSwitcher) {
                               ((ItemSwitcher)target).timer = timer;
                                return;
                            } else if (target instanceof ColorTween) {
                               ((ColorTween)target).timer = timer;

                            }
                        }

                        return;
                    case 1:
                        Widget widget2;
                        MediaSource source2 = readObject();
                        widget2 = Widget.getWidget(source2);
                        // Five bits are skipped, and then a 5-bit count of 5-bit entry types
                        // follows. Every type is read even when the widget is missing; an entry is
                        // registered for each type only when the widget exists.
                        readBits(5);
                        int i = readBits(5);

                        for(int i2 = 0;i2 < i;i2++) {
                            int entryType = readBits(5);
                            if (widget2 != null) {
                                PendingRegistry.getInstance().register(new MediaEntry((byte)entryType,source2,entrySource));
                            }
                        }
                        alignToByte();
                        return;
                }
                return;
            }
            // Here the target is not a group and the element type is not 11. The reference is
            // released, and createElement reads an element from the following bits, whose result
            // is dropped.
            releaseRef(entrySource);
            createElement(-1);
            return;

        }
        releaseRef(entrySource);
        createElement(-1);


    }

    /**
     * Disposes the target and reads its replacement. The replacement goes into the parent's slot
     * whose child is owned by the same reference. Without a target, or without a group parent, the
     * element is still read but not used.
     */
    private void executeReplaceCommand() throws Exception {
        Widget target;
        MediaSource entrySource = readObject();
        target = Widget.getWidget(entrySource);
        releaseRef(entrySource);
        if (target != null) {


            if (target instanceof Group) {
                ((Group)target).clearChildren(this);
            }

            target.dispose();

            Widget replacement = createElement(-1);

            Widget parent;
            if ((parent = target.parent) != null && parent instanceof Group) {
                Group parentGroup = (Group)parent;

                if (replacement != null) {
                    int listSize = parentGroup.children.size();

                    for (int i = 0; i < listSize; i++) {
                        Widget child;

                        // The child is matched by owner reference rather than by identity, and the
                        // first match wins.
                        if (((child = (Widget) parentGroup.children.elementAt(i)).getOwner() != null) &&
                                (child.getOwner().equals(entrySource))) {

                            parentGroup.setChild(i, replacement);
                            replacement.shift(timeBase());
                            return;
                        }

                    }
                }
            }
            return;
        }
        createElement(-1);

    }

    /**
     * A type of -1 reads an elementTypeBits-wide code from the stream. Codes 14 and 15 build
     * elements only before version 173, and unknown codes return null. A read code of 31 needs the
     * 5-bit width.
     */
    public final Widget createElement(int type) throws Exception {

        int kind;
        if (type == -1) {
            kind = readBits(elementTypeBits);
        } else {
            kind = type;
        }

        switch (kind) {
            case 0:
                return Group.read(this);
            case 1:
                return Rows.read(this, false);
            case 2:
                return StreamUrlBuilder.fromStream(this);
            case 3:
                return ProcessTask.parse(this);
            case 4:
                return PlaybackSession.create(this);
            case 5:
                return ImageSprite.create(this);
            case 6:
                return TextBox.read(this);
            case 7:
                return TimerNode.parseMatrixTrack(this);
            case 8:
                return ColorTween.load(this);
            case 9:
                return ItemSwitcher.load(this);
            case 10:
                return Forwarder.create(this);
            case 11:
                return TimedAction.create(this);
            case 12:
                return LocalizedText.create(this);
            case 13:
                return StopList.read(this, manager);
            case 14:
                if(formatVersion < 173) {
                    return Rows.read(this, true);
                }
                break;
            case 15:
                if(formatVersion < 173) {
                    return TimerNode.parsePointTrack(this);
                }
                break;
            case 31:
                return EdgeSnapWidget.load(this);
            default:
                return null;
        }
        return null;

    }

    /**
     * Sign-extends a 12-bit value, so 4095 becomes -1 and 2048 becomes -2048, and then scales it
     * by coordShift.
     */
    public final int decodeCoordinate(int value) {
        if(value > 2047) {
            value -= 4096;
        }
        return FixedMath.shift(FixedMath.fromInt(value), state.coordShift);
    }

    /**
     * With extraBits 0 the field is 12 bits wide, so a raw value of 3072 is at or above 2048 and
     * becomes 3072-4096 = -1024 before the fixed-point shift by 8.
     */
    public final int decodeScale(int value) {
        if (value >= SCALE_TABLE[state.extraBits]) {
            value -= SCALE_TABLE[state.extraBits + 1];
        }
        return FixedMath.shift(FixedMath.fromInt(value), 8);
    }

    /**
     * Two's-complement sign extension for a field of the given width, followed by the same shift
     * by 8 that decodeScale uses.
     */
    private int decodeSigned(int value, int bits) {
        if (value > MASK_TABLE[bits]) {
            value -= POW2_TABLE[bits];
        }
        return FixedMath.shift(FixedMath.fromInt(value), 8);
    }

    /**
     * Uses the same sign extension as decodeSigned, but scales by coordShift instead of 8.
     */
    public final int decodeDelta(int value, int bits) {
        if (value > MASK_TABLE[bits]) {
            value -= POW2_TABLE[bits];
        }
        return decodeLinear(value);
    }

    private int decodeLinear(int value) {
        return FixedMath.shift(FixedMath.fromInt(value), state.coordShift);
    }

    /**
     * The level is a field width. The sentinel is that width's all-ones value, 1023 for a width of
     * 10.
     */
    private boolean isSentinel(int level, int value) {
        if(MASK_TABLE[level+1] == value) {
            return true;
        }
        return false;
    }

    /**
     * A set flag bit means a 32-bit length and the image bytes follow. Otherwise a colour index
     * follows, where 0 leaves the background unchanged and i selects colors[i-1].
     */
    private void executeBackgroundCommand() throws Exception {
        if( readBit() ) {
            byte[] data = readBytes(readInt32());
            setBackgroundImage(manager.owner.createImage(data,0,data.length));
            return;
        }

        int index;
        if( (index = readBits(state.colorIndexBits)) > 0 ) {
            setBackgroundColor(((Integer)state.buffers.colors.elementAt(index-1)).intValue());
        }

    }

    /**
     * Reads two values, each preceded by its own 5-bit width; a width of 3 followed by 101 gives
     * 5. Command 8 deletes, command 9 saves with an object list and command 10 loads.
     */
    private void executeRecordCommand(int type) throws Exception {

        int i = readBits(readBits(5));
        int i2 = readBits(readBits(5));



        switch (type) {
            case 0:
                MediaSource[] array2 = readObjectArray();
                manager.currentControl.saveRecord(i,i2, array2);
                return;
            case 1:
                manager.currentControl.loadRecord(i,i2);
                return;
            case 2:
                MediaSession.deleteRecord(i, i2);
                break;
            }

    }

    /**
     * A count of 0 returns null without reading anything further.
     */
    private MediaSource[] readObjectArray() throws Exception {

        int count;
        if ((count = readBits(state.countBits)) <= 0) {
            return null;
        }

        MediaSource[] array = new MediaSource[count];

        for (int i = 0; i < count; i++) {
            array[i] = readObject();
        }

        return array;

    }

    public static int extractHigh(int value) {
        return value>>16;
    }
    public static int identity(int value) {
        return value;
    }
    public static int shiftToHigh(int value) {
        return value<<16;
    }
    public static int asIs(int value) {
        return value;
    }

    public final void setSource(String url) {
        if(url.startsWith("cmd://")) {
            loader.handleCommand(url);
            return;
        }
        this.pendingUrl = url;
        sourcePending = true;
    }

    /**
     * Does nothing but hold elapsedTime steady until not paused and past the deadline. Each due
     * tick drains queued chunks, renders and then handles a source switch. frameLock is taken
     * before renderLock, matching the order used when a header reaches resetScene.
     */
    public final void tick() {
        if( !paused && (deadline-MediaSession.currentTime() <= 0L) ) {
            if (startTime == -1L) {
                elapsedTime = 0;
                startTime = MediaSession.currentTime();
            }
            elapsedTime = (int) (MediaSession.currentTime() - startTime);
            synchronized(frameLock) {
                synchronized(renderLock) {
                    processQueue(elapsedTime);
                    drawBackground();
                    rootScene.update(elapsedTime, false, null, null);
                    drawLetterbox();
                    manager.refreshAll();
                    manager.clearNodes();
                }
            }

            // The source switch happens only after the frame has been drawn, so the old scene
            // shows until the new stream's header arrives.
            if(sourcePending) {
                openSource(pendingUrl);
                sourcePending = false;
            }
            startPlayback();
        } else {
            // Keeps elapsedTime frozen. With elapsedTime at 3000 and the current time at 10000,
            // startTime becomes 7000, so the next due tick continues from 3000.
            startTime = (MediaSession.currentTime() - elapsedTime);
        }
    }


    /**
     * A background image takes priority over a colour, and with neither the owner clears the
     * screen.
     */
    private void drawBackground() {
        if( backgroundImage != null ) {
            manager.owner.drawImage(backgroundImage,0,0);


        } else {
            if( backgroundColor != -1 ) {
                manager.owner.setColor(backgroundColor);
                manager.owner.fillRect(0,0,manager.owner.getWidth(),manager.owner.getHeight());
            } else {
                manager.owner.clearScreen();
            }
        }
    }

    private synchronized void openSource(String url) {
        finished = false;
        nextSource = loader.rewriteUrl(url);
    }

    /**
     * When a new source is waiting and the previous one has not finished, asks the thread to stop
     * and closes its stream, if the thread is past setup and the owner allows closing. A new
     * thread starts only once playerThread is null, so the switch may take several ticks.
     */
    private void startPlayback() {
        if( nextSource != null ) {
            if( !finished ) {
                synchronized(readLock) {
                    if( !reading ) {
                        interruptRequested = true;
                        if( inputStream != null ) {
                            try {
                                if( manager.owner.canClose() ) {
                                   inputStream.close();
                                   manager.owner.closeConnection();
                                   finished = true;
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
            synchronized(threadLock) {
                if (playerThread == null) {
                    currentSource = nextSource;
                    nextSource = null;
                    clearQueue();
                    // When no bit stream is open, closeStream's own catch absorbs the failed close
                    // and still leaves it null.
                    closeStream();
                    interruptRequested = false;
                    playerThread = new Thread(this);
                    playerThread.start();

                }
            }
        }
    }

    /**
     * Runs on the player thread. It resolves the source, opens it from the cache or a connection
     * with readLock marking the setup phase, and reads packets until the end of the stream or an
     * interrupt. It reports the result to the loader, then releases the stream, the connection and
     * the pause count, and finally clears playerThread.
     */
    public final void run() {
        int interrupted = 0;
        int failed = 0;
        boolean pauseRaised = false;
        isLocalSource = true;

        synchronized(readLock) {
            reading = true;
            if (interruptRequested) {
                interrupted = 1;
            }
        }

        if (interrupted == 0) {

            if(currentSource.startsWith("lres://i18n/")) {
                int index = currentSource.indexOf("i18n");
                String prefix = currentSource.substring(0,index);
                String suffix = currentSource.substring(index + "i18n/".length());
                String lang = null;
                if((lang=loader.languageCode).equals("")) {
                    currentSource = prefix + suffix;
                 } else {
                    currentSource = prefix + lang + "/" + suffix;
                }
                if(context.currentControl.platform.findResource(currentSource.substring(7,currentSource.length())) == null) {
                    currentSource = prefix + suffix;
                }
            }

            inputStream = CacheManager.getInstance().open(currentSource);
            if(inputStream != null) {
                fromCache = true;
                try {
                    // The mark lets probeStream read ahead. reset then rewinds, so packet reading
                    // starts at the first header. A failed probe clears the cache entry and falls
                    // through to a connection.
                    inputStream.mark(inputStream.available());
                    if(!probeStream(inputStream)) {
                        fromCache = false;
                        CacheManager.getInstance().updateEntry(currentSource,"");
                        inputStream.close();
                        inputStream = null;
                    } else {
                        inputStream.reset();
                    }
                } catch (IOException io) {
                }
            }
            if (inputStream == null) {
                boolean isRemote = false;
                String timestamp = null;
                fromCache = false;
                // For http(s) sources the current time is used both in the user agent and as the
                // expected signature. readHeader fails with a network error if no matching control
                // packet arrived before the header.
                if (currentSource.startsWith("http://") || currentSource.startsWith("https://")) {
                    isRemote = true;
                    timestamp = String.valueOf(MediaSession.currentTime());
                }

                this.setHttpInfo(isRemote,timestamp);

                Object value = null;
                if (currentSource.startsWith("http://") ||
                        currentSource.startsWith("https://")) {
                    isLocalSource = false;
                    requestUrl = currentSource;

                    // Appends the used and free heap in KiB as query parameters, choosing '&' or
                    // '?' by whether the URL already has a query.
                    if( loader.memStats ) {
                        System.gc();
                        long freeMemory = Runtime.getRuntime().freeMemory();
                        int usedHeap = (int) ((Runtime.getRuntime().totalMemory() - freeMemory) / 1024);
                        int freeHeap = (int) (freeMemory / 1024);
                        if( requestUrl.indexOf("?") != -1 ) {
                            requestUrl += "&";
                        } else {
                            requestUrl += "?";
                        }
                        requestUrl += "__memUsedHeap__=" + usedHeap;
                        requestUrl += "&__memFreeHeap__=" + freeHeap;
                    }

                    if( loader.cacheStats ) {
                        String usedCache;
                        String freeCache;
                        String totalCache;
                        if( CacheManager.getInstance().getUsedSize() instanceof Integer) {
                            usedCache = String.valueOf(((Integer)CacheManager.getInstance().getUsedSize()).intValue()>>10);
                        } else {
                            usedCache = "UNKNOWN";
                        }

                        if( CacheManager.getInstance().getUsedSize() instanceof Integer) {
                            freeCache = String.valueOf(((Integer)CacheManager.getInstance().getFreeSize()).intValue()>>10);
                        } else {
                            freeCache = "UNKNOWN";
                        }

                        if( CacheManager.getInstance().getUsedSize() instanceof Integer) {
                            totalCache = String.valueOf(((Integer)CacheManager.getInstance().getTotalSize()).intValue()>>10);
                        } else {
                            totalCache = "UNKNOWN";
                        }

                        if( requestUrl.indexOf("?") != -1 ) {
                            requestUrl += "&";
                        } else {
                            requestUrl += "?";
                        }

                        requestUrl += "__memUsedCache__=" + usedCache;
                        requestUrl += "&__memFreeCache__=" + freeCache;
                        requestUrl += "&__memTotalCache__=" + totalCache;
                    }

                }

                // The pause count is raised only for remote sources, and pauseRaised makes the
                // finally block lower it exactly once.
                if (currentSource.startsWith("http://") || currentSource.startsWith("https://") || ((requestUrl != null) && (requestUrl.startsWith("http://") || requestUrl.startsWith("https://")))) {
                    RequestScheduler.getInstance().incrementPause();
                    pauseRaised = true;

                }



                if( requestUrl == null ) {
                    value = manager.owner.openConnection(currentSource, loader.buildUserAgent(timestamp));
                } else {
                    value = manager.owner.openConnection(requestUrl, loader.buildUserAgent(timestamp));
                    requestUrl = null;
                }

                // openConnection returns either a stream or an Integer error code. For the error
                // code, the loader is told and the packet loop is skipped.
                if( value instanceof DataInputStream ) {
                    inputStream = (DataInputStream)value;
                } else if( value instanceof Integer ) {
                    loader.reportError(((Integer)value).intValue());
                    failed = 1;
                }
            }
        }

        // From here on, startPlayback may close the stream to interrupt the loop.
        synchronized (this.readLock) {
            reading = false;
        }

        try {

            if (failed == 0) {
                boolean more = true;
                // processPacket returns false only at an end-of-stream packet without the continue
                // flag, and the loop sleeps 5 ms between packets.
                while (more && !interruptRequested) {
                    more = processPacket();
                    try {
                        Thread.sleep(5L);
                    } catch (Exception ignore) {
                    }
                }
                loader.notifyStatus(4);
            }

        } catch (Throwable error) {
            // A failure after a stop request is treated as the stop itself. Otherwise a network
            // error reports 15, and any other failure invalidates a cached source and reports 6.
            if( interruptRequested ) {
                interruptRequested = false;
            } else {
                if (networkError) {
                    loader.reportError(15);
                } else {
                    if( fromCache ) {
                        CacheManager.getInstance().updateEntry(currentSource,null);
                    }
                    loader.reportError(6);
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignore) {
                }
                inputStream = null;
            }
            manager.owner.closeConnection();
            // Only a run that raised the pause count lowers it.
            if (pauseRaised) {
                RequestScheduler.getInstance().decrementPause();
            }
        }

        synchronized(threadLock) {
            playerThread = null;
        }

    }

    /**
     * Replaces the scene with one full-screen, wrapped text box sized to the owner, with the
     * layout size shifted left by 12 as the viewport is.
     */
    public final void play(String text) {
        viewportWidth = manager.owner.getWidth();
        viewportHeight = manager.owner.getHeight();
        resetScene();
        hasSize = false;
        backgroundColor = -1;

        TextBox textBox;
        (textBox = new TextBox(manager)).setVisible(true);
        textBox.setText(text);
        textBox.setFont(0, 2, 8);
        textBox.setAlignX(0);
        textBox.setAlignY(1);
        textBox.setWrap(true);
        textBox.setLayoutWidth(viewportWidth << 12);
        textBox.setLayoutHeight(viewportHeight << 12);
        textBox.setExtent(-16777216);
        rootScene.addChild(textBox);
    }

    /**
     * Turns recording off and starts an empty buffer and name. The next header decides whether
     * recording resumes.
     */
    private void resetBuffer() {
        recordEnabled = false;
        try {
            recordBuffer.close();
        } catch(Exception ignore) {
        } finally {
            recordBuffer = null;
        }

        recordBuffer = new ByteArrayOutputStream();
        recordName = "";
    }

    /**
     * Write failures are ignored, so a recording can lose data silently.
     */
    private void appendRecording(byte[] data) {
        try {
            recordBuffer.write(data);
        } catch (Exception io) {
        }
    }

    /**
     * Reads one ten-byte header and its payload. If bit 7 of byte 2 is set, the packet carries
     * reference data (bit 6 also set) or data for a buffered request. If only bit 6 is set, the
     * low six bits give a control code. If neither is set, byte 2's low five bits and byte 3 form
     * a 13-bit object tag.
     */
    private boolean processPacket() throws Exception {

        readFully(header,0,10);

        packetType = 0xff & header[0];
        packetType = (packetType << 8) + (0xff & header[1]);

        byte[] data = null;
        boolean compressed = false;
        String[] names = null;

        int type;
        if( ((type = (0xff & header[2])) & 0x80) != 0) {

            if( (type & 0x40) != 0 ) {
                // object data addressed by a reference
                lastTag = 0x1f & type;
                // The payload length is the 16-bit value in bytes 3 and 4.
                packetLength = (0xff & header[3]);
                packetLength = (packetLength<<8) + (0xff & header[4]);

                data = new byte[packetLength];
                readFully(data,0,packetLength);

                synchronized(frameLock) {
                    if(recordEnabled) {
                        appendRecording(header);
                        appendRecording(data);
                    }
                    if(formatVersion >= 173) {
                        resetStream(data);
                        MediaSource source;
                        // The key is either a 15-bit length plus key bytes, which reduces the
                        // remaining length by 2+keyLength, or a reference index. The decrement
                        // balances the count that the lookup raised.
                        if(readBit()) {
                            int keyLength = readBits(15);
                            source = getOrCreateRefBytes(objectsByBytes,readBytes(keyLength));
                            packetLength -= 2 + keyLength;
                        } else {
                            int index = readBits(state.indexBits);
                            source = getOrCreateRef(refsByIndex,state.nestingLevel,index);
                            packetLength -= bytesFor(state.indexBits);
                        }
                        alignToByte();

                        if( 80 == header[9] ) {
                            names = readUtfString();
                            packetLength -= Integer.parseInt(names[1]);
                            UrlMediaRequest request = new UrlMediaRequest(names[0],source);
                            request.markComplete();
                            source.tag = request;
                            source.refCount--;
                        } else if( 79 == header[9] ) {
                            // Up to 15 one-byte options. Options 3 and 4 lock the mode, so [3,1]
                            // gives mode 3 while [1,2] gives mode 4.
                            int count = readBits(4);
                            int locked = 0;
                            int mode = 0;
                            for(int i = 0; i < count; i++) {
                                switch(readBits(8)) {
                                    case 1:
                                        if(locked == 0) {
                                            mode = 5;
                                        }
                                        break;
                                    case 2:
                                        if(locked == 0) {
                                            mode = 4;
                                        }
                                        break;
                                    case 3:
                                        mode = 3;
                                        locked = 1;
                                        break;
                                    case 4:
                                        mode = 2;
                                        locked = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            alignToByte();
                            BufferedDataRequest request = new BufferedDataRequest((byte)mode,source);
                            // Registered under lastTag+65536 so that later request-data packets
                            // and the completing control code 0 can find it.
                            cacheObject(lastTag + 65536,source);
                            source.tag = request;
                            source.refCount--;
                        } else {
                            byte[] rest = new byte[packetLength];
                            System.arraycopy(data,data.length - packetLength,rest,0,packetLength);
                        }
                        closeStream();
                    } else {
                        getOrCreateRef(refsByIndex,0,lastTag);
                    }
                }
            } else {
                // data for a buffered request
                lastTag = 0x1f & type;
                // The time is 32 bits from bytes 3 to 6 and the length is 24 bits from bytes 7 to
                // 9. The same layout is used for timed frames.
                packetTime = (0xff & header[3]);
                packetTime = (packetTime<<8) + (0xff & header[4]);
                packetTime = (packetTime<<8) + (0xff & header[5]);
                packetTime = (packetTime<<8) + (0xff & header[6]);

                if(useBaseOffset && -1 != packetTime) {
                    packetTime += state.buffers.timeBase;
                }

                packetLength = (0xff & header[7]);
                packetLength = (packetLength<<8) + (0xff & header[8]);
                packetLength = (packetLength<<8) + (0xff & header[9]);

                data = new byte[packetLength];
                readFully(data,0,packetLength);

                if(recordEnabled) {
                    appendRecording(header);
                    appendRecording(data);
                }

                synchronized(frameLock) {
                    deliverToObject(lastTag,data);
                }
            }

        } else if( (type & 0x40) != 0 ) {
                switch(type = type & 0x3f) {
                    case 0:
                        // Completes the pending request for the tag in byte 3 and removes it from
                        // the cache, so later data for that tag is dropped.
                        lastTag = (0xff & header[3]);
                        appendRecording(header);

                        synchronized(frameLock) {
                            MediaSource source;

                            BufferedDataRequest request;
                            if( (source = (MediaSource)lookupCached(lastTag + 65536)) != null ) {
                                if( (request = ((BufferedDataRequest)source.tag)) != null) {
                                    request.markComplete();
                                }
                                removeCached(lastTag + 65536);

                            }
                        }
                        break;
                    // Timed frames are not decoded here. They are queued for tick, which runs them
                    // once elapsedTime reaches their time.
                    case 1:
                    case 5:
                        packetTime = (0xff & header[3]);
                        packetTime = (packetTime<<8) + (0xff & header[4]);
                        packetTime = (packetTime<<8) + (0xff & header[5]);
                        packetTime = (packetTime<<8) + (0xff & header[6]);

                        if(useBaseOffset && -1 != packetTime ) {
                            packetTime += state.buffers.timeBase;
                        }

                        packetLength = (0xff & header[7]);
                        packetLength = (packetLength<<8) + (0xff & header[8]);
                        packetLength = (packetLength<<8) + (0xff & header[9]);

                        data = new byte[packetLength];
                        readFully(data,0,packetLength);

                        queueChunk(packetTime,false,false,data);
                        if(recordEnabled) {
                            appendRecording(header);
                            appendRecording(data);
                        }
                        break;
                   // Codes 2 and 4 set the first flag, and codes 4 and 7 set the second. Header
                   // bytes 6 to 9 become the stamp. The 24-bit length in bytes 3 to 5 counts the
                   // bytes after this prefix, and the chunk is queued as due at once.
                   case 2:
                    case 4:
                    case 7:
                    case 6:
                        Runtime.getRuntime().gc();
                        packetLength = 0xff & header[3];
                        packetLength = (packetLength << 8) + (0xff & header[4]);
                        packetLength = (packetLength << 8) + (0xff & header[5]);
                        byte[] chunkData = new byte[6 + packetLength];

                            if( type == 2 || type == 4 ) {
                                chunkData[0] = 1;
                            } else {
                                chunkData[0] = 0;
                            }

                            if( type == 7 || type == 4 ) {
                                chunkData[1] = 1;
                            } else {
                                chunkData[1] = 0;
                            }

                            chunkData[2] = header[6];
                            chunkData[3] = header[7];
                            chunkData[4] = header[8];
                            chunkData[5] = header[9];

                            readFully(chunkData,6,chunkData.length-6);

                            queueChunk(-1,true,false,chunkData);



                        break;
                    // Reads a fixed 16-byte payload into scratchBuffer.
                    case 10:
                        scratchBuffer = new byte[16];
                        readFully(scratchBuffer,0,16);

                        if(recordEnabled) {
                            appendRecording(header);
                            appendRecording(scratchBuffer);
                        }

                        break;
                    case 11:
                        scratchBuffer = new byte[16];
                        readFully(scratchBuffer,0,16);

                        if(recordEnabled) {
                            appendRecording(header);
                            appendRecording(scratchBuffer);
                        }

                        break;
                    case 3: // stream header
                        packetLength = (0xff & header[3]);
                        packetLength = (packetLength<<8) + (0xff & header[4]);

                        // The version must be known before readHeader, because it sets the command
                        // and element widths and the header layout.
                        formatVersion = (header[9] & 0xff);
                        if( formatVersion >= 173 ) {
                            elementTypeBits = 5;
                            commandBits = 5;
                        } else {
                            commandBits = 4;
                            elementTypeBits = 4;
                        }

                        data = new byte[packetLength];
                        readFully(data,0,packetLength);
                        synchronized(this.frameLock) {
                            resetStream(data);
                            readHeader();
                            closeStream();
                        }

                        if(recordEnabled) {
                            appendRecording(header);
                            appendRecording(data);
                        }

                        break;
                    case 26: // end of stream
                        int queueEnd = 1;

                        if(formatVersion >= 173) {

                            // With recording on, flag 0x10 discards the recording and suppresses
                            // the end marker. Otherwise a fixed ten-byte trailer is appended and
                            // the buffer is stored as a scene under recordName, or under
                            // currentSource when the name is empty.
                            if( recordEnabled ) {
                                if(  (header[3] & 0x10) > 0 ) {
                                    queueEnd = 0;
                                    resetBuffer();
                                } else {
                                    String recordTarget;
                                    if( recordName.equals("")) {
                                        recordTarget = currentSource;
                                    } else {
                                        recordTarget = recordName;
                                    }
                                    appendRecording(new byte[] {0,2,90,0,0,0,0,0,0,0});
                                    data = recordBuffer.toByteArray();
                                    CacheManager.getInstance().addScene(recordTarget,data,true,recordFlag,recordTime,128);
                                    resetBuffer();
                                }
                            }

                            // Flag 0x40 keeps the stream open after the recording is handled, and
                            // no end marker is queued.
                            if( (header[3] & 0x40) > 0 ) {
                                return true;
                            }
                        }
                    // The queued end marker makes processQueue notify status 6 once tick reaches
                    // it.
                    if( queueEnd != 0 ) {
                        queueChunk(-1,false,true,null);
                    }
                    resetBuffer();
                    return false;
                    case 63:
                        // The payload length is one byte. Byte 4 chooses between a URL mapping
                        // (0xba, remote sources only), replacement version bytes, and a signature
                        // compared with expectedSignature.
                        packetLength = (0xff & header[3]);
                        data = new byte[packetLength];
                        readFully(data,0,packetLength);

                        int tagState = 0;
                         if((tagState = (0xff & header[4])) ==  0xba ) {
                            if( !isLocalSource ) {
                                resetStream(data);
                                names = readUtfString();
                                 String target;
                                 String alias = names[0];
                                 String[] targetNames = readUtfString();
                                target = targetNames[0];

                                loader.addUrlMapping(alias,target);
                                closeStream();
                            }
                         } else if(( tagState & 0xea ) == 0xea) {
                            if( !new ByteArrayKey(data).equals(new ByteArrayKey(MediaSession.getVersionBytes()))) {
                                loader.setVersionBytes(data);
                            }
                        } else {
                            if(new String(data).equals(expectedSignature)) {
                                signatureReceived = true;
                            }
                        }
                        break;
                        // An unknown code throws, which ends run through its error path.
                        default: throw new RuntimeException("T2 : unimplemented top element tag " + type);

                }
        } else {
            // The 24-bit length is in bytes 4 to 6. In version 173 and later streams, bit 0x40 of
            // byte 7 marks the payload as compressed and a key prefix names the reference.
            lastTag = (type & 0x1f);
            lastTag = (lastTag<<8) + (0xff & header[3]);
            packetLength = (0xff & header[4]);
            packetLength = (packetLength<<8) + (0xff & header[5]);
            packetLength = (packetLength<<8) + (0xff & header[6]);

             compressed = false;

            byte[] payload = new byte[packetLength];
            readFully(payload,0,packetLength);

            if(recordEnabled) {
                appendRecording(header);
                appendRecording(payload);
            }

            synchronized(frameLock) {
              int bytesOffset = 0;
              data = null;
              MediaSource source = null;

                if(formatVersion >= 173) {

                    if( (header[7] & 0x40) != 0 ) {
                        compressed = true;
                    } else {
                        compressed = false;
                    }

                    resetStream(payload);

                    if(readBit()) {
                        int ackLen = readBits(15);
                        source = getOrCreateRefBytes(objectsByBytes,readBytes(ackLen));
                        --source.refCount;


                        packetLength -= (2 + ackLen);

                    } else {
                        // otherwise the source is given by its reference index
                        int index = readBits(state.indexBits);
                        source = getOrCreateRef(refsByIndex,state.nestingLevel, index);
                        --source.refCount;

                        packetLength -= bytesFor(state.indexBits + 1);

                    }
                    closeStream();

                    // When the owner reports the low-nibble capability, the whole payload is kept
                    // and the data is addressed by offset. Otherwise the bytes after the key are
                    // copied into a new array.
                    if( (0xf & manager.owner.getCapabilities()) != 0 ) {
                        bytesOffset = payload.length - packetLength;
                    } else {
                        data = new byte[packetLength];
                        System.arraycopy(payload,payload.length - packetLength,data,0,packetLength);
                        payload = data;
                    }

                } else {
                    source = getOrCreateRef(refsByIndex,0,lastTag);
                }

                attachData(source,payload,bytesOffset,packetLength,compressed);

            }
        }

        return true;
    }

    /**
     * Appends the data to the request registered for this tag, if there is one.
     */
    private void deliverToObject(int key, byte[] data) throws Exception {
        MediaSource object;
        BufferedDataRequest request;
        if ((object = (MediaSource) lookupCached(key + 65536)) != null && (request = (BufferedDataRequest) object.tag) != null) {
            request.append(data);
        }
    }

    /**
     * Replaces any earlier tag on the source. With the high-nibble capability an image is built at
     * once, and the registry is told 29 on success or 30 on a null result or a failure. Offset and
     * length are kept only with the low-nibble capability.
     */
    private void attachData(MediaSource source, byte[] data, int offset, int length, boolean compressed) throws Exception{
        DataChunk chunk;
        (chunk = new DataChunk()).data = data;
        if( (0xf0 & manager.owner.getCapabilities()) != 0 ) {
            try {
                if( (chunk.tag = manager.owner.createImage(data,offset,length)) != null ) {
                    PendingRegistry.getInstance().collectMatching((byte)29,source);
                } else {
                    PendingRegistry.getInstance().collectMatching((byte)30,source);
                }
            } catch (Exception ex) {
                PendingRegistry.getInstance().collectMatching((byte)30,source);
            }
        }
        if((0xf & manager.owner.getCapabilities()) != 0 ) {
            chunk.offset = offset;
            chunk.length = length;
        }
        chunk.compressed = compressed;
        source.tag = chunk;

    }


    /**
     * Reads a stream header into LayoutState. It holds the delay, field widths, whether it starts
     * a new scene or overlays the current one, optional strings and, from version 173 on,
     * recording settings.
     */
    private void readHeader() throws Exception {

        int countBits = 0;
        int indexBits = 0;
        int channelBits = 0;
        int shift = 0;
        int extraBits = 0;

        // An http(s) stream not read from the cache must have delivered its signature packet
        // before this point.
        if(!fromCache && isHttp && !signatureReceived) {
            networkError = true;
            throw new IOException();
        }

        headerDelay = readBits(24);
        deadline = MediaSession.currentTime() + headerDelay;

        headerType = readBits(3);

        // Type 0 gives explicit widths, each stored as the field plus 1. Its 4-bit shift is
        // signed, so a raw value of 12 becomes -4. Types 1 to 3 are presets, and types 4 to 7
        // leave every width at 0.
        switch(headerType) {
            case 0:
                indexBits = readBits(4) + 1;
                countBits = readBits(4) + 1;
                channelBits = readBits(3) + 1;
                if ((shift = readBits(4)) > 7) {
                    shift -= 16;
                }

                if(171 <= formatVersion) {
                    extraBits = readBits(4);
                } else {
                    extraBits = 0;
                }
                break;

            case 1:
                indexBits = 8;
                countBits = 8;
                channelBits = 4;
                shift = 0;
                break;

            case 2:
                indexBits = 10;
                countBits = 10;
                channelBits = 5;
                shift = 0;
                break;

            case 3:
                indexBits = 16;
                countBits = 16;
                channelBits = 8;
                shift = 0;
                break;

        }

        // Raised before state.reset, so an overlay header in a newer stream gets its own reference
        // key space.
        if(formatVersion >= 173) {
            ++nestingLevel;
        } else {
            nestingLevel = 0;
        }
        state.reset();
        state.nestingLevel = nestingLevel;
        state.buffers.timeBase = 0;
        state.indexBits = indexBits;
        state.countBits = countBits;
        state.channelBits = channelBits;
        state.coordShift = shift;
        state.extraBits = extraBits;
        state.formatVersion = formatVersion;
        state.colorIndexBits = 0;
        state.colorCount = 0;

        useBaseOffset = readBit();

        // A header that does not use the base offset starts a new scene. It reads the viewport
        // size (12-bit fields from version 173, 10-bit before), resets the scene and puts the
        // nesting level back to 0.
        if(!useBaseOffset) {

            hasSize = readBit();

            if(formatVersion >= 173) {
                viewportWidth = readBits(12);
                viewportHeight = readBits(12);
            } else {
                viewportWidth = readBits(10);
                viewportHeight = readBits(10);
            }

            resetScene();
            nestingLevel = 0;
            state.nestingLevel = nestingLevel;
            state.buffers.timeBase = 0;
            storedVersion = formatVersion;
        } else {
            // An overlay starts its time base at the current playback time, and processPacket adds
            // this base to later packet times.
            state.buffers.timeBase = elapsedTime;
        }

        // Optional 7-bit-length bytes followed by a flag bit. These fields, and the strings below,
        // are read only to reach the later fields.
        if( readBit() ) {
            scratchBuffer = readBytes(readBits(7));
            readBit();
        }

        String[] values = null;

        if( readBit() ) {
            values = readUtfString();
        }

        if( readBit() ) {
            values = readUtfString();
            hasFontList = readBit();
            if(hasFontList) {
                readInt32();
                readBit();
                if(readBit()) {
                    values = readUtfString();
                }
            }
        }


        // resetBuffer discards any recording in progress before this header's recording flag is
        // read.
        if(formatVersion >= 173) {
             resetBuffer();
             recordEnabled = readBit();
             if(recordEnabled) {
               recordTime = readBits(32);
               recordFlag = readBit();
               if(readBit()) {
                   values = readUtfString();
                   recordName = values[0];
               }
             }
             alignToByte();
             readOptionalBytes();
        }

        // A source played from the cache is never recorded again.
        if(fromCache) {
           if( recordEnabled ) {
           recordEnabled = false;
          }
        }
    }

    /**
     * A 16-bit count followed by that many bytes, each read through readBits. A count of 0 returns
     * null.
     */
    private byte[] readOptionalBytes() throws IOException {
        byte[] data;
        int i = readBits(16);
        if(0 == i) {
            data = null;
        } else {
            data = new byte[i];
            for(int i2 = 0; i2 < i; i2++) {
                data[i2] = (byte) readBits(8);
            }
        }
        return data;
    }

    /**
     * Loops because read may return fewer bytes than requested. End of stream throws EOFException.
     * Without a stream, the buffer is left as it is.
     */
    private void readFully(byte[] buffer, int offset, int length) throws Exception {
        if( inputStream != null) {
            while(length > 0) {
                int bytesRead;
                if ((bytesRead = inputStream.read(buffer,offset,length)) < 0) {
                    throw new EOFException();
                }
                offset = offset + bytesRead;
                length = length - bytesRead;
            }
        }

    }

    /**
     * Stops recording when the recording's name starts with the given URL.
     */
    public final void stopIfMatches(String url) {
        if(recordEnabled) {
            if(recordName.startsWith(url)) {
                recordEnabled = false;
            }
        }
    }

    private void setHttpInfo(boolean isHttp, String expectedSignature) {
        this.isHttp = isHttp;
        this.expectedSignature = expectedSignature;
        this.signatureReceived = false;
        this.networkError = false;
    }

    private void cacheObject(int key, Object obj) {
        cacheById.put(new Integer(key),obj);
    }

    private Object lookupCached(int id) {
        return cacheById.get(new Integer(id));
    }

    private void removeCached(int key) {
        cacheById.remove(new Integer(key));
    }

    /**
     * The key packs the level and index. A found entry's count is raised. A new entry starts at 1
     * and records its table, so releaseRef can remove it.
     */
    private static MediaSource getOrCreateRef(Hashtable table, int x, int y) {
        MediaSource ref;
        Integer key = new Integer(MediaSource.packInts(x, y));
        if (table.containsKey(key)) {
            ref = (MediaSource) table.get(key);
            ref.refCount++;
        } else {
            ref = MediaSource.fromInts(x, y, null, table); ref.refCount = 1;
            table.put(ref.value, ref);
        }
        return ref;
    }

    private static MediaSource getOrCreateRefBytes(Hashtable table, byte[] data) {
        MediaSource ref;
        ByteArrayKey key = new ByteArrayKey(data);
        if (table.containsKey(key)) {
            ref = (MediaSource) table.get(key);
            ref.refCount++;
        } else {
            ref = MediaSource.fromBinary(key,null,table); ref.refCount = 1;
            table.put(ref.value, ref);
        }
        return ref;
    }

    public final MediaSource lookupByBytes(byte[] data) {
        return getOrCreateRefBytes(refsByBytes,data);
    }

    /**
     * Null and undefined references are ignored. At a count of zero the entry leaves its table,
     * and a later lookup of the same key creates a fresh one.
     */
    public static void releaseRef(MediaSource source) {
        if ((source != null) && !source.isUndefined) {
            source.refCount--;
            if( (source.table != null) && (source.refCount == 0) ) {
                source.table.remove(source.value);
            }
        }
    }

    /**
     * Looks up the current entry for the reference's key without creating one and without changing
     * any count.
     */
    public final MediaSource getMatchingRef(MediaSource source) {
        MediaSource result = null;
        if (source != null) {
            if (source.isBinary) {
                result = (MediaSource) refsByBytes.get(source.value);
            } else {
                result = (MediaSource) refsByKey.get(source.value);
            }
        }
        return result;
    }


    /**
     * Unlike lookupByBytes, it neither creates an entry nor raises the count.
     */
    public final MediaSource findByBytes(byte[] data) {
        MediaSource result = null;
        ByteArrayKey key = new ByteArrayKey(data);
        if(refsByBytes.containsKey(key)) {
            result = (MediaSource) refsByBytes.get(key);
        }
        return result;
    }

    /**
     * Any partly read byte is discarded with the old stream.
     */
    private void resetStream(byte[] data) {
        bitsLeft = 0;
        if(bitStream != null) {
            closeStream();
        }
        bitStream = new DataInputStream(new ByteArrayInputStream(data));

    }



    private void closeStream() {
        try {
            bitStream.close();
        } catch (Exception io) {
        } finally {
            bitStream = null;
        }
    }

    /**
     * Loads a new byte only when the current one is used up, so a readByte failure at the end of
     * the buffer surfaces as an IOException.
     */
    private void fillBitBuffer() throws IOException {
        if (bitsLeft == 0) {
            bitBuffer = (0xff & bitStream.readByte());
            bitsLeft = 8;
        }
    }

    /**
     * Bits are read from the most significant end. With bitBuffer 0xA0 and 8 bits left, the first
     * call tests 128 (true) and the next tests 64 (false).
     */
    public final boolean readBit() throws IOException {
        fillBitBuffer();
        if ((bitBuffer & MSB_MASKS[bitsLeft--]) != 0) {
            return true;
        }
        return false;
    }

    /**
     * From a byte boundary it returns the whole buffered byte. Otherwise it joins the remaining
     * low bits with the top of the next byte. For example, 3 bits 101 followed by 0xC0 give 160|24
     * = 184, and 3 bits of 0xC0 remain.
     */
    private int readByte8() throws IOException {
        fillBitBuffer();
        if (bitsLeft == 8) {
            bitsLeft = 0;
            return bitBuffer;
        }
        int value = (bitBuffer&LSB_MASKS[bitsLeft])<<8-bitsLeft;
        bitBuffer = (0xff & bitStream.readByte());
        return value |(bitBuffer>>>bitsLeft);
    }

    /**
     * Off a byte boundary it joins the remaining bits with the top of the next four bytes, and
     * keeps the last byte's low bits buffered for the next read.
     */
    public final int readInt32() throws IOException {

        int value;
        if (bitsLeft == 0) {
            value = bitStream.readInt();
        } else {
            value = (bitBuffer&LSB_MASKS[bitsLeft])<<32-bitsLeft;
            int temp = bitStream.readInt();
            bitBuffer = (0xff&temp);
            value |= (temp>>>bitsLeft);
        }
       return value;
    }

    /**
     * Reads up to 32 bits, most significant first, and returns 0 for a width of 0 or less. For
     * example, with 3 bits 101 left, n 12 and the next bytes 0xFF and 0x80, it gives 2560|510|1 =
     * 3071, and 7 bits of 0x80 stay buffered.
     */
    public final int readBits(int n) throws IOException {

        int value;

        if (n > 32) {
            throw new IOException();
        } else if (n <= 0) {
            return 0;
        } else {
            fillBitBuffer();
            if (n <= bitsLeft) {
                bitsLeft = bitsLeft - n;
                value = bitBuffer;
                value >>>= bitsLeft;
                value &= LSB_MASKS[n];
                return value;
            } else {
                int i2,v;
                v = n - bitsLeft;
                value = bitBuffer & LSB_MASKS[bitsLeft];
                value <<= v;
                bitsLeft = 0;
                while( v >= 8 ) {
                    i2 =  0xff & bitStream.readByte();
                    v -= 8;
                    value |= (i2 << v);
                }
                if( v > 0 ) {
                    bitBuffer = (0xff & bitStream.readByte());
                    bitsLeft = 8 - v;
                    value |= (bitBuffer >>> bitsLeft);
                }
                return value;
            }
        }

    }

    /**
     * Works at any bit position, because each byte goes through readByte8.
     */
    public final byte[] readBytes(int size) throws IOException {
       byte[] buffer = new byte[size];

        for(int i = 0; i < size; i++) {
            buffer[i] = (byte)(0xff&readByte8());
        }

        return buffer;

    }

    /**
     * A 5-bit width, then the length, then that many bytes, which get a two-byte length prefix so
     * that readUTF can decode them. result[1] is a byte count; with a width of 8 and 10 bytes, it
     * gives (13+8-5)/8+10 = 12.
     */
    public final String[] readUtfString() throws IOException {

        int sizeBits = readBits(5);
        int size = readBits(sizeBits);
        byte[] data = new byte[size + 2];

        data[0] = (byte)((size >>> 8) & 0xff);
        data[1] = (byte)(size&0xff);

        for(int i = 2; i < size + 2; i++) {
            data[i] = (byte)(0xff&readByte8());
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);

        String[] result = new String[2];
        result[0] = new DataInputStream(bis).readUTF();

        int utfSize = 5 + sizeBits;
        int byteBits = 8;
        int offset = (utfSize + byteBits - utfSize % byteBits) / byteBits + size;

        result[1] = Integer.toString(offset);

        return result;
    }

    /**
     * A value of 8 means the current byte is untouched and is kept. Otherwise its remaining bits
     * are dropped, and the next read loads a new byte.
     */
    public final void alignToByte() {
        if (bitsLeft == 8) {
            return;
        }
        bitsLeft = 0;
        bitBuffer = 0;
    }

    /**
     * Rounds up, so 10 bits take 2 bytes.
     */
    private static int bytesFor(int bits) {
        int bytes = bits/8;
        if( bits%8 > 0 ) {
            bytes++;
        }
        return bytes;
    }

    /**
     * Scans headers until it finds a stream-header packet of version 172 or later, which counts as
     * valid. A read that reaches the end, a reference or request-data packet, an object-data
     * packet, or control codes 0, 1, 5 and 26 count as invalid. Code 63 skips its payload, while
     * other codes read only their header.
     */
    private boolean probeStream(DataInputStream stream) {
        boolean valid = false;
        boolean running = true;
        byte head[] = new byte[10];
        if(probeStream == null) {
         probeStream = stream;
        }
        while(running) {
            try {
                if (probeStream.read(head,0,10) < 0) {
                    valid = false;
                    running = false;
                    break;
                }
            } catch (IOException io) {
            }
            int c;
            if( ((c = (0xff&head[2])) & 0x80) != 0 ) {
                valid = false;
                running = false;

            } else if( (c & 0x40) != 0 ) {
                switch( (c = (c & 0x3f)) ) {
                    case 0:
                    case 1:
                    case 5:
                    case 26:
                        valid = false;
                        running = false;
                        break;
                    case 3:
                        if( (head[9]&0xff) >= 172) {
                            byte[] data = new byte[head[3] & 0xff];
                            try {
                                probeStream.read(data,0,data.length);
                                valid = true;
                                running = false;
                            } catch (IOException e) {
                                valid = false;
                                running = false;
                            }
                        }
                        break;
                    case 63:
                        byte[] data = new byte[head[3] & 0xff];
                        try {
                          probeStream.read(data,0,data.length);
                        } catch (IOException e) {
                            valid = false;
                            running = false;
                        }
                        break;
                    default:
                        break;
                }

            } else {
                running = false;
                valid = false;
            }

        }
        probeStream = null;
        return valid;
    }
}
