/*
 * Criteria holding FieldRule objects in a Hashtable keyed by Integer group ids. copy() builds a
 * new set with a copy of each rule made by FieldRule.copy. merge() looks only at ids 20 and 21.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class PropertySet extends Criteria {
    public static final int[] fieldIds = {20, 21};
    public static final int[] operatorIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 18, 19};

    public PropertySet() {
        super.groups = new Hashtable();
    }

    public final Criteria newInstance() {
        return new PropertySet();
    }

    public final Criteria copy() {
        Criteria result = new PropertySet();
        Enumeration keys = super.groups.keys();
        while (keys.hasMoreElements()) {
            Integer group = (Integer) keys.nextElement();
            FieldRule rule = ((FieldRule) super.groups.get(group)).copy();
            result.groups.put(group, rule);
        }
        return result;
    }

    /**
     * Only the two fieldIds are merged, and it stops with false at the first rule that
     * refuses. Rules absent here are copied from the other set.
     */
    public final boolean merge(Criteria toMerge) {
        for (int i = 0; i < 2; i++) {
            FieldRule rule1 = (FieldRule) super.groups.get(new Integer(fieldIds[i]));
            FieldRule rule2 = (FieldRule) toMerge.groups.get(new Integer(fieldIds[i]));
            if (rule1 != null) {
                if (rule2 == null) {
                    continue;
                }
                // A refusal at id 21 returns after id 20 has already been merged or copied in, so
                // the set can be partly changed on a false result.
                if (!rule1.mergeFrom(rule2)) {
                    return false;
                }
            } else if (rule2 != null){
                super.groups.put(new Integer(fieldIds[i]), rule2.copy());
            }
        }
        return true;
    }
}
