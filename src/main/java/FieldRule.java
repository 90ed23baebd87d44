/*
 * Holds the rule for one query field: a type code, plus a table that maps operator ids to arrays
 * of string operands, along with static tables that turn field names into ids and ids into type
 * codes. Criteria.addField finds the id and type with indexOf and typeOf, builds a rule and stores
 * one operand with put. PathCriteria.merge combines two rules for the same field with mergeFrom,
 * or stores a copy. Criteria.validate then calls getStatus, which dispatches on the type code to a
 * check that reports empty or contradictory rules. Matching code calls matchesAll once per
 * operator id, passing the candidate value as a string.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class FieldRule {
    
    // Names of the supported fields; a field id is an index in this table
    public static final String[] fieldNames = {
	"PATH",
	"FULLNAME",
	"EXTENSION",
	"FULLPATH",
	"SHORTNAME",
	"CONTENTTYPE",
	"ISDIRECTORY",
	"ISREADONLY",
	"SIZE",
	"NBCHILDRENFILES",
	"NBCHILDRENDIRECTORIES",
	"FIRSTNAME",
	"LASTNAME",
	"SECONDNAME",
	"MAINPN",
	"MOBILEPN",
	"WORKPN",
	"HOMEPN",
	"ISSIMENTRY",
	"ISPBKENTRY",
	"SUMMARY",
	"START",
    };

    /**
     * The four id tables together cover every index of fieldNames once, and typeOf maps them to
     * codes 0, 2, 1 and 3 in that order; an id added to fieldNames but to none of these tables
     * gets type -1.
     */
    public static final int[] stringFieldIds = {0, 1, 2, 3, 4, 5, 11, 12, 13, 14, 15, 16, 17, 20};

    public static final int[] numericFieldIds = {8, 10, 9};

    public static final int[] booleanFieldIds = {6, 7, 18, 19};

    public static final int[] timeFieldIds = {21};

    public byte type = -1;
    /**
     * Keyed by operator id as an Integer; each entry is an Object array of the operands given for
     * that operator, which the checks and matchesAll cast to String.
     */
    public Hashtable values = null;

   /**
    * Constructs a family of related criteria for this field. 
    */
    public FieldRule(byte atype) {
	this.type = atype;
	this.values = new Hashtable();
    }

   /**
    * Return a copy of this rule.
    */
    public final FieldRule copy() {

	Enumeration itb;
	FieldRule rc;

	// The arrays are new for each key, so replacing an entry in the copy leaves this rule's table
	// as it is, but the operand objects themselves are shared.
	rc = new FieldRule(this.type);
	itb = this.values.keys();
	while  (itb.hasMoreElements()) {
	    Integer key = (Integer)itb.nextElement();
	    Object valsOld[] = (Object[])this.values.get(key);
	    Object valsNew[] = new Object[valsOld.length];
	    System.arraycopy(valsOld, 0, valsNew, 0, valsOld.length);
	    rc.values.put(key, valsNew);
	}
	return rc;
    }
    

    /**
     * Replaces any earlier operands for this operator with a one-element array holding value.
     */
    public final void put(int ruleID, Object value) { // Object is a typed value
	Object [] newVals;

	newVals = new Object[1];
	newVals[0] = value;
        this.values.put(new Integer(ruleID), newVals);
    }


   /**
    * Try to merges groups together, using either an AND or a OR operator. Field rules which  are not necessarily simply comparable are just appended to 
    * the current set of field rules.
    */
    public final boolean mergeFrom(Object o) {

	FieldRule ord2;

	if (o instanceof FieldRule) {
	    ord2 = (FieldRule)o;
	    if (this.type != ord2.type) {
		return false;
	    }
	    // Every operator key the parsers give is merged.
	    for (int i = 0; i < PropertySet.operatorIds.length; i++) {
		// A failure returns at once, so operators merged earlier in this loop stay changed in this
		// rule.
		if (mergeField(ord2, PropertySet.operatorIds[i]) == false) {
		    return false;
		}
	    }
	    return true;
	}
	return false;
    }



    private boolean mergeField(FieldRule ord2, int fieldid) {

	Object vals1[] = null;
	Object vals2[] = null;
	Integer key;
	boolean isstringop, isposop;
	boolean valunchanged = true;

	// fieldid is the operator id, used as the key in both tables.
	key = new Integer(fieldid);
	vals1 = (Object[])this.values.get(key);
	vals2 = (Object[])ord2.values.get(key);
	isstringop = OperatorTable.isStringMatchOp(fieldid);
	isposop = OperatorTable.isPositiveOp(fieldid);

	if (vals1 != null && vals2 != null) {
	    // For a positive operator only one operand is kept: evaluate compares the two first
	    // values, lowercased unless the operator is a string-match one. A result of 3 takes the
	    // other rule's value, 0 fails the merge, and any other result keeps this rule's value.
	    if (isposop) {
		if (vals1.length >  0 && vals2.length > 0) {
		    switch (OperatorTable.evaluate(fieldid, isstringop ? (String)vals1[0] : ((String)vals1[0]).toLowerCase(), isstringop ? (String)vals2[0] : ((String)vals2[0]).toLowerCase())) {
		    case 3:
			valunchanged = false;
			break;
		    case 0:
			return false;
		    default:
			break;
		    }
		} else if (vals2.length > 0)  {
		    valunchanged = false;
		}
	    } else {
		// Other operators keep all operands, e.g. [a] merged with [b, c] becomes [a, b, c].
		Object newvals[] = new Object[vals1.length + vals2.length];
		System.arraycopy(vals1, 0, newvals, 0, vals1.length);
		System.arraycopy(vals2, 0, newvals, vals1.length, vals2.length);
		this.values.put(key, newvals);
		return true;
	    }
	} else if (vals1 == null && vals2 != null)  {
	    if (vals2.length > 0) {
		valunchanged = false;
	    }
	}
	// Only the first operand of the other rule is taken over, as a fresh one-element array.
	if (valunchanged == false) {
	    vals1 = new Object[1];
	    vals1[0] = vals2[0];
	    this.values.put(key, vals1);
	}
	return true;
    }

    
   /**
    * Return 0 if the rule is valid, 1 if it is empty and 2 if its values conflict.
    */
    public final byte getStatus() {
	// Any type code outside 0 to 3, such as the -1 that typeOf gives for an unknown id, is
	// reported as a conflict.
	switch (this.type)  {
	case 0:
	    return checkNames();

	case 1:
	    return checkBooleans();

	case 2:
	    return checkNumbers();

	case 3:
	    return checkNumberRange();

	}
	return 2;
        
    }

   /**
    * Filter invalid combination of criterias.
    */
    private byte checkNames() {
	String pth1, pth2, sz1, sz2;
	Object v2[], v1[];
	
        // A rule with no operator keys is empty; a key holding an empty array still counts as
        // content here.
        if (isEmpty()) {
	    return 1;
	}
	pth1 = pth2 = sz1 = sz2 = null;
	
	// The values stored under keys 2 and 0 must be equal, ignoring case
	if ((v1 = (Object[])this.values.get(new Integer(2))) != null && v1.length  > 0) {
	    pth1 = ((String)v1[0]).toLowerCase();
	}
	if ((v2 = (Object[])this.values.get(new Integer(0))) != null && v2.length  > 0) {
	    pth2 = ((String)v2[0]).toLowerCase();
	}
	// The comparison runs on lowercased text, so "/Docs" and "/docs" agree while "/docs" and
	// "/tmp" give status 2.
	if (pth1 != null && pth2 != null && pth1.compareTo(pth2) != 0) {
	    return 2;
	}

	v1 = (Object[])this.values.get(new Integer(10));
	v2 = (Object[])this.values.get(new Integer(8));
	if (v1 != null && v1.length > 0)  {
	    sz1 = ((String)v1[0]).toLowerCase();
	}
	if (v2 != null && v2.length > 0) {
	    sz2 = ((String)v2[0]).toLowerCase();
	}
	return 0;
    }
    
 /**
    * Filter invalid combination of criterias.
    */
    private byte checkBooleans() {

	String sz1, sz2;
	Object v1[];
	
	if (isEmpty()) {
	    return 1;
	}
	sz1 = sz2 = null;
        
	// The values stored under keys 2 and 3 must differ
	if ((v1 = (Object[])this.values.get(new Integer(2))) != null && v1.length  > 0) {
	    sz1 = (String)v1[0];
	}
	if ((v1 = (Object[])this.values.get(new Integer(3))) != null && v1.length  > 0) {
	    sz2 = (String)v1[0];
	}
	// String.equals is case-sensitive here, unlike the comparison in checkNames.
	if (sz2 != null && sz1 != null && sz1.equals(sz2)) {
	    return 2;
	}
	return 0;
    }

   /**
    * Filter invalid combination of criterias.
    * Assume that numeric_val1 < numeric_val_2 as a convention.
    */
    private byte checkNumbers() {

	Integer intv1, intv3, intv2;
	Object v2[], v1[], v3[], v4[], v5[];
	
        if (isEmpty()) {
	    return 1;
	}
	intv1 = intv3 = intv2 = null;

	v1 = (Object[])this.values.get(new Integer(2));
	v2 = (Object[])this.values.get(new Integer(16));
	v3 = (Object[])this.values.get(new Integer(17));
	v4 = (Object[])this.values.get(new Integer(18));
	v5 = (Object[])this.values.get(new Integer(19));

	if (v1 != null && v1.length  > 0) {
	    // Integer.valueOf throws NumberFormatException for an operand that is not a decimal
	    // integer, and validate does not catch it.
	    intv1 = Integer.valueOf((String)v1[0]);
	}
	if (v2 != null && v2.length  > 0) {
	    intv2 = Integer.valueOf((String)v2[0]);
	}
	if (v3 != null && v3.length  > 0) {
	    intv3 = Integer.valueOf((String)v3[0]);
	}
	// Keys 18 and 19 are read after 16 and 17 and overwrite intv2 and intv3 when present, so their
	// operands win.
	if (v4 != null && v4.length  > 0) {
	    intv2 = Integer.valueOf((String)v4[0]);
	}
	if (v5 != null && v5.length  > 0) {
	    intv3 = Integer.valueOf((String)v5[0]);
	}

	// Among the values present, only intv3 < intv1 < intv2 passes: with 2=5, 18=10 and 19=1 no
	// test fires and the status is 0, while 2=5 with 18=5 gives 2.
	if (intv1 != null && intv2 != null && intv1.intValue() >= intv2.intValue()) {
	    return 2;
	} else if (intv1 != null && intv3 != null && intv1.intValue() <= intv3.intValue()) {
	    return 2;
	} else if (intv2 != null && intv3 != null && intv3.intValue() >= intv2.intValue()) {
	    return 2;
	}
	return 0;
    }

   /**
    * Filter invalid combination of criterias.
    * Assume that numeric_val1 < numeric_val_2 as a convention
    * (lowerbound < upperbound or >fulldate orf <fulldate).
    */
    private byte checkNumberRange() {

	Integer intv1, intv3, intv2;
	Object v2[], v1[], v3[];
	
        if (isEmpty()) {
	    return 1;
	
	}
	intv1 = intv3 = intv2 = null;

	// Same ordering rule as checkNumbers, using only keys 2, 18 and 19.
	v1 = (Object[])this.values.get(new Integer(2));
	v2 = (Object[])this.values.get(new Integer(18));
	v3 = (Object[])this.values.get(new Integer(19));

	if (v1 != null && v1.length  > 0) {
	    intv1 = Integer.valueOf((String)v1[0]);
	}
	if (v2 != null && v2.length  > 0) {
	    intv2 = Integer.valueOf((String)v2[0]);
	}
	if (v3 != null && v3.length  > 0) {
	    intv3 = Integer.valueOf((String)v3[0]);
	}

	if (intv1 != null && intv2 != null && intv1.intValue() >= intv2.intValue()) {
	    return 2;
	} else if (intv1 != null && intv3 != null && intv1.intValue() <= intv3.intValue()) {
	    return 2;
	} else if (intv2 != null && intv3 != null && intv3.intValue() >= intv2.intValue()) {
	    return 2;
	}
	return 0;
    }

   /**
    * Evaluate the  truthness of all rules of the specified type against a candidate value.
    */
    public final boolean matchesAll(String value, int fieldID) {
	
	byte onebyoneeval;
	int k;
	// vals is null when no operands are stored under fieldID, and the loop then throws; the shown
	// callers pass keys taken from this table. An empty array gives true.
	Object vals[] = (Object[])this.values.get(new Integer(fieldID));

	    for (k = 0; k < vals.length; k++) {
		// Results 0 and 3 both reject the value, so every stored operand must yield some other
		// result.
		if ((onebyoneeval = OperatorTable.evaluate(fieldID, value, (String)vals[k])) == 0) {
		    return false;
		} else if (onebyoneeval == 3) {
		    return false;
		}
	}
	return true;
    }


    private boolean isEmpty() {
	if (this.values.size() == 0) {
	    return true;
	}
	return false;
    }

    public static byte typeOf(int fieldID) {
	int i;

	// The tables are searched in the order time, numeric, string, boolean; they do not overlap, so
	// this order does not change the result.
	for (i = 0; i < timeFieldIds.length; i++) {
	    if (fieldID ==  timeFieldIds[i]) {
		return 3;
	    }
	}

	for (i = 0; i < numericFieldIds.length; i++) {
	    if (fieldID ==  numericFieldIds[i]) {
		return 2;
	    }
	}

	for (i = 0; i < stringFieldIds.length; i++) {
	    if (fieldID ==  stringFieldIds[i]) {
		return 0;
	    }
	}

	for (i = 0; i < booleanFieldIds.length; i++) {
	    if (fieldID ==  booleanFieldIds[i]) {
		return 1;
	    }
	}
	return -1;
    }


    public static int indexOf(String fieldName) {
        for (int i = 0; i < fieldNames.length; i++) {
            // Exact, case-sensitive match; a null name throws NullPointerException.
            if (fieldName.equals(fieldNames[i])) {
		return i;
            }
	}
	return -1;
    }

    public static String nameOf(int index) {
	// Ids at or past the end of the table give null; a negative index throws
	// ArrayIndexOutOfBoundsException.
	if (index < fieldNames.length) {
	    return fieldNames[index];
	}
	return null;
    }

    
}
