/*
 * A Criteria whose groups table maps Integer keys to FieldRule objects. copy builds a new table
 * holding FieldRule.copy of every rule under every key. merge walks only the keys listed in ids,
 * either folding the input's rule into an existing one or adding a copy of it.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class IntKeyTable extends Criteria {

    /**
     * merge looks only at these nine keys; a rule under any other key is skipped by merge, though
     * copy still includes it.
     */
    public static final int ids[] = { 11, 12, 13, 14, 15, 16, 17, 18, 19 };

    public static final int operatorIds[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

    public IntKeyTable() {
        super.groups = new Hashtable();
    }

    public final Criteria newInstance() {
        return new IntKeyTable();
    }

    public final Criteria copy() {
        Criteria table = new IntKeyTable();
        for (Enumeration keys = super.groups.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            FieldRule criteria = ((FieldRule) super.groups.get(key)).copy();
            table.groups.put(key, criteria);
        }
        return table;
    }

    /**
     * Stops at the first failed rule merge, leaving earlier keys already merged; rules present
     * only in the input are copied.
     */
    public final boolean merge(Criteria in) {
        boolean super_is_ok = true;
        int i = 0;
        // The bound 9 equals ids.length, so each listed key is visited once, in ascending order.
        for (i = 0; i < 9; i++) {
            FieldRule selfc = (FieldRule) super.groups.get(new Integer(ids[i]));
            FieldRule inc = (FieldRule) in.groups.get(new Integer(ids[i]));
            if (selfc != null) {
                if (inc != null && !selfc.mergeFrom(inc)) {
                    super_is_ok = false;
                    break;
                }
                // A key that exists here but is absent from the input is left as it is.
                continue;
            }
            if (inc != null) {
                super.groups.put(new Integer(ids[i]), inc.copy());
            }
        }
        return super_is_ok;
    }

}
