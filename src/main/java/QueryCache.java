/*
 * Caches query results per table name in a static table and writes values back through a session.
 * getInstance builds one shared instance and fills the operator and field name tables that
 * runQuery's parser uses, so it must run before runQuery. runQuery stores a sorted, optionally
 * truncated list of summary strings under a table name. applyValues then locates a run of those
 * strings by a start index and pushes text content for each entry to the connection.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class QueryCache {

  private static Hashtable entries = new Hashtable();  // table name -> Vector<String>
  private static String[] operatorNames = null;
  private static String[]    fieldNames = null;
  private MediaSession   connection = null;
  private PlatformBridge    platform = null;
  private Sorter    sorter;

  private static QueryCache instance = null;

  private QueryCache(PlatformBridge mmApp, MediaSession dbConnection) {
    super();
    connection = dbConnection;
    platform = mmApp;
    sorter = new Sorter("BY_ASC");
    sorter.setSortKey("START");
  }

  /**
   * Only the first call's arguments are used; later calls return the same instance whatever they
   * pass.
   */
  public static QueryCache getInstance(
    PlatformBridge  mmApp,
    MediaSession   dbConnection
  ) {
    if(instance == null) {
      instance = new QueryCache(mmApp,dbConnection);
      initOperatorNames();
      initFieldNames();
    }
    return instance;
  } // public static QueryCache getInstance()

  private static void initOperatorNames() {
    // Fills 18 labels from the first 18 operatorIds; operatorIds must hold at least that many.
    operatorNames = new String[18];
    for(int i=0; i < operatorNames.length; i++) {
      operatorNames[i] = OperatorTable.getOperatorName(PropertySet.operatorIds[i]);
    }
  } // private static void initOperatorNames()

  private static void initFieldNames() {
    // Fills 2 names from the first 2 fieldIds.
    fieldNames = new String[2];
    for(int i=0; i < fieldNames.length; i++) {
      fieldNames[i] = FieldRule.nameOf(PropertySet.fieldIds[i]);
    }
  } // private static void initFieldNames()

  /**
   * Keeps under tableName the summaries of the phone book's events that match query, in the
   * sorter's order. A parsed sort clause replaces the sorter for later queries too.
   */
  public final void runQuery(String tableName, String query) {
    QueryParser parser = new QueryParser(connection, new PropertySet());
    parser.parse(query, operatorNames, fieldNames);
    Criteria[] criteria = parser.getMatches();
    if(parser.selector != null) {
      sorter = parser.selector;
    }
    // Without criteria, the table's earlier entry is left as it was.
    if(criteria == null) {
      return;
    }
    Vector summaries = new Vector();
    Vector keys = new Vector();
    // The sort key is the field at the sorter's key position in fieldIds. When that position is
    // not found or the event lacks the field, the empty string is used as the key.
    int sortField = Criteria.indexOf(PropertySet.fieldIds, sorter.keyIndex);
    Vector events = platform.readEventFields();
    for(int i=0; i < events.size(); i++) {
      String[] fields = (String[])events.elementAt(i);
      // Each event is an array of field values matched against fieldIds, and fields[0] is the
      // summary that gets stored, placed by its key.
      if(Criteria.matchesAny(criteria, PropertySet.fieldIds, fields)) {
        String key = ((sortField == -1) || (fields[sortField] == null)) ? "" : fields[sortField];
        sorter.insertSorted(summaries, (fields[0] == null) ? "" : fields[0], keys, key);
      }
    }
    // A limit of -1 means no limit; otherwise the list keeps its first limit entries, so limit 5
    // of 8 matches drops the last 3.
    if((parser.limit != -1) && (parser.limit < summaries.size())) {
      summaries.setSize(parser.limit);
    }
    entries.put(tableName, summaries);
  } // public final void runQuery(String tableName, String query)

  public static void clearCache() {
    entries.clear();
  } // public static void clearCache()

  /**
   * Returns -1 both for an unknown table and for a value not in its list.
   */
  private static int indexOfColumn(String tableName, String columnName) {
    Vector cols = (Vector)entries.get(tableName);
    if(cols != null) {
      return cols.indexOf(columnName);
    } else {
      return -1;
    }
  } // private static int indexOfColumn(String tableName, String columnName)

  private static String valueAt(String tableName, int index) {
    Vector values = (Vector)entries.get(tableName);
    if((values != null) && (index >= 0) && (index < values.size())) {
      return (String)values.elementAt(index);
    }
    return null;
  } // private static String valueAt(String tableName, int index)

  public final int applyValues(
    String  tableName,
    String  handleVar,
    String  errorColumn,
    Integer cursorPosition,
    String[]  originalValues,
    String[]  updatedValues,
    String[]  fallbackValues
  ) {
    Vector columns = (Vector)entries.get(tableName);  // Vector<String>
    boolean    succeeded = false;
    int startIdx = 0;
    int changeCount = 0;
    if(columns != null) {
      // Only two argument shapes are accepted: handleVar alone, or errorColumn with
      // cursorPosition. Any other mix leaves succeeded false, and the call returns 0.
      if(
        ((handleVar != null) && (errorColumn == null) && (cursorPosition == null))
        ||
        ((errorColumn != null) && (cursorPosition != null))
      ) {
        if((handleVar != null) && (errorColumn == null) && (cursorPosition == null)) {
          // start index is read from the session variable
          try {
            startIdx = connection.getVariable(handleVar);
            succeeded = true;
          } catch(Exception ignore) {}
        } else {
          // start index is derived from the column position
          if((startIdx = indexOfColumn(tableName,errorColumn)) != -1) {
            // The run starts cursorPosition entries before the match: errorColumn found at index 7
            // with cursorPosition 2 gives startIdx 5.
            startIdx -= cursorPosition.intValue();
            if(handleVar != null) {
              try {
                connection.setVariable(handleVar,new Integer(startIdx));
              } catch(Exception ignore) {}
            }
            succeeded = true;
          }
        }
      }
    }
    if(succeeded) {
      // Walks originalValues.length entries from startIdx and indexes updatedValues and
      // fallbackValues by the same offset, so those arrays need at least that length. "NULLID"
      // marks an absent value in every array.
      for(int idx=startIdx; idx < (startIdx + originalValues.length); idx++) {
        String updatedValue = null;
        String localValue = valueAt(tableName,idx);
        // A cached "NULLID" takes the fallback value, and any other cached value takes the updated
        // value. Only the second case adds to the returned count, and it is counted before the
        // connection calls run.
        if(
          (localValue != null) &&
          (localValue.equals("NULLID"))
        ) {
          if(
            (fallbackValues != null) &&
            (!fallbackValues[idx-startIdx].equals("NULLID"))
          ) {
            updatedValue = fallbackValues[idx-startIdx];
          }
        } else if(
          (localValue != null) &&
          (updatedValues != null) &&
          (!updatedValues[idx-startIdx].equals("NULLID"))
        ) {
          changeCount++;
          updatedValue = updatedValues[idx-startIdx];
        }
        try {
          // Writes the cached value as text content when both it and the original are real. When
          // the cached value is missing or "NULLID" and the original is real, the text is cleared
          // and the fallback is preferred. An exception skips the rest of that index, including
          // startNode.
          if(
            ((localValue != null) &&
            ((localValue == null) || (!localValue.equals("NULLID"))))
            ||
            (originalValues[idx-startIdx].equals("NULLID"))
          ) {
            if(
              (!localValue.equals("NULLID")) &&
              (!originalValues[idx-startIdx].equals("NULLID"))
            ) {
              connection.setTextContent(
                originalValues[idx-startIdx],
                localValue
              );
            }
          } else {
            if(
              (fallbackValues != null) &&
              (!fallbackValues[idx-startIdx].equals("NULLID"))
            ) {
              updatedValue = fallbackValues[idx-startIdx];
            }
            connection.setTextContent(originalValues[idx-startIdx],"");
          }
          // startNode receives the chosen value, which stays null when neither array supplied one.
          connection.startNode(updatedValue);
        } catch(Exception ignore) {}
      }
    }
    return changeCount;
  } // public final int applyValues(...)

} // public final class QueryCache
