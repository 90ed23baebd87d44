public abstract class MediaBase {
    public RichMedia media;
    public PlatformBridge handler;
    public boolean ready;

    
    public MediaBase() {
        this.ready = false;
    }

    /**
     * Until this runs, ready is false and lookup returns null.
     */
    public final void init(RichMedia shape, PlatformBridge player) {
        this.media = shape;
        this.handler = player;
        this.ready = true;
    }

}
