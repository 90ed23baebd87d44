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
	FieldRule mone;
	byte status;
	Integer i;

	for (itb = groups.keys(); itb.hasMoreElements();) {
	    i = (Integer)itb.nextElement();
	    // status 2: conflicting values, status 1: empty rule
	    if ((status = (mone = (FieldRule)groups.get(i)).getStatus()) == 2) {
		return false;
	    } else if (status == 1) {
		groups.remove(mone);
	    }
	}
	return true;
    }


}
