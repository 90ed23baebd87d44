/*
 * Runs path queries against the platform's file listing and serves their results to session nodes.
 * runQuery parses a query into PathCriteria, folds their path prefixes together, walks each prefix
 * (recursing for ones ending in "*") and stores the matches in the static cache as a directory
 * list, a name list and "directoryIndex:nameIndex" entry strings. updateAttributes later turns a
 * window of those entries back into full paths, writes them into text nodes and starts the next
 * nodes; checkAttribute and setAttribute read one attribute of a single file. The operator and
 * attribute name tables are static and filled by getInstance, which must run before runQuery;
 * sorter, sortField and maxResults are set by each parse and carry over to later queries.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton that runs path queries over the platform's file listing and caches each result per
 * query id, so later calls can page through it by index.
 */
public final class ResourceFilter {
    // Per query id: {directories, file names, "directoryIndex:nameIndex" entries}
    private static Hashtable cache = new Hashtable();
    /**
     * Sixteen operator names handed to the parser, filled by initOperatorNames.
     */
    private static String[] operatorNames = null;
    /**
     * Eleven attribute names handed to the parser, filled by initAttributeNames.
     */
    private static String[] attributeNames = null;
    private static ResourceFilter instance = null;
    private PlatformBridge platform = null;
    private MediaSession context = null;
    /**
     * Sort values kept in step with the entry list while sorter.insertSorted places entries;
     * emptied at the start of every collectMatches.
     */
    private Vector sortKeys = new Vector();
    /**
     * Starts as ascending by FULLNAME and is replaced whenever a parsed query carries its own
     * selector.
     */
    private Sorter sorter = null;
    /**
     * Key index taken from sorter; -1 keeps entries in the order they are found.
     */
    private int sortField = -1;
    /**
     * Cap on cached entries from the last parse; -1 means no cap.
     */
    private int maxResults = -1;

    private ResourceFilter(PlatformBridge platform, MediaSession context) {
        this.platform = platform;
        this.context = context;
        this.sorter = new Sorter("BY_ASC");
        this.sorter.setSortKey("FULLNAME");
    }

    /**
     * The first caller's platform and context are kept for good; later calls with other arguments
     * still get the first instance.
     */
    public static ResourceFilter getInstance(PlatformBridge platform, MediaSession context) {
        if (instance == null) {
            instance = new ResourceFilter(platform, context);
            // The name tables are filled only when the instance is first created; runQuery depends
            // on them being set.
            initOperatorNames();
            initAttributeNames();
        }

        return instance;
    }

    /**
     * Assumes PathCriteria.operatorIds has at least 16 entries; an id at or past the operator
     * table's length yields a null name.
     */
    private static void initOperatorNames() {
        operatorNames = new String[16];

        for(int i = 0; i < 16; ++i) {
            operatorNames[i] = OperatorTable.getOperatorName(PathCriteria.operatorIds[i]);
        }

    }

    private static void initAttributeNames() {
        attributeNames = new String[11];

        for(int i = 0; i < 11; ++i) {
            // Requires PathCriteria.primaryFieldIds to have at least 11 entries.
            attributeNames[i] = FieldRule.nameOf(PathCriteria.primaryFieldIds[i]);
        }

    }

    public final void runQuery(String queryId, String query) {
        // A null id or query does nothing; results replace any earlier ones under the same id, but
        // only when the parser yields criteria.
        if (queryId != null && query != null) {
            Vector directories = new Vector();
            Vector names = new Vector();
            Vector entries = new Vector();
            Vector[] lists = new Vector[]{directories, names, entries};
            QueryParser parser;
            (parser = new QueryParser(this.context, new PathCriteria())).parse(query, operatorNames, attributeNames);
            Criteria[] criteria = parser.getMatches();
            if (parser.selector != null) {
                this.sorter = parser.selector;
            }

            // limit and any selector are applied to the singleton before the criteria check, so a
            // query with no criteria still changes the cap and sorting for later queries.
            this.maxResults = parser.limit;
            if (this.sorter != null) {
                this.sortField = this.sorter.keyIndex;
            }

            if (criteria != null) {
                Vector paths = collectPaths(criteria);
                this.collectMatches(criteria, paths, lists);
                cache.put(queryId, lists);
            }
        }
    }

    public static void removeCache(String queryId) {
        cache.remove(queryId);
        System.gc();
    }

    public static void clearCache() {
        cache.clear();
        System.gc();
    }

    private static Vector collectPaths(Criteria[] criteria) {
        Vector paths = new Vector();

        for(int i = 0; i < criteria.length; ++i) {
            String prefix;
            if ((prefix = ((PathCriteria)criteria[i]).getPathPrefix()).endsWith("*")) {
                // "/*" covers every other path
                if (prefix.compareTo("/*") == 0) {
                    paths.removeAllElements();
                    paths.addElement(prefix);
                    return paths;
                }

                Vector covered = new Vector();

                String path;
                int j;
                for(j = 0; j < paths.size(); ++j) {
                    if ((path = (String)paths.elementAt(j)).startsWith(prefix.substring(0, prefix.length() - 1))) {
                        covered.addElement(path);
                    }
                }

                for(j = 0; j < covered.size(); ++j) {
                    paths.removeElement(covered.elementAt(j));
                }
            }

            paths.addElement(prefix);
        }

        return paths;
    }

    private void collectMatches(Criteria[] criteria, Vector paths, Vector[] lists) {
        String path = null;
        Enumeration pathEnum = paths.elements();
        this.sortKeys.removeAllElements();

        while(pathEnum.hasMoreElements()) {
            boolean recursive = false;
            path = new String((String)pathEnum.nextElement());
            if (path.endsWith("*")) {
                recursive = true;
                path = path.substring(0, path.length() - 1);
            }

            this.matchEntries(path, criteria, recursive, lists);
        }

        Vector entries = lists[2];
        // Only the entry list is cut to its first maxResults items, e.g. a cap of 2 over 5 entries
        // keeps the first 2; the directory and name lists keep every value, and getEntryKey still
        // indexes into them.
        if (this.maxResults != -1 && this.maxResults < entries.size()) {
            Vector limited = new Vector(this.maxResults);

            for(int i = 0; i < this.maxResults; ++i) {
                limited.insertElementAt(entries.elementAt(i), i);
            }

            lists[2] = limited;
        }

    }

    private void matchEntries(String path, Criteria[] criteria, boolean recursive, Vector[] lists) {
        // A null listing is treated as empty.
        Enumeration files = this.platform.listFiles(path);
        Vector directories = lists[0];
        Vector names = lists[1];
        Vector entries = lists[2];

        while(files != null && files.hasMoreElements()) {
            String name = (String)files.nextElement();
            // Listed names ending in "/" are subdirectories; a recursive walk descends into one
            // before testing it against the criteria, and from the root the child path is the bare
            // name, e.g. "/" and "sub/" give "sub/".
            if (recursive && name.endsWith("/")) {
                this.matchEntries((path.equals("/") ? "" : path) + name, criteria, true, lists);
            }

            for(int i = 0; i < criteria.length; ++i) {
                PathCriteria criterion;
                // Each criterion is tried in turn; an entry matched by several is still stored
                // once because of the contains check below.
                if ((criterion = (PathCriteria)criteria[i]) != null && criterion.matchesPath(path) && criterion.checkAll(path, name, this.platform)) {
                    String directory = path;
                    // The leading slash is dropped from the stored directory, e.g. "/a/" is kept
                    // as "a/".
                    if (path.startsWith("/")) {
                        directory = directory.substring(1, path.length());
                    }

                    int directoryIndex;
                    // Directory and name strings are each stored once in their lists, so an entry
                    // is two indexes, e.g. directory 0 and name 3 give "0:3".
                    if ((directoryIndex = directories.indexOf(directory)) == -1) {
                        directories.addElement(directory);
                        directoryIndex = directories.size() - 1;
                    }

                    if (name.endsWith("/")) {
                        name = name.substring(0, name.length() - 1);
                    }

                    int nameIndex;
                    if ((nameIndex = names.indexOf(name)) == -1) {
                        names.addElement(name);
                        nameIndex = names.size() - 1;
                    }

                    String entry;
                    if (!entries.contains(entry = directoryIndex + ":" + nameIndex)) {
                        if (this.sorter == null || this.sortField == -1) {
                            entries.addElement(entry);
                        } else {
                            // With a sort field set, that field's value for the file is read and
                            // insertSorted places the entry among the others using sortKeys.
                            Object sortValue = PathCriteria.extractValue(directory + name, FieldRule.nameOf(this.sortField), this.platform);
                            this.sorter.insertSorted(entries, entry, this.sortKeys, sortValue.toString());
                        }
                    }
                }
            }
        }

    }

    public final boolean checkAttribute(String path, String attribute, String condition) throws Exception {
        String filePath;
        // Backslashes become slashes, and a path with no slash gets one appended, e.g. "root"
        // becomes "root/".
        if ((filePath = path.replace('\\', '/')).indexOf("/") == -1) {
            filePath = filePath + "/";
        }

        Object file = this.platform.openFile(filePath, 1);
        // condition is "<operator> <value>"
        int separator = condition.indexOf(" ");
        // Split at the first space, so the value may itself contain spaces; a condition with no
        // space makes substring throw.
        String operatorName = condition.substring(0, separator);
        String value = condition.substring(separator + 1);
        value = value.replace('\\', '/');
        int operator = OperatorTable.indexOfOperator(operatorName);
        // The operator must belong to the attribute's group, otherwise an Exception is thrown
        // before the file is checked.
        if (!PathCriteria.belongsToGroup(FieldRule.indexOf(attribute), operator)) {
            throw new Exception("Invalid operator for this attribute");
        } else if (file != null) {
            byte result = OperatorTable.evaluate(operator, PathCriteria.extractValue(filePath, attribute, this.platform).toString(), value);
            this.platform.closeFile(file);
            // Only results 1 and 2 count as a match; 3, where the test holds with the pattern on
            // the left, does not.
            return result == 1 || result == 2;
        } else {
            return false;
        }
    }

    public final int updateAttributes(String queryId, String indexVariable, String anchorPath, Integer offset, String[] targetIds, String[] foundNodes, String[] missingNodes) {
        Vector[] lists = (Vector[])cache.get(queryId);
        int foundCount = 0;
        // Two calling forms: an index variable alone, or an anchor path with an offset, the
        // variable then optional. Any other mix, or an unknown query id, returns 0 without
        // touching nodes.
        if (lists != null && (indexVariable != null && anchorPath == null && offset == null || anchorPath != null && offset != null)) {
            String entryKey = null;
            int start = 0;
            int ready = 0;
            // A failing getVariable leaves ready at 0, so nothing is written.
            if (indexVariable != null && anchorPath == null && offset == null) {
                try {
                    start = this.context.getVariable(indexVariable);
                    ready = 1;
                } catch (Exception e) {
                }
            } else if ((start = this.indexOfEntry(queryId, anchorPath)) != -1) {
                // Window start is the anchor's position minus offset, e.g. anchor at 7 with offset
                // 2 starts at 5, and this start is stored back into the variable. An anchor not in
                // the results skips the whole update.
                start -= offset.intValue();
                if (indexVariable != null) {
                    try {
                        this.context.setVariable(indexVariable, new Integer(start));
                    } catch (Exception e) {
                    }
                }

                ready = 1;
            }

            if (ready != 0) {
                // targetIds.length slots are filled from start; foundNodes and missingNodes, when
                // given, need at least as many entries, and "NULLID" in a slot means leave that
                // slot out.
                for(int i = start; i < start + targetIds.length; ++i) {
                    String nextNode = null;
                    // getEntryKey gives "NULLID" past either end of the results, which picks the
                    // missing-node branch; a real entry picks the found node and counts toward the
                    // result.
                    if ((entryKey = getEntryKey(queryId, i)) != null && entryKey.equals("NULLID")) {
                        if (missingNodes != null && !missingNodes[i - start].equals("NULLID")) {
                            nextNode = missingNodes[i - start];
                        }
                    } else if (entryKey != null && foundNodes != null && !foundNodes[i - start].equals("NULLID")) {
                        ++foundCount;
                        nextNode = foundNodes[i - start];
                    }

                    try {
                        if (!entryKey.equals("NULLID") && !targetIds[i - start].equals("NULLID")) {
                            this.context.setTextContent(targetIds[i - start], entryKey);
                        }

                        // A next node is started for every slot, null included, and an exception
                        // in one slot is swallowed so later slots still run.
                        this.context.startNode(nextNode);
                    } catch (Exception e) {
                    }
                }
            }
        }

        return foundCount;
    }

    public final void setAttribute(String path, String attribute, String nodeId, String valueType, String nextIfFound, String nextIfMissing) {
        String filePath = path.replace('\\', '/');
        String nextNode = nextIfFound;
        Object value = null;
        if (filePath.indexOf("/") == -1) {
            filePath = filePath + "/";
        }

        Object file;
        // The file is opened with mode 1 to test that it can be read; an unopenable file or a null
        // attribute value sends control to nextIfMissing.
        if ((file = this.platform.openFile(filePath, 1)) != null) {
            if ((value = PathCriteria.extractValue(filePath, attribute, this.platform)) == null) {
                nextNode = nextIfMissing;
            }

            this.platform.closeFile(file);
        } else {
            nextNode = nextIfMissing;
        }

        if (file != null && value != null) {
            // valueType null or "STRING" writes the value as text; "STARTTIME" starts nodeId when
            // the value is Boolean true; "ACTIVE" sets activity from a Boolean; any other type
            // writes nothing.
            if (valueType != null && !valueType.equals("STRING")) {
                if (valueType.equals("STARTTIME")) {
                    if (value instanceof Boolean) {
                        try {
                            if ((Boolean)value) {
                                this.context.startNode(nodeId);
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (valueType.equals("ACTIVE") && value instanceof Boolean) {
                    try {
                        this.context.setNodeActivity(nodeId, ((Boolean)value).booleanValue());
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    this.context.setTextContent(nodeId, value.toString());
                } catch (Exception e) {
                }
            }
        }

        try {
            // The chosen next node is started whatever happened above.
            this.context.startNode(nextNode);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the stored "directoryIndex:nameIndex" key from the path's PATH and FULLNAME values,
     * adding a trailing slash to a non-empty PATH; an unknown directory or name puts -1 in the
     * key, so the lookup returns -1. The query id must be in the cache.
     */
    private int indexOfEntry(String queryId, String path) {
        Vector[] lists;
        Vector directories = (lists = (Vector[])cache.get(queryId))[0];
        Vector names = lists[1];
        Vector entries = lists[2];
        String directory;
        if ((directory = (String)PathCriteria.extractValue(path, "PATH", this.platform)).length() > 0) {
            directory = directory + "/";
        }

        String name = (String)PathCriteria.extractValue(path, "FULLNAME", this.platform);
        return entries.indexOf(directories.indexOf(directory) + ":" + names.indexOf(name));
    }

    /**
     * Decodes the entry at index, e.g. "2:5" gives directory 2 followed by name 5; the query id
     * must be in the cache, and an index outside the entry list gives "NULLID".
     */
    private static String getEntryKey(String queryId, int index) {
        Vector[] lists;
        Vector directories = (lists = (Vector[])cache.get(queryId))[0];
        Vector names = lists[1];
        Vector entries = lists[2];
        if (index < entries.size() && index >= 0) {
            String entry = (String)entries.elementAt(index);
            int directoryIndex = Integer.valueOf(entry.substring(0, entry.indexOf(":")));
            int nameIndex = Integer.valueOf(entry.substring(entry.indexOf(":") + 1));
            return (String)directories.elementAt(directoryIndex) + (String)names.elementAt(nameIndex);
        } else {
            return "NULLID";
        }
    }
}
