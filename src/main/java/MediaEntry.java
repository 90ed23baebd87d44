/**
 * A media item: kind 0 is an event name with source and node, kind 1 is an event code with
 * two sources.
 */
public final class MediaEntry {
    public int kind;
    public String eventName;
    public String node;
    public String source;
    public byte eventCode;
    public MediaSource primarySource;
    public MediaSource secondarySource;

    public MediaEntry(String eventName, String source, String node) {
        this.eventName = eventName;
        this.source = source;
        this.node = node;
        kind = 0;
        eventCode = 0;
        secondarySource = null;
        primarySource = null;
    }

    public MediaEntry(byte mediaType, MediaSource primary, MediaSource secondary) {
        this.eventCode = mediaType;
        secondarySource = secondary;
        primarySource = primary;
        kind = 1;
        eventName = null;
        source = null;
        node = null;
    }
}
