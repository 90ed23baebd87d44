/**
 * Samples one numeric reading into value, and for some sources a ceiling into limit, each time
 * update is called with the current time. type picks the source: media position and duration, a
 * clamped level percentage, heap memory in KiB, download or upload progress, cache sizes, or the
 * overflow of a TextBox looked up by key in the session. For types 2, 3 and 6 to 10 a sample is
 * taken only once interval has passed since lastUpdate, and an interval of -1 makes the first such
 * sample the last. mode 1 also refreshes limit, mode 2 reads a single figure and returns early,
 * and isEnabled reports false for type 1 and for modes 0 and 2.
 */
public final class MetricCollector {
    /**
     * Latest sample; left unchanged when a source cannot be read on a given call.
     */
    public long value = 0L;
    /**
     * Ceiling for value; stays 10000 until a type 0 media duration or a mode 1 refresh overwrites
     * it, and types 8 and 10 subtract from it.
     */
    public long limit = 10000L;
    /**
     * Minimum gap between throttled samples, in the units of the time argument; -1 means sample
     * once and then set done.
     */
    public long interval = -1L;
    /**
     * The time argument of the last throttled sample, compared against the next call's time.
     */
    private long lastUpdate = 0L;
    /**
     * Set by the single sample taken when interval is -1, and from then on blocks every throttled
     * type.
     */
    private boolean done = false;
    /**
     * Node id looked up through context.findNode by types 7 to 10.
     */
    private String key;
    public byte mode = 1;
    private byte type = -1;
    private MediaSession context;
    /**
     * For types 0 and 1 this must be a MediaSource whose tag leads to the playing target.
     */
    private Object source = null;

    public MetricCollector(MediaSession context, byte type, Object source, String key) {
        this.context = context;
        this.type = type;
        this.source = source;
        this.key = key;
    }

    /**
     * Type 1 is never enabled; any other type is enabled unless mode is 0 or 2, e.g. type 3 with
     * mode 1 gives true.
     */
    public final boolean isEnabled() {
        switch(this.type) {
            case 1:
                return false;
            default:
                switch(this.mode) {
                    case 0:
                    case 2:
                        return false;
                    default:
                        return true;
                }
        }
    }

    /**
     * Does nothing without a context; a type outside 0 to 10 also leaves every field unchanged.
     */
    public final void update(int time) {
        if (this.context != null) {
            PlatformBridge platform;
            switch(this.type) {
                case 0:
                case 1: {
                    MediaSource item;
                    // Platform, source and its tag must all be present; the tag's class then
                    // decides where the playing target comes from.
                    if ((platform = this.context.platform) != null && this.source != null && (item = (MediaSource)this.source) != null && item.tag != null) {
                        MediaSource target = null;
                        if (item.tag instanceof ProcessTask) {
                            target = ((ProcessTask)item.tag).clipActions;
                        } else if (item.tag instanceof PlaybackSession) {
                            target = ((PlaybackSession)item.tag).source;
                        }

                        // Content that is neither an alias nor a playback session leaves target
                        // null, and the sample unchanged.
                        if (target != null && target.tag != null) {
                            // The media time is divided by 1000, e.g. 12345000 becomes 12345, and
                            // the duration below is scaled the same way so value and limit share
                            // units.
                            long position = platform.getMediaTime((AbstractMediaPlayerListener)target.tag) / 1000L;
                            // Only type 0 takes the duration as limit; type 1 tracks position
                            // against whatever limit already holds.
                            if (this.type == 0) {
                                this.limit = platform.getDuration((AbstractMediaPlayerListener)target.tag) / 1000L;
                            }

                            this.value = position;
                        }
                    }
                    break;
                }
                case 2:
                    // Throttle: with interval 500 and lastUpdate 1000, time 1400 skips (gap 400)
                    // and time 1500 samples. With interval -1 any gap of -1 or more passes once,
                    // and done stops the rest.
                    if (time - this.lastUpdate >= this.interval && !this.done) {
                        if (this.interval == -1L) {
                            this.done = true;
                        }

                        this.lastUpdate = time;
                        switch(this.mode) {
                            // Mode 2 reports a fixed 100 without asking the platform.
                            case 2:
                                this.value = 100L;
                                return;
                            default:
                                if ((platform = this.context.platform) != null) {
                                    int level;
                                    // Clamped into 0..100, e.g. -5 becomes 0 and 130 becomes 100;
                                    // with no platform, value keeps its last sample.
                                    if ((level = platform.getLevelPercent()) < 0) {
                                        level = 0;
                                    } else if (level > 100) {
                                        level = 100;
                                    }

                                    this.value = level;
                                    return;
                                }
                        }
                    }
                    break;
                case 3:
                    if (time - this.lastUpdate >= this.interval && !this.done) {
                        if (this.interval == -1L) {
                            this.done = true;
                        }

                        this.lastUpdate = time;
                        switch(this.mode) {
                            // Mode 1 records total heap in KiB as limit and then falls through to
                            // the used-heap sample below; mode 2 reports total heap and stops.
                            case 1:
                                this.limit = Runtime.getRuntime().totalMemory() / 1024;
                                break;
                            case 2:
                                this.value = Runtime.getRuntime().totalMemory() / 1024;
                                return;
                        }

                        // Collection is requested before used heap is read as total minus free,
                        // e.g. 8388608 total and 3145728 free bytes give 5120 KiB.
                        System.gc();
                        this.value = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L;
                    }
                    break;
                case 4:
                    platform = this.context.platform;
                    if (platform != null) {
                        // Progress types 4 and 5 are not throttled and are read on every call, but
                        // only while the platform is present.
                        this.value = DownloadTask.getProgressPercent();
                    }
                    break;
                case 5:
                    platform = this.context.platform;
                    if (platform != null) {
                        this.value = FileUploader.getProgress();
                    }
                    break;
                case 6:
                    if (time - this.lastUpdate >= this.interval && !this.done) {
                        if (this.interval == -1L) {
                            this.done = true;
                        }

                        this.lastUpdate = time;
                        Object size;
                        switch(this.mode) {
                            case 1:
                                // An Integer size is shifted right by 10, i.e. divided by 1024
                                // (5120 becomes 5); a String result reads as 0 and any other
                                // result leaves the field unchanged.
                                if ((size = CacheManager.getInstance().getTotalSize()) instanceof Integer) {
                                    this.limit = ((Integer)size).intValue() >> 10;
                                } else if (size instanceof String) {
                                    this.limit = 0L;
                                }
                                break;
                            case 2:
                                if ((size = CacheManager.getInstance().getTotalSize()) instanceof Integer) {
                                    this.value = ((Integer)size).intValue() >> 10;
                                } else if (size instanceof String) {
                                    this.value = 0L;
                                }
                                return;
                        }

                        // Every mode except 2 ends with the used size as value, so mode 1 sets
                        // both limit and value.
                        if ((size = CacheManager.getInstance().getUsedSize()) instanceof Integer) {
                            this.value = ((Integer)size).intValue() >> 10;
                        } else if (size instanceof String) {
                            this.value = 0L;
                        }
                    }
                    break;
                case 7:
                    if (time - this.lastUpdate >= this.interval && !this.done) {
                        if (this.interval == -1L) {
                            this.done = true;
                        }

                        this.lastUpdate = time;
                        // The node found under key is cast to TextBox; the first element of its
                        // overflow array feeds limit in mode 1 and the second feeds value.
                        TextBox textBox = (TextBox)this.context.findNode(this.key);
                        long[] overflow = textBox.getOverflowY();
                        switch(this.mode) {
                            case 1:
                                this.limit = overflow[0];
                                break;
                            case 2:
                                this.value = overflow[1];
                                return;
                        }

                        // Type 7 reports the second element as is.
                        this.value = overflow[1];
                    }
                    break;
                case 8:
                    if (time - this.lastUpdate >= this.interval && !this.done) {
                        if (this.interval == -1L) {
                            this.done = true;
                        }

                        this.lastUpdate = time;
                        TextBox textBox = (TextBox)this.context.findNode(this.key);
                        long[] overflow = textBox.getOverflowY();
                        switch(this.mode) {
                            case 1:
                                this.limit = overflow[0];
                                break;
                            case 2:
                                this.value = overflow[1];
                                return;
                        }

                        // Type 8 reports what remains below limit, e.g. limit 300 and second
                        // element 120 give 180; outside mode 1, limit keeps its earlier value.
                        this.value = this.limit - overflow[1];
                    }
                    break;
                case 9:
                    if (time - this.lastUpdate >= this.interval && !this.done) {
                        if (this.interval == -1L) {
                            this.done = true;
                        }

                        this.lastUpdate = time;
                        TextBox textBox = (TextBox)this.context.findNode(this.key);
                        // Types 9 and 10 repeat types 7 and 8 with the horizontal overflow array.
                        long[] overflow = textBox.getOverflowX();
                        switch(this.mode) {
                            case 1:
                                this.limit = overflow[0];
                                break;
                            case 2:
                                this.value = overflow[1];
                                return;
                        }

                        this.value = overflow[1];
                    }
                    break;
                case 10:
                    if (time - this.lastUpdate >= this.interval && !this.done) {
                        if (this.interval == -1L) {
                            this.done = true;
                        }

                        this.lastUpdate = time;
                        TextBox textBox = (TextBox)this.context.findNode(this.key);
                        long[] overflow = textBox.getOverflowX();
                        switch(this.mode) {
                            case 1:
                                this.limit = overflow[0];
                                break;
                            case 2:
                                this.value = overflow[1];
                                return;
                        }

                        this.value = this.limit - overflow[1];
                    }
                    break;
            }

        }
    }
}
