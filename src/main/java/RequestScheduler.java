/*
 * Queues download requests by key and runs a background thread that polls every 5 ms, picks one
 * request with the configured strategy and asks MediaController to start downloading its path.
 * getInstance creates the one shared scheduler together with its thread. enqueue adds a request,
 * or merges a repeated key into the entry already queued, and remove, removeByPrefix and
 * removeCurrent take entries out. Each dispatch raises suspendCount, so nothing else is sent until
 * decrementSuspend lowers it, while deliver passes the downloaded bytes of the current request to
 * CacheManager unless its timeout has run out. Raising the hold or pause counter also stops
 * dispatch, and cancels the running download so that request can be sent again.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class RequestScheduler
    implements Runnable {

    /**
     * Created on the first getInstance call; creating it also starts the dispatch thread.
     */
    private static RequestScheduler instance = null;

    /**
     * Kept in insertion order: index 0 is the oldest request and the last index the newest, which
     * is what the OLDEST and MOST_RECENTLY strategies rely on. Merged duplicates keep their
     * original place.
     */
    private Vector /* <QueuedRequest> */ queue = new Vector();
    /**
     * One of the five names accepted by configure; selectNext compares against these exact
     * strings.
     */
    private String strategy = "OLDEST_QUEUED_FIRST";
    /**
     * Either "NONE" or "PERMANENT". With "PERMANENT", selectNext first looks only at requests
     * whose ready flag is set.
     */
    private String persistence = "NONE";
    /**
     * The run loop keeps going only while this still refers to its own thread, so replacing or
     * clearing it ends an older loop at its next pass; volatile so that loop sees the change.
     */
    private volatile Thread thread;
    /**
     * Guards the queue and the choice of current in enqueue, the remove methods, the contains
     * methods and selectNext.
     */
    private Object lock;

    /**
     * Raised on every dispatch and lowered by decrementSuspend; while it is above zero, run
     * dispatches nothing.
     */
    private volatile int suspendCount;
    /**
     * While above zero, run neither selects nor dispatches; see incrementHold.
     */
    private volatile int holdCount;
    /**
     * Request chosen by the latest selectNext pass; deliver and removeCurrent act on it.
     * selectNext overwrites it every 5 ms while dispatch is allowed.
     */
    private QueuedRequest current = null;
    /**
     * While above zero, run neither selects nor dispatches; see incrementPause.
     */
    public volatile int pauseCount = 0;
    /**
     * Index of the request pickFirstReady returned, or 0 if it found none; selectNext starts its
     * strategy scan just after it.
     */
    private int currentIndex = 0;
    /**
     * Cleared by setRunning(false), which ends the loop of every running thread.
     */
    private volatile boolean running = true;

    private RequestScheduler() {
        this.lock = new Object();
        this.thread = null;
        this.holdCount = 0;
        this.suspendCount = 0;
        this.queue = new Vector();

        // MediaController.getInstance is called before the dispatch thread exists, so this happens
        // before the thread's first use of the controller in run.
        MediaController.getInstance();
        // The thread starts as soon as the instance is built, so polling begins inside the first
        // getInstance call.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Synchronized on the class, so concurrent first callers still build only one instance and one
     * thread.
     */
    public static synchronized RequestScheduler getInstance() {
        if (instance == null) {
            instance = new RequestScheduler();
        }
        return instance;
    }

    /**
     * Unknown names leave the matching setting as it was, and each argument is checked on its own.
     * For example, configure("RANDOM", "PERMANENT") keeps the strategy and switches persistence.
     * Both arguments must be non-null, because equals is called on them.
     */
    public final void configure(String strategy, String persistence) {
        boolean valid = ((((strategy.equals("PRIORITY_BASED") ||
                    strategy.equals("OLDEST_QUEUED_FIRST")) ||
                   strategy.equals("LEAST_FREQUENTLY_QUEUED_FIRST")) ||
                  strategy.equals("MOST_FREQUENTLY_QUEUED_FIRST")) ||
                 strategy.equals("MOST_RECENTLY_QUEUED_FIRST"));
        if (valid) {
            this.strategy = strategy;
        }
        valid =
            persistence.equals("NONE");
        if (valid ||
            persistence.equals("PERMANENT")) {
            this.persistence = persistence;
        }
    }

    /**
     * Starts a new thread every time it is enabled; a thread started before stops at its next
     * pass, so one thread dispatches.
     */
    public final void setRunning(boolean enabled) {
        // Each call with true starts another thread; the previous one sees that thread no longer
        // refers to it and leaves its loop.
        this.running = enabled;
        if (this.running) {
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            // Clearing the reference also fails the identity check in run, so a loop already past
            // its running check still stops on its next test.
            this.thread = null;
        }
    }

    /**
     * Linear scan that returns the index of the first request whose key equals the argument, or
     * -1. Callers hold lock, so the index stays valid while they use it.
     */
    private int findIndex(String key) {
        QueuedRequest request = null;

        for (int index = 0; index < this.queue.size();
             index++) {
            request =
                (QueuedRequest)this.queue.elementAt(index);
            if (request.key
                    .equals(key)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A key already queued is updated in place: its queueCount goes up by one and its ready,
     * cacheable, timeout, group and priority are overwritten. Its path, enqueueTime and queue
     * position stay the same. Enqueuing "a" twice therefore leaves one entry with queueCount 2,
     * which the frequency strategies compare.
     */
    public final void enqueue(String path, String key,
                              long timeoutMs, boolean ready,
                              boolean cacheable,
                              int groupId, int priority) {
        QueuedRequest existing = null;
        int targetIndex = 0;

        synchronized (this.lock) {

            if ((targetIndex =
                     this.findIndex(key)) !=
                -1) {
                existing =
                    (QueuedRequest)this.queue.elementAt(targetIndex);
                if (null != existing) {
                    existing.queueCount++;
                    existing.ready = ready;
                    existing.cacheable = cacheable;
                    existing.timeoutMs = timeoutMs;
                    existing.groupId = groupId;
                    existing.priority = priority;
                }
            } else {
                // New keys go to the end, stamped with the current time as the base for deliver's
                // timeout arithmetic.
                this.queue.addElement(new QueuedRequest(path,
                                       key, timeoutMs,
                                       ready,
                                       cacheable, groupId,
                                       priority, System.currentTimeMillis()));
            }
        }
    }

    /**
     * enqueue merges repeated keys, so each key appears at most once and removing the first match
     * removes it entirely.
     */
    public final void remove(String key) {
        int targetIndex = -1;

        synchronized (this.lock) {
            if ((targetIndex =
                     this.findIndex(key)) !=
                -1) {
                this.queue.removeElementAt(targetIndex);
            }
        }
    }

    /**
     * Removes every request whose key starts with the prefix.
     */
    public final void removeByPrefix(String prefix) {
        synchronized (this.lock) {
            // walk backwards so removals do not skip the following entry
            for (int index = this.queue.size() - 1; index >= 0; index--) {
                if (((QueuedRequest)this.queue.elementAt(index)).key
                        .startsWith(prefix)) {
                    this.queue.removeElementAt(index);
                }
            }
        }
    }

    /**
     * Needs a current request; after removal the next selectNext pass can choose another entry.
     */
    public final void removeCurrent() {
        this.remove(this.current
                        .key);
        this.current = null;
    }

    public final boolean contains(String key) {
        int targetIndex = -1;

        // Returns true if the queue contains the given key
        synchronized (this.lock) {
            return
                    ((targetIndex =
                         this.findIndex(key)) !=
                        -1 &&
                        this.queue
                            .elementAt(targetIndex) !=
                            null);
        }
    }

    /**
     * Returns true as soon as any queued key starts with the prefix. The findIndex lookup finds
     * the same key's entry again, because keys are unique in the queue.
     */
    public final boolean containsPrefix(String prefix) {
        int targetIndex = -1;
        String key = null;
        Enumeration elements = null;

        synchronized (this.lock) {
            for (elements =
                     this.queue.elements();
                 elements.hasMoreElements();) {
                key =
                    ((QueuedRequest)elements.nextElement()).key;
                boolean found =
                    ((key
                          .startsWith(prefix) &&
                      (targetIndex =
                           this.findIndex(key)) !=
                          -1) &&
                     this.queue
                         .elementAt(targetIndex) !=
                         null);
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the data if the current request has expired; otherwise forwards it with the time left.
     * For example, enqueued at 1000 with timeout 5000 and delivered at 3000: 6000 > 3000, so
     * timeoutMs becomes 3000 and is passed to addScene. The same data arriving at 7000 would be
     * discarded. A timeout of 0 never expires and is passed on unchanged.
     */
    public final void deliver(byte[] data) {
        if (this.current.timeoutMs == 0 ||
            (this.current.enqueueTime +
             this.current.timeoutMs) >
            System.currentTimeMillis()) {
            // The remaining time is written back into the request, so later reads of timeoutMs see
            // the reduced value.
            if (this.current.timeoutMs !=
                0) {
                this.current.timeoutMs -=
                    (System.currentTimeMillis() -
                     this.current.enqueueTime);
            }
            CacheManager.getInstance().addScene(this.current.key, data,
                                             this.current.cacheable,
                                             this.current.ready,
                                             this.current.timeoutMs,
                                             this.current.groupId);
        }
    }

    /**
     * Returns the oldest ready request and records its index in currentIndex, so the strategy scan
     * in selectNext looks only at later entries.
     */
    private QueuedRequest pickFirstReady() {
        QueuedRequest request;

        for (int index = 0;
             index < this.queue.size(); index++) {
            request =
                (QueuedRequest)this.queue.elementAt(index);
            if (request.ready) {
                this.currentIndex = index;
                return request;
            }
        }
        // currentIndex is reset when nothing is ready, but the scan in selectNext is skipped in
        // that case because current is null.
        this.currentIndex = 0;
        return null;
    }

    /**
     * Returns the newest ready request. It leaves currentIndex alone, because the MOST_RECENTLY
     * strategy does no further scan.
     */
    private QueuedRequest pickLastReady() {
        QueuedRequest request;

        for (int index = this.queue.size() - 1; index >= 0;
             index--) {
            request =
                (QueuedRequest)this.queue.elementAt(index);
            if (request.ready) {
                return request;
            }
        }
        return null;
    }

    /**
     * Picks the next request under lock. With "PERMANENT" it first tries ready requests only, and
     * falls back to the full queue when none is ready. With "NONE" the ready flag is ignored.
     * Comparisons are strict, so on a tie the earlier entry wins. For PRIORITY_BASED with
     * priorities [3, 1, 1], index 1 is chosen: the lowest number wins, and the first of equals
     * stays.
     */
    private void selectNext() {
        synchronized (this.lock) {
            // Cleared first so an empty queue leaves no stale choice for run to dispatch.
            this.current = null;
            if (this.queue != null &&
                this.queue.size() >= 1) {
                if (this.persistence.equals("PERMANENT")) {
                    if (this.strategy.equals("OLDEST_QUEUED_FIRST")) {
                        this.current =
                            this.pickFirstReady();
                    } else {
                        if (this.strategy
                                .equals("MOST_RECENTLY_QUEUED_FIRST")) {
                            this.current =
                                this.pickLastReady();
                        } else {
                            // The frequency and priority strategies start from the oldest ready
                            // request and then compare only later ready ones.
                            this.current =
                                this.pickFirstReady();
                            QueuedRequest request;
                            // With no ready request, current is null and the loop is skipped,
                            // which leads to the fallback below.
                            for (int index =
                                     this.currentIndex +
                                         1;
                                 index < this.queue.size() &&
                                     this.current !=
                                         null;
                                 index++) {
                                request =
                                    (QueuedRequest)this.queue
                                        .elementAt(index);
                                if (this.strategy
                                        .equals("PRIORITY_BASED")) {
                                    if ((request.ready &&
                                         request.priority <
                                             this.current
                                             .priority)) {
                                        this.current =
                                            request;
                                    }
                                } else if (this.strategy
                                               .equals("LEAST_FREQUENTLY_QUEUED_FIRST")) {
                                    if ((request.ready &&
                                         request.queueCount <
                                             this.current
                                             .queueCount)) {
                                        this.current =
                                            request;
                                    }
                                } else if (this.strategy
                                               .equals("MOST_FREQUENTLY_QUEUED_FIRST")) {
                                    if ((request.ready &&
                                         request.queueCount >
                                             this.current
                                             .queueCount)) {
                                        this.current =
                                            request;
                                    }
                                }
                            }
                        }
                    }
                    // A ready request was found, so the full-queue fallback is not needed.
                    if (null != this.current) {
                        return;
                    }
                }
                // Fallback for "PERMANENT", and the only path for "NONE": the same strategies
                // applied to every entry whatever its ready flag.
                if (this.strategy.equals("OLDEST_QUEUED_FIRST")) {
                    this.current =
                        (QueuedRequest)this.queue
                            .elementAt(0);
                } else {
                    if (this.strategy.equals("MOST_RECENTLY_QUEUED_FIRST")) {
                        this.current =
                            (QueuedRequest)this.queue
                                .elementAt(this.queue.size() -
                                           1);
                    } else {
                        // Starts from the oldest entry and keeps the first one that is strictly
                        // better, as in the ready-only scan.
                        this.current =
                            (QueuedRequest)this.queue
                                .elementAt(0);
                        QueuedRequest request;
                        for (int index = 1;
                             index < this.queue.size();
                             index++) {
                            request =
                                (QueuedRequest)this.queue
                                    .elementAt(index);
                            if (this.strategy
                                    .equals("PRIORITY_BASED")) {
                                // Smaller numbers rank higher: a request with priority 1 beats one
                                // with 2.
                                if (request.priority <
                                    this.current.priority) {
                                    this.current =
                                        request;
                                }
                            } else if (this.strategy
                                           .equals("LEAST_FREQUENTLY_QUEUED_FIRST")) {
                                if (request.queueCount <
                                    this.current.queueCount) {
                                    this.current =
                                        request;
                                }
                            } else if (this.strategy
                                           .equals("MOST_FREQUENTLY_QUEUED_FIRST")) {
                                if (request.queueCount >
                                    this.current.queueCount) {
                                    this.current =
                                        request;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final void run() {
        // Polls every 5 ms. Dispatches only while not suspended, paused or held. A request that
        // has been dispatched stays in the queue until it is removed.
        while (this.running && this.thread == Thread.currentThread()) {
            try {
                // An interrupt or other exception only ends this sleep early; the loop conditions
                // are checked again right after.
                Thread.sleep(5);
            } catch (Exception e) {
            }
            // All three counters must be zero; each one blocks dispatch on its own.
            if (this.suspendCount ==
                0 &&
                this.pauseCount ==
                0 &&
                this.holdCount ==
                0) {
                this.selectNext();
                // The dispatched flag keeps a request from being started again on every 5 ms pass
                // while it stays selected. As long as a dispatched request remains the chosen one,
                // no other request is dispatched; removing it lets selection move on.
                if (null != this.current && !this.current.dispatched) {
                    // Raised before the download starts, so every later pass stops at the counter
                    // check until decrementSuspend is called.
                    this.incrementSuspend();
                    this.current.dispatched = true;
                    MediaController.getInstance().startDownload(this.current.path);
                }
            }
        }
    }

    // suspend counter
    private synchronized void incrementSuspend() {
        // Synchronized because ++ on a volatile field is not atomic.
        this.suspendCount++;
    }

    public final synchronized void decrementSuspend() {
        // The counter never drops below zero, so extra calls have no effect.
        if (this.suspendCount > 0) {
            this.suspendCount--;
        }
    }

    // hold counter
    public final void incrementHold() {
        // Synchronized because ++ on a volatile field is not atomic. The counter is raised before
        // cancelling, so the loop cannot start a new download in between.
        synchronized (this) {
            this.holdCount++;
        }

        // Cancels the running download and clears dispatched on the current request, so that once
        // every hold is released, run may start it again.
        MediaController.getInstance().cancel();
        if (null != this.current) {
            this.current.dispatched = false;
        }
    }

    public final synchronized void decrementHold() {
        // The counter never drops below zero, so extra calls have no effect.
        if (this.holdCount > 0) {
            this.holdCount--;
        }
    }

    // pause counter
    public final void incrementPause() {
        // Works like incrementHold but on the public pause counter, which other code can read
        // directly.
        synchronized (this) {
            this.pauseCount++;
        }

        MediaController.getInstance().cancel();
        if (null != this.current) {
            this.current.dispatched = false;
        }
    }

    public final synchronized void decrementPause() {
        // The counter never drops below zero, so extra calls have no effect.
        if (this.pauseCount > 0) {
            this.pauseCount--;
        }
    }
}
