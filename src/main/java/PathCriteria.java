import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A criteria whose scope is limited to the filesystem.
 * Retrieve all the fields and test if they match
 */
public final class PathCriteria extends Criteria {

    // Field ids (indices in FieldRule.fieldNames) merged by merge()
    public static final int[] primaryFieldIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    // Operator ids a file query accepts
    public static final int[] operatorIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private String cachedPrefix = null;

    public PathCriteria() {
	super.groups = new Hashtable();
    }

    public final Criteria newInstance() {
	return new PathCriteria();
    }

    public final Criteria copy() {
	Enumeration itb;
	PathCriteria rc = new PathCriteria();

	itb = super.groups.keys();
	while (itb.hasMoreElements()) {
	    Integer fieldID = (Integer)itb.nextElement();
	    rc.groups.put(fieldID, ((FieldRule)super.groups.get(fieldID)).copy());
	}
	return rc;
    }


   /**
    * Normalize this criteria with the data from the criteria argument.
    */
    public final boolean merge(Criteria critb) {
	FieldRule ord1, ord2;

	for (int i = 0; i < primaryFieldIds.length; i++) {
	    // Only field ids 0 to 10 are merged; rules of critb under any other field id are ignored.
	    ord1 = (FieldRule)super.groups.get(new Integer(primaryFieldIds[i]));
	    ord2 = (FieldRule)critb.groups.get(new Integer(primaryFieldIds[i]));
	    if (ord1 == null) {
		if (ord2 != null) {
		    // A copy of critb's rule is stored, so a later mergeFrom into this entry leaves critb's
		    // rule as it is.
		    super.groups.put(new Integer(primaryFieldIds[i]), ord2.copy());
		}
	    } else if (ord2 == null) {
		; // continue
	    } else if (ord1.mergeFrom(ord2) == false) {
		return false;
	    }
	}
	return true;
    }


   /*
    * Return the path prefix for the criteria, or "/*" when there is none.
    */
    public final String getPathPrefix() {
	Object po[];

	// The prefix is computed once and kept, so groups changed after the first call do not change
	// it.
	if (this.cachedPrefix == null) {
	    this.cachedPrefix = "/*";
	    // The value under operator 2 of field 0 wins over operator 0. For example, a value "/docs"
	    // gives the prefix "/docs/", and a wildcard value "/docs/*" is kept as it is.
	    if ((po = getValues(0, 2)) != null && po.length > 0) {
		this.cachedPrefix = (String)po[0] + (((String)po[0]).endsWith("*") ? "" : "/");
	    } else if ((po = getValues(0, 0)) != null && po.length > 0) {
		this.cachedPrefix = (String)po[0] + (((String)po[0]).endsWith("*") ? "" : "/");
	    }
	}
	return this.cachedPrefix;
    }

   /*
    * Tells if this criteria is satisfied by the directory located at the path (including the filename)
    */
    public final boolean matchesPath(String path) {
	String pp;

	if ((pp = getPathPrefix()).equals("/*")) {
	    return true;
	} else if (pp.endsWith("*")) {
	    // The trailing "*" is dropped and the rest is used as a plain prefix of path.
	    if (path.startsWith(pp.substring(0, pp.length() - 1))) {
		return true;
	    }
	} else if (pp.equals(path)) {
	    return true;
	} 
	return false;
    }

    /**
     * Returns null, never an empty array, when the field has no rule or no value for that
     * operator.
     */
    private Object [] getValues(int fieldID, int operatorID) {
	Object po[];
	FieldRule rule;

	if ((rule = (FieldRule)super.groups.get(new Integer(fieldID))) != null) {
	    if ((po = (Object[])rule.values.get(new Integer(operatorID)))  != null && po.length > 0) {
		return po;
	    }
	}
	return null;
    }


   /**
    * Tells if the file with this name and located at this path matches all the rules.
    */
    public final boolean checkAll(String parentPath, String name, PlatformBridge pb) {
	Enumeration itb1, itb2;
	Integer operatorID, fieldID;

	// Every stored field and operator pair must hold, so an empty criteria matches any file.
	itb1 = super.groups.keys();
	while (itb1.hasMoreElements()) {
	    fieldID = (Integer)itb1.nextElement();
	    itb2 = ((FieldRule)super.groups.get(fieldID)).values.keys();
	    while (itb2.hasMoreElements()) {
		operatorID = (Integer)itb2.nextElement();
		if (checkValue(parentPath, name, fieldID.intValue(), operatorID.intValue(), pb) == false) {
		    return false;
		}
	    }
	}
	return true;
    }

    /**
     * True only when operatorID is one of the operators listed for the field's type.
     */
    public static boolean belongsToGroup(int fieldID, int operatorID) {
        int operators[] = null;

	if ((operators = OperatorTable.getOperatorsForType(FieldRule.typeOf(fieldID))) != null) {
	    for (int i = 0; i < operators.length; i++) {
		if (operatorID == operators[i]) {
		    return true;
		}
	    }
        }
	return false;
    }

      
   /*
    * Retrieve the suspect value in the current file for this field.
    */
    public static Object extractValue(String parentPath, String name, PlatformBridge pb) {
	int i;
	String valtest;
	Enumeration children;
	int type;

	// For "/a/b/c.txt" this gives "/a/b", and for "/a/b/" it gives "/a". With no slash at all it
	// gives "".
	if ((type = FieldRule.indexOf(name)) == 0) { // PATH
	    valtest = parentPath;
	    if (parentPath.endsWith("/")) {
		valtest = valtest.substring(0, valtest.lastIndexOf('/'));
	    }
	    if (valtest.lastIndexOf('/') != -1) {
		valtest = valtest.substring(0, valtest.lastIndexOf('/'));
	    } else {
		valtest = "";
	    }
	    return valtest;
	} else if (type == 1) { // FULLNAME
	    // For "/a/b/c.txt" this gives "c.txt", and for "/a/b/" it gives "b".
	    valtest = parentPath;
	    if (parentPath.endsWith("/")) {
		valtest = parentPath.substring(0, parentPath.lastIndexOf('/'));
	    }
	    if (valtest.lastIndexOf('/') != -1) {
		valtest = valtest.substring(valtest.lastIndexOf('/') + 1);
	    }
	    if (valtest.lastIndexOf('/') != -1) {
		valtest = valtest.substring(valtest.lastIndexOf('/') + 1);
	    }
	    return valtest;
	} else if  (type == 2) { // EXTENSION
	    // Directories have no extension, so null is returned and the rule fails for them.
	    if (pb.isDirectory(parentPath)) {
		return null;
	    }
	    valtest = parentPath.substring(parentPath.lastIndexOf('/') + 1);
	    i = 0;
	    // Only the last dot counts, so "c.tar.gz" gives "gz". A name with no dot gives "".
	    if ((i = valtest.lastIndexOf('.')) != -1) {
		return valtest.substring(i + 1);
	    } else {
		return "";
	    }
	    
	} else if (type == 3) { // FULLPATH
	    valtest = parentPath;
	    if (parentPath.endsWith("/")) {
		valtest = parentPath.substring(0, parentPath.lastIndexOf('/'));
	    }
	    return valtest;
	} else if (type == 5) { // CONTENTTYPE
	    return null;
	    
	} else if (type == 4) { // SHORTNAME
	    valtest = parentPath;
	    if (parentPath.endsWith("/")) {
		valtest = parentPath.substring(0, parentPath.lastIndexOf('/'));
	    }
	    valtest = valtest.substring(valtest.lastIndexOf('/') + 1);
	    i = 0;
	    // "c.tar.gz" gives "c.tar" here.
	    if ((i = valtest.lastIndexOf('.')) != -1) {
		return valtest.substring(0, i);
	    }
	    return valtest;
	    
	} else if (type == 6) { // ISDIRECTORY
	    return new Boolean(pb.isDirectory(parentPath));
	    
	} else if (type == 7) { // ISREADONLY
	    return new Boolean(pb.isReadOnly(parentPath));
	    
	} else if (type == 8) { // SIZE
	    i = 0;
	    // The size is cut down to an int. A negative result is taken as unknown and gives null.
	    if ((i = (int)pb.getFileSize(parentPath)) < 0) {
		return null;
	    }
	    return new Integer(i);
	    
	} else if (type == 10) { // NBCHILDRENDIRECTORIES
	    i = 0;
	    // A child whose name ends with "/" is counted as a directory. A null listing counts as 0.
	    for (children = pb.listFiles(parentPath); children != null && children.hasMoreElements();) {
		if (((String)children.nextElement()).endsWith("/")) {
		    i++;
		}
	    }
	    return new Integer(i);
	    
	} else if (type == 9)  { // NBCHILDRENFILES
	    i = 0;
	    for (children = pb.listFiles(parentPath); children != null && children.hasMoreElements();) {
		if ((((String)children.nextElement()).endsWith("/")) == false) {
		    i++;
		}
	    }
	    return new Integer(i);
	}
        return null;
    }


    private boolean checkValue(String parentPath, String name, int fieldID, int operatorID, PlatformBridge pb) {
	Object candidateObject = null;
	FieldRule mone;

	if ((mone = (FieldRule)super.groups.get(new Integer(fieldID))) == null) {
	    return true;
	}
	// A wildcard path is the listing's prefix, which matchesPath has already checked.
	if (fieldID == 0 && (operatorID == 0 || operatorID == 2) && getPathPrefix().endsWith("*")) {
	    return true;
	}
	// The file name is appended to parentPath, so parentPath is expected to end with "/".
	candidateObject = extractValue(parentPath + name, FieldRule.nameOf(fieldID), pb);
	// The extracted value is compared as a string, whatever its type.
	return candidateObject == null ? false : mone.matchesAll(candidateObject.toString(), operatorID);
    }

}
