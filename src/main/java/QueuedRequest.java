/**
 * Holds one queued download: key, path, scheduling fields and a dispatched flag. The constructor
 * maps a timeout of -1 to 0, which RequestScheduler.deliver treats as never expiring, and starts
 * queueCount at 1 for later merges to raise.
 */
public final class QueuedRequest {
    public String key;
    public String path;
    public int priority;
    public int groupId;
    public boolean cacheable;
    public boolean ready;
    public boolean dispatched;
    public long timeoutMs;
    public long enqueueTime;
    public int queueCount;

    public QueuedRequest(String path, String key, long timeoutMs, boolean ready, boolean cacheable, int groupId, int priority, long enqueueTime) {
        this.key = key;
        this.path = path;
        this.priority = priority;
        this.groupId = groupId;
        this.cacheable = cacheable;
        this.ready = ready;
        this.dispatched = false;
        this.timeoutMs = (timeoutMs == -1) ? 0 : timeoutMs;
        this.enqueueTime = enqueueTime;
        this.queueCount = 1;
    }
}
