/*
 * Runs parsed queries over the platform's contact fields and caches the sorted matching names
 * under string ids in a static table shared by all callers. applyValues then copies a window of a
 * cached list into session variables. getInstance creates the single instance once and fills the
 * static operator and field name tables the parser needs. clearCache drops every cached list.
 */
import java.util.Hashtable;
import java.util.Vector;

final public class SqlRecordSet {
	/**
	 * Static and keyed by the id given to runQuery; an entry lives until clearCache or until a
	 * later query reuses the id.
	 */
	private static Hashtable vectorsByKey = new Hashtable();
	private static String[] operatorNames = null;
	private static String[] fieldNames = null;
	private static SqlRecordSet instance = null;

	private MediaSession session = null;
	private PlatformBridge platform = null;

	private Sorter sortOrder = null;

	private SqlRecordSet(PlatformBridge m, MediaSession session) {
		this.session = session;
		this.platform = m;
		// Ascending by LASTNAME until a parsed query supplies its own sorter.
		sortOrder = new Sorter("BY_ASC");
		sortOrder.setSortKey("LASTNAME");
	}

	/**
	 * Only the first call's arguments are kept; later calls return the same instance whatever they
	 * pass.
	 */
	public static SqlRecordSet getInstance(PlatformBridge m, MediaSession session) {
		if (instance == null) {
			instance = new SqlRecordSet(m, session);

    	initOperatorNames();

    	initFieldNames();
		}
		return instance;
	}

	private static void initOperatorNames()
	  {
	    operatorNames = new String[16];
	    int i = 0;
	    while (i < 16)
	    {
	      operatorNames[i] = OperatorTable.getOperatorName(IntKeyTable.operatorIds[i]);
	      i = i + 1;
	    }
	  }

	  private static void initFieldNames()
	  {
	    fieldNames = new String[9];
	    int i = 0;
	    while (i < 9)
	    {
	      fieldNames[i] = FieldRule.nameOf(IntKeyTable.ids[i]);
	      i = i + 1;
	    }
	  }

	/**
	 * Keeps under id the names of the phone book's contacts that match query, in the sorter's
	 * order. A parsed sort clause replaces the sorter for later queries too.
	 */
	public final void runQuery(String id, String query) {
		QueryParser parser = new QueryParser(this.session, new IntKeyTable());
		parser.parse(query, operatorNames, fieldNames);
		Criteria[] criteria = parser.getMatches();
		if (parser.selector != null) {
			this.sortOrder = parser.selector;
		}
		if (criteria == null) {
			return;
		}
		Vector names = new Vector();
		Vector keys = new Vector();
		// -1 when the sort key is not among the ids; every key is then "", which leaves the order
		// to insertSorted.
		int sortField = Criteria.indexOf(IntKeyTable.ids, this.sortOrder.keyIndex);
		Vector contacts = this.platform.readContactFields();
		for (int i = 0; i < contacts.size(); i++) {
			String[] fields = (String[]) contacts.elementAt(i);
			if (Criteria.matchesAny(criteria, IntKeyTable.ids, fields)) {
				// For example, a null first field with "Smith" as the second gives "Smith",
				// because trim removes the leading space.
				String name = fields[0] == null ? "" : fields[0];
				if (fields[1] != null) {
					name = (name + " " + fields[1]).trim();
				}
				String key = (sortField == -1 || fields[sortField] == null) ? "" : fields[sortField];
				this.sortOrder.insertSorted(names, name, keys, key);
			}
		}
		// A limit of -1 means no limit; a limit of 5 with 8 matches keeps the first 5 in sorted
		// order.
		if (parser.limit != -1 && parser.limit < names.size()) {
			names.setSize(parser.limit);
		}
		// Replaces any earlier list stored under the same id.
		vectorsByKey.put(id, names);
	}

	public static void clearCache() {
		vectorsByKey.clear();
	}

	private static int indexOfValue(String key, String s) {
		Vector vector = null;
		if ((vector = (Vector)vectorsByKey.get(key)) != null) {
			return vector.indexOf(s);
		} else {
			return -1;
		}
	}

	private static String valueAt(String key, int i) {
		Vector vector = null;
		// The upper bound is checked here; a negative i makes elementAt throw, and that returns
		// null.
		if (((vector = (Vector)vectorsByKey.get(key)) != null) && (i<vector.size())) {
			try {
				return (String)vector.elementAt(i);
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		} else {
			return null;
		}
	}


	public final int applyValues(String key, String rangeStart, String rangeEnd, Integer record, String[] variableNames, String[] types, String[] encoded) {
		Vector associatedVector = null;
		int valueCount = 0;
		associatedVector = (Vector)vectorsByKey.get(key);

		int startIndex = 0;
		boolean seekSuccess = false;

    // Two call shapes are accepted: rangeStart alone, where the start comes from that session
    // variable, or rangeEnd together with record. Any other combination, or an unknown key,
    // returns 0.
    if ((associatedVector == null) ||
				!((rangeStart != null) && (rangeEnd == null) && (record == null) ||
          ((rangeEnd != null) && (record != null))))
    {
      return 0;
    }

		if ((rangeEnd == null) && (record == null)) {
			try {
				startIndex = this.session.getVariable(rangeStart);
				seekSuccess = true;
			} catch (Exception exception) {

			}
		} else {
			// Example: rangeEnd found at index 7 with record 2 gives startIndex 5, which is also
			// written back to rangeStart when it is given.
			if ((startIndex = SqlRecordSet.indexOfValue(key, rangeEnd))!=-1) {
				startIndex = startIndex - record.intValue();
				seekSuccess = true;
				if (rangeStart!=null) {
					try {
						this.session.setVariable(rangeStart, new Integer(startIndex));
					} catch(Exception e) {}
				}
			}
		}

		if (seekSuccess) {
			// One slot per variable name; positions past the end of the list give a null item.
			for(int i = startIndex; i < (startIndex + variableNames.length); i++) {
				String item = null;
				String def = null;
				if (((item = SqlRecordSet.valueAt(key, i)) != null) && item.equals("NULLID")) {
					if ((encoded!=null) && !encoded[i - startIndex].equals("NULLID")) {
						def = encoded[i-startIndex];
					}
				} else if ((item != null) && (types != null) && !types[i - startIndex].equals("NULLID")) {
						def = types[i - startIndex];
					valueCount++;
				}

				try {
					// "NULLID" works as an absent-value marker in items, names, types and encoded.
					// A real item goes into its variable; a missing item clears the variable to ""
					// and takes its encoded entry as def.
					if (((item != null) && !item.equals("NULLID")) || variableNames[i - startIndex].equals("NULLID")) {
						if (!(item.equals("NULLID") || variableNames[i - startIndex].equals("NULLID"))) {
							this.session.setTextContent(variableNames[i - startIndex], item);
						}
					} else {
						if ((encoded != null) &&!encoded[i - startIndex].equals("NULLID")) {
							def = encoded[i - startIndex];
						}
						this.session.setTextContent(variableNames[i - startIndex], "");
					}
					// Called for every slot, even when def is null; an exception ends only that
					// slot, and the loop continues.
					this.session.startNode(def);
				} catch (Exception e) {}
			}
		}
		return valueCount;
	}
}
