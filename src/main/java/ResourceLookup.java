/*
 * A two-step picker. It reads first-level names and values through the platform bridge and shows
 * the names in the media's list dialog. It then searches second-level entries for the chosen
 * value, shows them the same way, and returns both chosen values as text. Each step resets the
 * shared cancelled flag and sets it when the dialog reports the cancel mode, which is how lookup
 * tells -2 from -1. The vectors are filled by the bridge calls, and their positions match the
 * indexes sent to the dialog.
 */
import java.util.Vector;

public final class ResourceLookup extends MediaBase {

    public boolean cancelled = false;
    
    public Vector firstNames;
    public Vector firstValues;
    
    public Vector secondNames;
    public Vector secondValues;

    public ResourceLookup() {
        this.firstNames = new Vector();
        this.firstValues = new Vector();
        this.secondNames = new Vector();
        this.secondValues = new Vector();
    }

    /**
     * Returns "title:value", "title:null" when fullResult is false, Integer -2 when the list
     * reported the cancelled state, or -1 when not ready, on no choice or on any exception.
     */
    public final Object lookup(String subKey, boolean fullResult) {
        // Before init has run, ready is false and null is returned rather than an Integer.
        if (!super.ready) {
            return null;
        }
        try {
            String title = null;
            String value = null;
            // A null subKey becomes the empty string, which is then used as the dialog title in
            // both steps.
            String parentValue = "";
            if (subKey != null) {
                parentValue = subKey;
            }
            int fetchIndex = -1;
            if ((fetchIndex = findIndex(parentValue)) < 0) {
                if (cancelled) {
                    return new Integer(-2);
                }
                return new Integer(-1);
            }
            // The dialog's reply is used directly as a vector index; a reply out of range throws
            // and ends in the catch, giving -1.
            title = (String) firstValues.elementAt(fetchIndex);
            if (!fullResult) {
                return title + ":null";
            }
            // The second search is driven by the chosen first-level value, while the dialog keeps
            // the caller's subKey as its title.
            if ((fetchIndex = findSubIndex(parentValue, title)) < 0) {
                if (cancelled) {
                    return new Integer(-2);
                }
                return new Integer(-1);
            }
            value = (String) secondValues.elementAt(fetchIndex);
            return title + ":" + value;
        } catch (Exception ex) {
            return new Integer(-1);
        }
    }

    private int findIndex(String parentValue) {
        cancelled = false;
        int buttonSpecsSize = 0;
        int modeFlags[] = null;

        // With no entries only the mode flag 1 is offered; findIndex treats a reply of 1 in the
        // second slot as cancelled.
        if (0 != (buttonSpecsSize = super.handler.readContacts(firstNames, firstValues))) {
            modeFlags = new int[2];
            modeFlags[0] = 0;
            modeFlags[1] = 1;
        } else {
            modeFlags = new int[1];
            modeFlags[0] = 1;
        }

        // Each item is offered with its own position as its id, so selection[0] indexes straight
        // into the vectors filled by readContacts.
        int index[] = new int[buttonSpecsSize];
        String name[] = new String[buttonSpecsSize];
        for (int i = 0; i < buttonSpecsSize; i++) {
            index[i] = i;
            name[i] = (String) firstNames.elementAt(i);
        }
        int selection[] = super.media.showList(parentValue, index, name, modeFlags);
        // selection[1] is the mode chosen in the dialog: 1 means cancel, 0 means a pick, and any
        // other value returns -1 without setting cancelled.
        if (selection[1] == 1) {
            cancelled = true;
            return -1;
        }
        if (selection[1] == 0) {
            return selection[0];
        }
        return -1;
    }

    private int findSubIndex(String subKey, String subValue) {
        cancelled = false;
        int buttonSpecsSize = 0;
        int modeFlags[] = null;

        // Same flow as findIndex, except that the bridge is asked for entries matching subValue
        // and fills the second pair of vectors.
        if (0 != (buttonSpecsSize = super.handler.findContacts(subValue, secondNames, secondValues))) {
            modeFlags = new int[2];
            modeFlags[0] = 0;
            modeFlags[1] = 1;
        } else {
            modeFlags = new int[1];
            modeFlags[0] = 1;
        }

        int index[] = new int[buttonSpecsSize];
        String name[] = new String[buttonSpecsSize];
        for (int i = 0; i < buttonSpecsSize; i++) {
            index[i] = i;
            name[i] = (String) secondNames.elementAt(i);
        }
        int selection[] = super.media.showList(subKey, index, name, modeFlags);
        if (selection[1] == 1) {
            cancelled = true;
            return -1;
        }
        if (selection[1] == 0) {
            return selection[0];
        }
        return -1;
    }

}
