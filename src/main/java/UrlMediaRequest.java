/*
 * Holds a URL as a media request's content and turns player events into numeric event types,
 * reported through PendingRegistry for its media source. getContent returns the URL only after the
 * request is complete, and the controller waits for that before preparing. For rtsp and http URLs,
 * networkActive pairs one incrementPause on started with one decrementPause on the first of
 * stopped, endOfMedia, closed or stoppedAtTime.
 */
import javax.microedition.media.Player;

public final class UrlMediaRequest extends AbstractMediaPlayerListener {
    public String url = null;
    public boolean networkActive = false;

    public UrlMediaRequest(String url, MediaSource source) {
        this.url = url;
        kind = 1;
        networkActive = false;
        media = source;
    }

    public final Object getContent() {
        return complete ? url : null;
    }

    public final void playerUpdate(Player player, String event, Object argument) {
        int type = -1;

        if (event.equals("started")) {
            // networkActive keeps a repeated started event from counting the pause twice.
            if ((url.startsWith("rtsp://") || url.startsWith("http://")) && !networkActive) {
                RequestScheduler.getInstance().incrementPause();
                networkActive = true;
            }
            type = 5;
        } else if (event.equals("stopped")) {
            if (networkActive) {
                if (url.startsWith("rtsp://") || url.startsWith("http://")) {
                    RequestScheduler.getInstance().decrementPause();
                }
                networkActive = false;
            }
            // closing, set by the controller's requestClose, suppresses type 6 for a stop during a
            // close, and the closed event clears it.
            if (!closing) type = 6;
        } else if (event.equals("endOfMedia")) {
            if (networkActive) {
                if (url.startsWith("rtsp://") || url.startsWith("http://")) {
                    RequestScheduler.getInstance().decrementPause();
                }
                networkActive = false;
            }
            type = 8;
        } else if (event.equals("error")) {
            type = 7;
        } else if (event.equals("closed")) {
            if (networkActive) {
                if (url.startsWith("rtsp://") || url.startsWith("http://")) {
                    RequestScheduler.getInstance().decrementPause();
                }
                networkActive = false;
            }
            type = 0;
            closing = false;
        } else if (event.equals("stoppedAtTime")) {
            if (networkActive) {
                if (url.startsWith("rtsp://") || url.startsWith("http://")) {
                    RequestScheduler.getInstance().decrementPause();
                }
                networkActive = false;
            }
        }

        if (type != -1) {
            // End of media reports type 0 first and then type 8, while stoppedAtTime reports
            // nothing.
            if (type == 8) {
                PendingRegistry.getInstance().collectMatching((byte) 0, media);
            }
            PendingRegistry.getInstance().collectMatching((byte) type, media);
        }
    }
}
