import java.util.Vector;

/**
 * Grid layout parameters plus shared working buffers.
 */
public final class LayoutState {
    public int originX;
    public int originY;
    public int cellWidth;
    public int cellHeight;
    public int spacing;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int rowCount;
    public int columnCount;
    public int flags;
    public Buffers state;

    /**
     * Three vectors that a LayoutState and its copies share.
     */
    public static final class Buffers {
        public int timeBase;
        public Vector objectRefs;
        public Vector namedRefs;
        public Vector colors;
    }

    public LayoutState() {
        state = new Buffers();
        state.objectRefs = new Vector();
        state.namedRefs = new Vector();
        state.colors = new Vector();
    }

    /**
     * Installs fresh buffers instead of clearing the old ones, so copies that share the old
     * Buffers keep their contents.
     */
    public final void reset() {
        state = new Buffers();
        state.objectRefs = new Vector();
        state.namedRefs = new Vector();
        state.colors = new Vector();
    }

    public final LayoutState copy() {
        LayoutState copy;
        (copy = new LayoutState()).originX = originX;
        copy.originY = originY;
        copy.cellWidth = cellWidth;
        copy.cellHeight = cellHeight;
        copy.spacing = spacing;
        copy.paddingLeft = paddingLeft;
        copy.paddingTop = paddingTop;
        copy.paddingRight = paddingRight;
        copy.paddingBottom = paddingBottom;
        copy.rowCount = rowCount;
        copy.columnCount = columnCount;
        copy.flags = flags;
        // The Buffers object is shared, not duplicated, so the copy and the original see the same
        // vectors until one calls reset().
        copy.state = state;
        return copy;
    }

    public final void copyFrom(LayoutState other) {
        originX = other.originX;
        originY = other.originY;
        cellWidth = other.cellWidth;
        cellHeight = other.cellHeight;
        spacing = other.spacing;
        paddingLeft = other.paddingLeft;
        paddingTop = other.paddingTop;
        paddingRight = other.paddingRight;
        paddingBottom = other.paddingBottom;
        rowCount = other.rowCount;
        columnCount = other.columnCount;
        flags = other.flags;
        // Also shares the other's Buffers; later reset() on either side separates them.
        state = other.state;
    }
}
