/**
 * Base node for timed scene elements. Its fields hold a start position, where -1 means stopped and
 * -17 means restart, a dirty flag and a visible flag, a parent, and an owning MediaSource that
 * setOwner registers with the manager. Subclasses override update, setPosition, setExtent and the
 * serialize hooks. dispose releases the owner and any pending results for slots 0 to 31. readInt
 * and writeInt read and write a 4-byte little-endian int. For example, writeInt with 0x01020304
 * stores 04 03 02 01.
 */
public class Widget {
    public int position = -1;
    public boolean hasColor = false;
    public boolean hasStartTime = false;
    public boolean persistent = false;
    public boolean dirty = true;
    public boolean visible = true;
    public boolean repaintNeeded = true;
    public Widget parent = null;
    private MediaSource owner = null;
    public ControlManager manager;

    public Widget(ControlManager manager) {
        this.manager = manager;
    }

    public final void setOwner(MediaSource n) {
        owner = n;
        if (owner != null) {
            manager.attach(owner, this);
        }
    }

    public final MediaSource getOwner() {
        return owner;
    }

    public void setVisible(boolean value) {
        if (visible != value) {
            dirty = true;
            visible = value;
        }
    }

    public final void markDirty() {
        dirty = true;
    }

    public final void markRepaint() {
        repaintNeeded = true;
    }

    public final void setParent(Widget node) {
        dirty = true;
        parent = node;
    }

    public void update(int timeLine, boolean force, Matrix ctm, Widget parent) {
        dirty = false;
    }

    public void setExtent(int extent) {
    }

    public void setPosition(int timeLine) {
    }

    public void shift(int offset) {
        if (-17 == position || -1 == position) return;
        position += offset;
        dirty = true;
    }

    public void onAttach() {
    }

    public static Widget getWidget(MediaSource node) {
        return ControlManager.nodeOf(node);
    }

    public void dispose() {
        if (owner != null) {
            owner.tag = null;
            ScenePlayer.releaseRef(owner);
        }
        MediaSource[] results;
        for (byte i = 0; i < 32; i++) {
            if ((results = PendingRegistry.getInstance().findResults(owner, i)) != null) {
                for (int j = 0; j < results.length; j++) {
                    ScenePlayer.releaseRef(results[j]);
                }
            }
        }
    }

    public byte[] serialize() {
        return null;
    }

    public void deserialize(byte[] bytes) {
    }

    public static int readInt(byte[] array, int start) {
        return (array[start] & 0xFF) |
                ((array[start + 1] & 0xFF) << 8) |
                ((array[start + 2] & 0xFF) << 16) |
                ((array[start + 3] & 0xFF) << 24);
    }

    public static void writeInt(byte[] array, int start, int value) {
        array[start] = (byte) (value & 0xff);
        array[start + 1] = (byte) ((value & 0xff00) >> 8);
        array[start + 2] = (byte) ((value & 0xff0000) >> 16);
        array[start + 3] = (byte) ((value & 0xff000000) >> 24);
    }

}
