import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represent a set of criteria, made of one field rule per field id.
 */
public abstract class Criteria {

    public Hashtable groups = null; // grouped by field id

    public abstract Criteria newInstance();
    public abstract Criteria copy();
    public abstract boolean merge(Criteria critb);

   /**
    * Add a field rule to this criteria from a single expression.
    */
    public final boolean addField(String fieldName, String fieldValue, String operatorSymbol) {
	FieldRule prule;
	int operatorID, fieldID;

	// An unknown operator symbol or field name rejects the expression. Adding one replaces any
	// rule already stored for that field.
	operatorID = OperatorTable.indexOfOperator(operatorSymbol);
	fieldID = FieldRule.indexOf(fieldName);
	if (operatorID == -1 || fieldID == -1) {
	    return false;
	}
	(prule = new FieldRule(FieldRule.typeOf(fieldID))).put(operatorID, fieldValue);
	this.groups.put(new Integer(fieldID), prule);
	return true;
    }

    
   /**
    * Force this criteria to sanitize data and return false if data is not acceptable.
    */
    public final boolean validate() {
	Enumeration itb;
	byte status;
	Integer i;

	for (itb = groups.keys(); itb.hasMoreElements();) {
	    i = (Integer)itb.nextElement();
	    // status 2: conflicting values, status 1: empty rule
	    if ((status = ((FieldRule)groups.get(i)).getStatus()) == 2) {
		return false;
	    } else if (status == 1) {
		groups.remove(i);
	    }
	}
	return true;
    }

   /**
    * True when every rule of one of the criteria holds for a row whose fields stand in the
    * order of ids.
    */
    public static boolean matchesAny(Criteria[] criteria, int[] ids, String[] fields) {
	for (int i = 0; i < criteria.length && criteria[i] != null; i++) {
	    boolean all = true;
	    for (Enumeration e = criteria[i].groups.keys(); all && e.hasMoreElements();) {
		Integer field = (Integer)e.nextElement();
		FieldRule rule = (FieldRule)criteria[i].groups.get(field);
		String value = fields[indexOf(ids, field.intValue())];
		for (Enumeration ops = rule.values.keys(); all && ops.hasMoreElements();) {
		    all = value != null && rule.matchesAll(value, ((Integer)ops.nextElement()).intValue());
		}
	    }
	    if (all) {
		return true;
	    }
	}
	return false;
    }

   /**
    * Position of a field id in ids, or -1.
    */
    public static int indexOf(int[] ids, int field) {
	for (int i = 0; i < ids.length; i++) {
	    if (ids[i] == field) {
		return i;
	    }
	}
	return -1;
    }
}
