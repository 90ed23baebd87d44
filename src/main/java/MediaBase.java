/**
 * Base for components that need a media object and a platform bridge; ready stays false until init
 * stores both.
 */
public abstract class MediaBase {
    public RichMedia media;
    public PlatformBridge handler;
    public boolean ready;

    
    public MediaBase() {
        this.ready = false;
    }

    public final void init(RichMedia midlet, PlatformBridge platform) {
        this.media = midlet;
        this.handler = platform;
        this.ready = true;
    }

}
