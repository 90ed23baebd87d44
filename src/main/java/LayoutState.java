/*
 * Carries the stream decoding parameters together with a Buffers object of shared reference and
 * colour vectors. copy() and copyFrom() duplicate every numeric parameter but share the same
 * Buffers instance, so nested states read and write the same vectors as their source. reset()
 * replaces only the buffers, leaving the parameters as they were.
 */
import java.util.Vector;

/**
 * The stream decoding parameters (bit widths, colour count, format version) plus shared
 * working buffers.
 */
public final class LayoutState {
    public int nestingLevel;
    public int indexBits;
    public int namedRefBits;
    public int objectRefBits;
    public int countBits;
    public int channelBits;
    public int colorCount;
    public int coordShift;
    public int extraBits;
    public int rowCount;
    public int colorIndexBits;
    public int formatVersion;
    public Buffers buffers;

    public static final class Buffers {
        public int timeBase;
        public Vector objectRefs;
        public Vector namedRefs;
        public Vector colors;
    }

    public LayoutState() {
        buffers = new Buffers();
        buffers.objectRefs = new Vector();
        buffers.namedRefs = new Vector();
        buffers.colors = new Vector();
    }

    /**
     * A new Buffers object is installed rather than the vectors being cleared, so states that
     * copied this one before the reset keep the old contents.
     */
    public final void reset() {
        buffers = new Buffers();
        buffers.objectRefs = new Vector();
        buffers.namedRefs = new Vector();
        buffers.colors = new Vector();
    }

    public final LayoutState copy() {
        LayoutState copy = new LayoutState();
        copy.nestingLevel = nestingLevel;
        copy.indexBits = indexBits;
        copy.namedRefBits = namedRefBits;
        copy.objectRefBits = objectRefBits;
        copy.countBits = countBits;
        copy.channelBits = channelBits;
        copy.colorCount = colorCount;
        copy.coordShift = coordShift;
        copy.extraBits = extraBits;
        copy.rowCount = rowCount;
        copy.colorIndexBits = colorIndexBits;
        copy.formatVersion = formatVersion;
        copy.buffers = buffers;
        return copy;
    }

    public final void copyFrom(LayoutState other) {
        nestingLevel = other.nestingLevel;
        indexBits = other.indexBits;
        namedRefBits = other.namedRefBits;
        objectRefBits = other.objectRefBits;
        countBits = other.countBits;
        channelBits = other.channelBits;
        colorCount = other.colorCount;
        coordShift = other.coordShift;
        extraBits = other.extraBits;
        rowCount = other.rowCount;
        colorIndexBits = other.colorIndexBits;
        formatVersion = other.formatVersion;
        buffers = other.buffers;
    }
}
