/**
 * Names twenty string comparison operators by id, evaluates one against a value and a pattern, and
 * groups the ids into the sets allowed per attribute type. OPERATOR_NAMES is indexed by id, so
 * indexOfOperator and getOperatorName convert between a name and its id; evaluate then compares
 * with equals, indexOf, startsWith, endsWith or compareTo, lowercasing both sides for the
 * case-insensitive ids. isPositiveOp and isStringMatchOp classify ids without evaluating anything.
 */
public final class OperatorTable {
    /**
     * Position is the id: each even id from 0 to 14 is a plain test and the following odd id is
     * its negation; ids 16 to 19 are order tests.
     */
    private static final String[] OPERATOR_NAMES = new String[]{"=", "!=", "==", "!==", "~", "!~", "~~", "!~~", "^", "!^", "^^", "!^^", "#", "!#", "##", "!##", "INF", "SUP", "BEF", "AFT"};
    /**
     * Ids 0 to 17; ids 18 and 19 appear only in EQUALITY_AND_ORDER_ALT_OPS.
     */
    private static final int[] OPERATOR_IDS = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    private static final int[] EQUALITY_AND_ORDER_OPS = new int[]{0, 1, 16, 17};
    private static final int[] EQUALITY_OPS = new int[]{0, 1};
    private static final int[] EQUALITY_AND_ORDER_ALT_OPS = new int[]{0, 1, 18, 19};

    // Returns 0 when the test fails, 1 when an equality test holds, and 2 or 3
    // when the test holds with the value or the pattern on the left side.
    public static byte evaluate(int operator, String value, String pattern) {
        // Ids 0 to 3 accept a null value, so that a negated test then holds; ids 4 and up need
        // value and pattern non-null, and ids 2 and 3 need a non-null pattern whenever value is
        // non-null.
        switch(operator) {
            case 0:
                if (value != null && value.equals(pattern)) {
                    return 1;
                }

                return 0;
            case 1:
                if (value != null && value.equals(pattern)) {
                    return 0;
                }

                return 1;
            case 2:
                // Ids 2 and 3 compare after lowercasing both sides, e.g. "Abc" and "aBC" count as
                // equal.
                if (value != null && value.toLowerCase().equals(pattern.toLowerCase())) {
                    return 1;
                }

                return 0;
            case 3:
                if (value != null && value.toLowerCase().equals(pattern.toLowerCase())) {
                    return 0;
                }

                return 1;
            case 4:
                // Containment is tried both ways: value "abcd" with pattern "bc" gives 2, value
                // "bc" with pattern "abcd" gives 3.
                if (value.indexOf(pattern) != -1) {
                    return 2;
                }

                if (pattern.indexOf(value) != -1) {
                    return 3;
                }

                return 0;
            case 5:
                // A negated test returns 0 only when each side contains, starts with or ends with
                // the other, which means the two strings are equal, compared lowercased for ids 7,
                // 11 and 15.
                if (value.indexOf(pattern) == -1) {
                    return 2;
                }

                if (pattern.indexOf(value) == -1) {
                    return 3;
                }

                return 0;
            case 6:
                if (value.toLowerCase().indexOf(pattern.toLowerCase()) != -1) {
                    return 2;
                }

                if (pattern.toLowerCase().indexOf(value.toLowerCase()) != -1) {
                    return 3;
                }

                return 0;
            case 7:
                if (value.toLowerCase().indexOf(pattern.toLowerCase()) == -1) {
                    return 2;
                }

                if (pattern.toLowerCase().indexOf(value.toLowerCase()) == -1) {
                    return 3;
                }

                return 0;
            case 8:
                if (value.startsWith(pattern)) {
                    return 2;
                }

                if (pattern.startsWith(value)) {
                    return 3;
                }

                return 0;
            case 9:
                if (!value.startsWith(pattern)) {
                    return 2;
                }

                if (!pattern.startsWith(value)) {
                    return 3;
                }

                return 0;
            case 10:
                if (value.toLowerCase().startsWith(pattern.toLowerCase())) {
                    return 2;
                }

                if (pattern.toLowerCase().startsWith(value.toLowerCase())) {
                    return 3;
                }

                return 0;
            case 11:
                if (!value.toLowerCase().startsWith(pattern.toLowerCase())) {
                    return 2;
                }

                if (!pattern.toLowerCase().startsWith(value.toLowerCase())) {
                    return 3;
                }

                return 0;
            case 12:
                if (value.endsWith(pattern)) {
                    return 2;
                }

                if (pattern.endsWith(value)) {
                    return 3;
                }

                return 0;
            case 13:
                if (!value.endsWith(pattern)) {
                    return 2;
                }

                if (!pattern.endsWith(value)) {
                    return 3;
                }

                return 0;
            case 14:
                if (value.toLowerCase().endsWith(pattern.toLowerCase())) {
                    return 2;
                }

                if (pattern.toLowerCase().endsWith(value.toLowerCase())) {
                    return 3;
                }

                return 0;
            case 15:
                if (!value.toLowerCase().endsWith(pattern.toLowerCase())) {
                    return 2;
                }

                if (!pattern.toLowerCase().endsWith(value.toLowerCase())) {
                    return 3;
                }

                return 0;
            case 16:
            case 18:
                // Order ids use compareTo, so for id 16 value "a" against pattern "b" gives 2 and
                // value "b" against pattern "a" gives 3; only equal strings give 0.
                if (value.compareTo(pattern) < 0) {
                    return 2;
                }

                if (pattern.compareTo(value) < 0) {
                    return 3;
                }

                return 0;
            case 17:
            case 19:
                // Ids 17 and 19 reverse the comparison, so 2 means value sorts after pattern.
                if (value.compareTo(pattern) > 0) {
                    return 2;
                }

                if (pattern.compareTo(value) > 0) {
                    return 3;
                }

                return 0;
            default:
                return 0;
        }
    }

    /**
     * Returns the shared static arrays themselves, so a caller writing into one changes it for
     * every later caller; an unknown type gives null.
     */
    public static int[] getOperatorsForType(byte type) {
        switch(type) {
            case 0:
                return OPERATOR_IDS;
            case 1:
                return EQUALITY_OPS;
            case 2:
                return EQUALITY_AND_ORDER_OPS;
            case 3:
                return EQUALITY_AND_ORDER_ALT_OPS;
            default:
                return null;
        }
    }

    /**
     * True for ten ids: the plain equality, prefix and suffix tests and all four order tests;
     * every other id, including out-of-range ones, gives false.
     */
    public static boolean isPositiveOp(int operator) {
        switch(operator) {
            case 0:
            case 2:
            case 8:
            case 10:
            case 12:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
                return true;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            default:
                return false;
        }
    }

    /**
     * True for the eight equality, containment, prefix and suffix ids whose evaluate branch
     * compares without lowercasing; the lowercasing ids and the order ids give false.
     */
    public static boolean isStringMatchOp(int operator) {
        switch(operator) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
                return true;
            case 2:
            case 3:
            case 6:
            case 7:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            default:
                return false;
        }
    }

    /**
     * Linear search returning the first id whose name matches exactly, e.g. "AFT" gives 19 and an
     * unknown name gives -1; name must be non-null.
     */
    public static int indexOfOperator(String name) {
        for(int i = 0; i < OPERATOR_NAMES.length; ++i) {
            if (name.equals(OPERATOR_NAMES[i])) {
                return i;
            }
        }

        return -1;
    }

    public static String getOperatorName(int operator) {
        // Ids of 20 and up give null; the id must not be negative, since a negative array index
        // throws.
        return operator < OPERATOR_NAMES.length ? OPERATOR_NAMES[operator] : null;
    }
}
