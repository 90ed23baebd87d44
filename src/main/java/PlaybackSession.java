/**
 * A scene widget that hands a media source to the owner for playback once its start time arrives.
 * create reads the loop flag, an optional 32-bit start time and an indexed source from the
 * ScenePlayer reader, and setSource first releases any earlier request and source reference. On
 * each update of a visible widget, a startTime of -17 means start now and -1 means nothing is
 * pending. Once the start time is reached, the request is taken from source.tag on first use,
 * passed to playMedia with the loop flag, and startTime returns to -1; a null tag is retried on
 * the next update. dispose releases both the request and the source.
 */
public final class PlaybackSession extends Widget {
    public MediaSource source;
    private int startTime = -1;
    private boolean loop = false;
    private AbstractMediaPlayerListener request = null;

    private PlaybackSession(ControlManager cm) {
        super(cm);
        hasStartTime = true;
    }

    public final void setSource(MediaSource value) {
        if (this.request != null) {
            manager.owner.releaseMedia(this.request);
            this.request = null;
        }
        if (this.source != null) {
            ScenePlayer.releaseRef(this.source);
        }
        this.source = value;
        dirty = true;
    }

    private void setLoop(boolean value) {
        dirty = true;
        this.loop = value;
    }

    public final void setPosition(int value) {
        dirty = true;
        startTime = value;
    }

    public final void update(int timeMs, boolean paused, Matrix parentTransform, Widget playerInstance) {
        if (!visible) return;
        if (startTime == -17) startTime = timeMs;
        if (startTime != -1 && startTime <= timeMs) {
            if (request != null) {
                manager.owner.playMedia(request, loop);
                startTime = -1;
            } else {
                request = (AbstractMediaPlayerListener) source.tag;
                if (request != null) {
                    manager.owner.playMedia(request, loop);
                    startTime = -1;
                }
            }
        }
        if (request != null) request.shown = true;
    }

    public static PlaybackSession create(ScenePlayer reader) throws Exception {
        PlaybackSession inst = new PlaybackSession(reader.manager);
        reader.applyTo(inst);
        inst.setLoop(reader.readBit());
        if (reader.readBit()) {
            inst.setPosition(reader.readBits(32));
        }
        inst.setSource(reader.readIndexedObject(6, 65536));
        return inst;
    }

    public final void dispose() {
        super.dispose();
        manager.owner.releaseMedia(request);
        ScenePlayer.releaseRef(source);
    }
}
