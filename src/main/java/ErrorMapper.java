/**
 * Maps numeric error codes to handler names and calls those handlers through a MediaSession.
 * register turns a dotted event name into a TimeRange and appends it to one static list that every
 * instance shares. The TimeRange's start is the group code: 1 for error, 2 for system, 3 for
 * network and 4 for http. Its end is the specific code, or -1 when the whole group is meant.
 * dispatch first calls each entry whose end equals the error. If none succeeds, it maps the error
 * to a group and climbs group parents until a group entry handles it or the code reaches 0.
 */
public final class ErrorMapper {

    /**
     * Lazily created singleton; it keeps whichever session was passed on the first getInstance
     * call.
     */
    private static ErrorMapper instance = null;
    private MediaSession handler;
    /**
     * Static, so entries registered before or after getInstance are all seen by the single
     * instance.
     */
    private static java.util.Vector/*<TimeRange>*/ entries = new java.util.Vector();

    private ErrorMapper(MediaSession vm) {
        this.handler = vm;
    }


    /**
     * The vm argument is only used when no instance exists yet; later calls ignore it and return
     * the first instance.
     */
    public static synchronized ErrorMapper getInstance(MediaSession vm) {
        if (instance == null) {
            instance = new ErrorMapper(vm);
        }
        return instance;
    }

    public final boolean dispatch(int error) {
        boolean result = false;
        TimeRange range = null;

        java.util.Enumeration iter = ErrorMapper.entries.elements();
        while (iter.hasMoreElements()) {
            range = (TimeRange) iter.nextElement();
            // Every entry with a matching specific code is invoked, not just the first, and result
            // ends up as the outcome of the last one invoked.
            if (error == range.end) {
                result = invokeCallback(range.name);
            }
        }

        // Group handlers are tried only when no specific handler was found or the last one invoked
        // threw. For example, error 17 has category 4 (http), then climbs to 3 (network), then 1
        // (error), then 0, where it stops and returns false.
        if (result == false) {
            int category = categoryOf(error);
            result = dispatchGroup(category);
        }
        return result;
    }

    /**
     * Recursion is bounded because parentOf maps 4 to 3, 2 and 3 to 1, and everything else to 0,
     * which ends the walk.
     */
    private boolean dispatchGroup(int code) {
        boolean handled = false;
        if (code != 0) {
            java.util.Enumeration k = ErrorMapper.entries.elements();
            TimeRange range = null;
            while (k.hasMoreElements()) {
                range = (TimeRange) k.nextElement();
                // Only whole-group entries (end -1) match here, so a specific entry with the same
                // start is never used as a group fallback.
                if (code == range.start && range.end == -1) {
                    handled = invokeCallback(range.name);
                }
            }
            if (!handled) {
                handled = dispatchGroup(parentOf(code));
            }
        }
        return handled;
    }

    /**
     * eventName must not be null, since parseEntry calls startsWith on it; unknown names and a
     * null name are ignored. Registering the same pair twice adds two entries, and dispatch then
     * calls both.
     */
    public static void register(String eventName, String name) {
        TimeRange entry = parseEntry(eventName);
        if ((entry != null) && (name != null)) {
            entry.name = name;
            entries.addElement(entry);
        }
    }

    /**
     * A null name removes every entry for that event. Group names match on start with end -1, and
     * specific names match on end alone, which is unique across groups.
     */
    public static void unregister(String eventName, String name) {
        TimeRange entry = parseEntry(eventName);
        if (entry != null) {
            entry.name = name;
            boolean isGroup = entry.end == -1;
            // Matches are collected first and removed afterwards, so the shared vector is not
            // changed while it is being enumerated.
            java.util.Vector/*<TimeRange>*/ queue = new java.util.Vector();
            java.util.Enumeration enum_elem = ErrorMapper.entries.elements();
            for (; enum_elem.hasMoreElements(); ) {
                TimeRange existing = (TimeRange) enum_elem.nextElement();
                if (isGroup) {
                    if ((existing.end == -1) && (existing.start == entry.start)
                            && (name == null || entry.name.compareTo(existing.name) == 0))
                        queue.addElement(existing);
                } else if ((existing.end == entry.end) && (name == null
                        || entry.name.compareTo(existing.name) == 0)) {
                    queue.addElement(existing);
                }
            }
            enum_elem = queue.elements();
            for (; enum_elem.hasMoreElements(); ) {
                TimeRange existing = (TimeRange) enum_elem.nextElement();
                ErrorMapper.entries.removeElement(existing);
            }
        }
    }

    public static void clear() {
        ErrorMapper.entries.removeAllElements();
    }

    /**
     * Any exception from startNode is reported as not handled, which lets dispatch fall back to
     * group handlers.
     */
    private boolean invokeCallback(String name) {
        boolean result = true;
        try {
            handler.startNode(name);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the group code used by dispatchGroup: 2 for system codes, 3 for network codes
     * including 4, 4 for http codes 16 to 19, and 0 for any other code, which disables the group
     * fallback.
     */
    private static int categoryOf(int errorCode) {
        int nType = 0;
        switch (errorCode) {
            case 4: {
                nType = 3;
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                nType = 4;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                nType = 2;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 20:
            case 21:
            case 22: {
                nType = 3;
                break;
            }
            default: {
                nType = 0;
                break;
            }
        }
        return nType;
    }

    /**
     * Parent group code: system (2) and network (3) roll up to error (1), and http (4) rolls up to
     * network (3).
     */
    private static int parentOf(int errorCode) {
        int parent = 0;
        switch (errorCode) {
            case 2:
            case 3: {
                parent = 1;
                break;
            }
            case 4: {
                parent = 3;
                break;
            }
            default: {
                parent = 0;
                break;
            }
        }
        return parent;
    }

    /**
     * Returns null for anything outside the known names. Example: "error.network.http.redirect"
     * gives start 4 and end 19, while "error.systemx" passes the "error.system" prefix test but
     * matches no name and yields null.
     */
    private static TimeRange parseEntry(String eventName) {
        TimeRange parsed = new TimeRange();
        if (eventName.startsWith("error")) {
            parsed.start = 1;
            if (eventName.startsWith("error.system")) {
                parsed.start = 2;
                if (eventName.equals("error.system.general")) {
                    parsed.end = 1;
                } else if (eventName.equals("error.system.panic")) {
                    parsed.end = 2;
                } else if (eventName.equals("error.system.resource")) {
                    parsed.end = 3;
                } else if (eventName.equals("error.system.argument")) {
                    parsed.end = 5;
                } else if (eventName.equals("error.system.corrupted")) {
                    parsed.end = 6;
                } else if (eventName.equals("error.system.notavailable")) {
                    parsed.end = 7;
                } else if (eventName.equals("error.system.notsupported")) {
                    parsed.end = 8;
                } else if (eventName.equals("error.system.completion")) {
                    parsed.end = 9;
                } else if (eventName.equals("error.system.timeout")) {
                    parsed.end = 10;
                } else if (eventName.equals("error.system.malformed")) {
                    parsed.end = 11;
                } else if (eventName.equals("error.system")) {
                    parsed.end = -1;
                } else {
                    parsed = null;
                }
            } else if (eventName.startsWith("error.network")) {
                parsed.start = 3;
                if (eventName.equals("error.network.notfound")) {
                    parsed.end = 4;
                } else if (eventName.equals("error.network.dns")) {
                    parsed.end = 12;
                } else if (eventName.equals("error.network.request")) {
                    parsed.end = 13;
                } else if (eventName.equals("error.network.open")) {
                    parsed.end = 14;
                } else if (eventName.equals("error.network.refused")) {
                    parsed.end = 15;
                } else if (eventName.equals("error.network.connection")) {
                    parsed.end = 21;
                } else if (eventName.equals("error.network.cancel")) {
                    parsed.end = 22;
                } else if (eventName.equals("error.network.offline")) {
                    parsed.end = 20;
                } else if (eventName.startsWith("error.network.http")) {
                    parsed.start = 4;
                    if (eventName.equals("error.network.http.header")) {
                        parsed.end = 16;
                    } else if (eventName.equals("error.network.http.request")) {
                        parsed.end = 17;
                    } else if (eventName.equals("error.network.http.response")) {
                        parsed.end = 18;
                    } else if (eventName.equals("error.network.http.redirect")) {
                        parsed.end = 19;
                    } else if (eventName.equals("error.network.http")) {
                        parsed.end = -1;
                    } else {
                        parsed = null;
                    }
                } else if (eventName.equals("error.network")) {
                    parsed.end = -1;
                } else {
                    parsed = null;
                }
            } else if (eventName.equals("error")) {
                parsed.end = -1;
            } else {
                parsed = null;
            }
        } else {
            parsed = null;
        }

        return parsed;
    }

}
