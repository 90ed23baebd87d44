/*
 * Plays one media request at a time through the mobile media API, driven by a state byte that lock
 * guards. Callers queue work with loadWithBounds, loadContent, requestClose or sendCommand.
 * getVideoRect, which the UI polls with its canvas, advances the state and starts a worker thread
 * running run only when no worker is recorded. The worker first releases the previous player, then
 * builds and prefetches a player from the request's content. A later poll has it start that
 * player, and while playing each poll syncs the video control and runs one queued command.
 * Requests move through three slots: nextRequest is queued, preparingRequest is handed to the
 * worker, and activeRequest holds the player.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class PlaybackController implements Runnable {
    /**
     * Guards state, the three request slots, worker and the pending command; the player calls in
     * run happen outside it.
     */
    private Object lock = new Object();
    /**
     * Set by the load and close calls; getVideoRect moves it into preparingRequest when it starts
     * the worker, and a later load simply overwrites it.
     */
    private AbstractMediaPlayerListener nextRequest = null;
    /**
     * Request the worker is building a player for or closing; run clears it once it is done with
     * it.
     */
    private AbstractMediaPlayerListener preparingRequest = null;
    /**
     * Request whose player was prefetched; polls, commands and display updates act on it.
     */
    private AbstractMediaPlayerListener activeRequest = null;
    /**
     * Set only after the worker has started the player, so getMediaTime and getDuration report -1
     * until then.
     */
    private boolean playing = false;
    /**
     * Values as used here: 0 idle, 1 load queued, 2 worker preparing, 3 prepared and waiting to
     * start, 4 playing, 5 close queued, 6 worker closing, 7 stopped.
     */
    private byte state = 0;
    /**
     * run clears this as its last step, so getVideoRect starts a new worker only after the
     * previous one has finished.
     */
    private Thread worker = null;
    /**
     * Holds one queued command, so a later sendCommand overwrites one not yet taken by
     * updateVideoDisplay; 3 is kept only while preparing and becomes a close once the player
     * exists.
     */
    private byte pendingCommand = 0;
    /**
     * Argument for pendingCommand, a position or offset in the units passed to setMediaTime.
     */
    private long commandTime;
    /**
     * Content types passed to Manager.createPlayer for stream content; probeCapabilities fills
     * them and the constructor's app properties can override them.
     */
    private String amrType;
    private String aacType;
    private String audio3gpType;
    private String h263Type;
    private String mpeg4Type;
    private String video3gpType;
    /**
     * Requested level; applyVolume writes back the level the control actually set.
     */
    public int volume = 80;
    public boolean muted = false;
    /**
     * fullScreen holds the requested mode, and fullScreenDirty marks that the video control has
     * not yet been told of it.
     */
    private boolean fullScreen = false;
    private boolean fullScreenDirty = false;
    /**
     * Bit set filled by probeCapabilities from the platform's protocols and content types.
     */
    public int mediaCapabilities = 0;
    public MIDlet midlet = null;
    public Canvas canvas = null;
    /**
     * Cleared at the start of every getVideoRect poll and set again only while a video request is
     * playing.
     */
    public static boolean videoActive = false;

    public PlaybackController(MIDlet ownerMidlet) {
        // Probing runs first so that each app property below overrides the probed type for its own
        // field only; AUDIO_AMR, for example, replaces amrType but leaves aacType at the probed
        // 3GP audio type.
        probeCapabilities();
        midlet = ownerMidlet;
        String prop;
        if ((prop = ownerMidlet.getAppProperty("AUDIO_AMR")) != null) amrType = prop;
        if ((prop = ownerMidlet.getAppProperty("AUDIO_AAC")) != null) aacType = prop;
        if ((prop = ownerMidlet.getAppProperty("VIDEO_H263")) != null) h263Type = prop;
        if ((prop = ownerMidlet.getAppProperty("VIDEO_MPEG4")) != null) mpeg4Type = prop;
        if ((prop = ownerMidlet.getAppProperty("AUDIO_3GPP")) != null) audio3gpType = prop;
        if ((prop = ownerMidlet.getAppProperty("VIDEO_3GPP")) != null) video3gpType = prop;
    }

    /**
     * Sets one bit when any supported protocol starts with rtsp, and stops at the first match.
     */
    private void probeCapabilities() {
        String[] protocols;
        int i;
        if ((protocols = Manager.getSupportedProtocols(null)) != null) {
            i = 0;
            while (true) {
                if (i < protocols.length) {
                    if (protocols[i].toLowerCase().startsWith("rtsp")) {
                        mediaCapabilities |= 0x40000;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
        // Each HTTP content type sets at most one bit. Matching uses the lower-cased name, while
        // the 3GP fields keep the platform's own spelling.
        if ((protocols = Manager.getSupportedContentTypes("http")) != null) {
            for (i = 0; i < protocols.length; i++) {
                String ct;
                if ((ct = protocols[i].toLowerCase()).startsWith("video/3gp")) {
                    video3gpType = protocols[i];
                    mediaCapabilities |= 0x10000;
                } else if (ct.startsWith("audio/3gp")) {
                    audio3gpType = protocols[i];
                    mediaCapabilities |= 0x10000;
                } else if (ct.equals("audio/amr")) {
                    mediaCapabilities |= 512;
                } else if (ct.equals("audio/amr-wb")) {
                    mediaCapabilities |= 32768;
                } else if (ct.startsWith("audio/mp4") || ct.startsWith("audio/aac") || ct.startsWith("audio/m4a")) {
                    mediaCapabilities |= 2048;
                } else if (ct.startsWith("video/mp4") || ct.startsWith("video/x-mp4") || ct.startsWith("video/mpeg4")) {
                    mediaCapabilities |= 128;
                } else if (ct.startsWith("video/h263")) {
                    mediaCapabilities |= 32;
                }
            }
        }
        // Every video type falls back to the 3GP video type and every audio type to the 3GP audio
        // type; all of them stay null if no 3GP type was listed.
        h263Type = mpeg4Type = video3gpType;
        aacType = amrType = audio3gpType;
    }

    /**
     * Returns -1 when there is no request or player, when playback has not started, or when the
     * player throws.
     */
    public final long getMediaTime(AbstractMediaPlayerListener req) {
        if (req == null || !playing || req.player == null) return -1L;
        try {
            return ((Player) req.player).getMediaTime();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Same -1 rules as getMediaTime; -1 is also the value Player uses for an unknown duration.
     */
    public final long getDuration(AbstractMediaPlayerListener req) {
        if (req == null || !playing || req.player == null) return -1L;
        try {
            return ((Player) req.player).getDuration();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * bounds is kept by reference as x, y, width and height, so later changes through
     * setDisplayPosition or setDisplaySize move the video. audioOnly false marks a video request and
     * visibility 1 asks for it to be shown.
     */
    public final void loadWithBounds(AbstractMediaPlayerListener req, boolean loop, int[] bounds) {
        if (req == null) return;
        synchronized (lock) {
            // Reloading the request that is already prepared, playing or being closed does
            // nothing. Any other load replaces the queued request and restarts from state 1, so an
            // earlier request queued but not yet prepared is dropped.
            if ((state == 3 || state == 4 || state == 5) && activeRequest == req) return;
            req.looping = loop;
            req.bounds = bounds;
            req.audioOnly = false;
            req.visibility = 1;
            nextRequest = req;
            state = 1;
            playing = false;
        }
    }

    /**
     * Audio-only load: audioOnly true selects the audio content types when the player is built and
     * skips the video setup.
     */
    public final void loadContent(AbstractMediaPlayerListener req, boolean loop) {
        if (req == null) return;
        synchronized (lock) {
            // Same rule as loadWithBounds; bounds and visibility are left as they are.
            if ((state == 3 || state == 4 || state == 5) && activeRequest == req) return;
            req.looping = loop;
            req.audioOnly = true;
            nextRequest = req;
            state = 1;
            playing = false;
        }
    }

    public final void requestClose(AbstractMediaPlayerListener req) {
        // There is nothing to close when the request has no player and is neither queued nor being
        // prepared.
        if (req == null || (req.player == null && req != nextRequest && req != preparingRequest)) return;
        // Set before taking the lock. closing lets UrlMediaRequest drop its stopped event, and
        // positionMs -1 clears any stored start position.
        playing = false;
        req.closing = true;
        req.positionMs = -1L;
        synchronized (lock) {
            // The close is queued like a load: getVideoRect turns state 5 into 6 and hands the
            // request to the worker.
            nextRequest = req;
            state = 5;
        }
    }

    /**
     * Player release here runs on the calling thread, under the lock, while a worker may still be
     * running; the worker works on its own copy of each request.
     */
    public final void stop() {
        playing = false;
        synchronized (lock) {
            // Only a new load or close leaves state 7, so getVideoRect returns false until then.
            state = 7;
            if (activeRequest != null) {
                closePlayer(activeRequest);
                activeRequest = null;
            }
            if (preparingRequest != null) {
                closePlayer(preparingRequest);
                preparingRequest = null;
            }
            if (nextRequest != null) {
                closePlayer(nextRequest);
                nextRequest = null;
            }
        }
    }

    /**
     * player and videoControl are cleared before stopping so that a failure part way still leaves the
     * request without a player; the close is retried if stop or deallocate throws.
     */
    private static void closePlayer(AbstractMediaPlayerListener req) {
        if (req.player != null) {
            Player p = (Player) req.player;
            req.player = null;
            req.videoControl = null;
            try {
                p.stop();
                p.deallocate();
                p.close();
            } catch (Exception e) {
                if (p != null) p.close();
            }
        }
    }

    /**
     * Runs one pass per thread in three phases, each reading state afresh under the lock: drop the
     * active player when preparing or closing, finish a close of the handed-over request, then
     * build a player in state 2 or start it in state 3. Because each phase rereads state, a change
     * made by another thread between phases is honoured.
     */
    public final void run() {
        boolean workActive = false;
        boolean workPreparing = false;
        boolean workPlaying = false;
        boolean workCleanup;
        AbstractMediaPlayerListener req;
        synchronized (lock) {
            // States 2 and 6 both drop the previous player: a new load replaces it and a close
            // removes it.
            workActive = (state == 2 || state == 6);
            req = activeRequest;
        }
        if (req != null && workActive) {
            if (req.player != null) {
                Player p = (Player) req.player;
                req.player = null;
                try {
                    p.deallocate();
                    p.close();
                    p = null;
                    req.player = null;
                    req.videoControl = null;
                    synchronized (lock) {
                        // A close with no handed-over request ends here; otherwise the next phase
                        // resets the state to 0.
                        if (state == 6 && preparingRequest == null) {
                            state = 0;
                        }
                    }
                } catch (Exception e) {
                    // p is still set only when deallocate or close threw, and the release is tried
                    // once more.
                    if (p != null) {
                        p.deallocate();
                        p.close();
                        req.player = null;
                        req.videoControl = null;
                    }
                }
            }
            activeRequest = null;
            fullScreen = false;
        }
        workCleanup = false;
        synchronized (lock) {
            workCleanup = (state == 6);
            req = preparingRequest;
        }
        // In state 6, preparingRequest is the request given to requestClose. If it was also the
        // active request, its player is already gone and only the state is reset.
        if (req != null && workCleanup) {
            if (req.player != null) {
                Player p = (Player) req.player;
                req.player = null;
                try {
                    p.deallocate();
                    p.close();
                    p = null;
                    req.player = null;
                    req.videoControl = null;
                    synchronized (lock) {
                        if (state == 6) {
                            state = 0;
                        }
                    }
                } catch (Exception e) {
                    if (p != null) {
                        p.deallocate();
                        p.close();
                        req.player = null;
                        req.videoControl = null;
                    }
                }
            } else {
                synchronized (lock) {
                    if (state == 6) {
                        state = 0;
                    }
                }
            }
            preparingRequest = null;
            fullScreen = false;
        }
        synchronized (lock) {
            if (state == 2) workPreparing = true;
            else if (state == 3) workPlaying = true;
            req = workPreparing ? preparingRequest : activeRequest;
        }
        if (req != null && workPreparing) {
            Player p = null;
            InputStream is = null;
            // Event 1 is sent before building, and event 7 follows every failure below.
            req.dispatchEvent(1);
            try {
                // Kind 1 content is a URL string; every other kind is read as a byte array.
                if (req.kind == 1) {
                    String url;
                    if ((url = (String) req.getContent()).startsWith("rtsp://")) {
                        p = Manager.createPlayer(url);
                    } else if (url.startsWith("lres://")) {
                        if ((is = this.getClass().getResourceAsStream(url.substring(7))) != null) {
                            // The 3GP audio or video type is chosen by audioOnly, not by the
                            // resource name.
                            if (req.audioOnly) {
                                p = Manager.createPlayer(is, audio3gpType);
                            } else {
                                p = Manager.createPlayer(is, video3gpType);
                            }
                        } else {
                            req.playerUpdate(null, "error", null);
                        }
                    } else if (url.startsWith("http://")) {
                        p = Manager.createPlayer(url);
                    } else if (url.startsWith("file:///")) {
                        p = Manager.createPlayer(url);
                    }
                } else {
                    is = new ByteArrayInputStream((byte[]) req.getContent());
                    // Only kinds 4 and 5 play as audio and kinds 2 and 3 as video; any other
                    // pairing leaves p null and takes the error branch.
                    if (req.audioOnly) {
                        if (req.kind == 4) {
                            p = Manager.createPlayer(is, amrType);
                        } else if (req.kind == 5) {
                            p = Manager.createPlayer(is, aacType);
                        }
                    } else if (req.kind == 3) {
                        p = Manager.createPlayer(is, h263Type);
                    } else if (req.kind == 2) {
                        p = Manager.createPlayer(is, mpeg4Type);
                    }
                }
                if (p != null) {
                    p.addPlayerListener(req);
                    // A loop count of -1 repeats without end. prefetch acquires the player's
                    // resources before the request is marked active.
                    p.setLoopCount(req.looping ? -1 : 1);
                    p.prefetch();
                    req.player = p;
                    activeRequest = req;
                    preparingRequest = null;
                    synchronized (lock) {
                        if (state == 2) {
                            // A close sent while preparing, through sendCommand in state 2, is
                            // carried out now and moves to state 5 instead of 3.
                            if (pendingCommand == 3) {
                                requestClose(activeRequest);
                                pendingCommand = 0;
                            } else {
                                state = 3;
                            }
                        }
                    }
                } else {
                    req.dispatchEvent(7);
                    preparingRequest = null;
                    synchronized (lock) {
                        // With no player a start command sent while preparing is dropped too.
                        if (state == 2) {
                            state = 0;
                            pendingCommand = 0;
                        }
                    }
                }
            } catch (Exception e) {
                req.dispatchEvent(7);
                if (p != null) {
                    p.deallocate();
                    p.close();
                    req.player = null;
                    req.videoControl = null;
                    preparingRequest = null;
                }
                // The input stream is closed here as well as any player built from it.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e1) {
                    }
                }
                fullScreenDirty = false;
                fullScreen = false;
                // Only a state still at 2 returns to idle; a state changed meanwhile is kept.
                synchronized (lock) {
                    if (state == 2) state = 0;
                }
            }
        } else if (req != null && workPlaying) {
            if (req.player != null) {
                Player p = (Player) req.player;
                try {
                    // A start position stored by sendCommand before activation is applied first; a
                    // failed seek is ignored and playback starts wherever the player is.
                    if (req.positionMs != -1L) {
                        try {
                            p.setMediaTime(req.positionMs);
                        } catch (Exception e) {
                        }
                    }
                    applyVolume(p);
                    // The display sync also runs any command queued before the start.
                    updateVideoDisplay();
                    p.start();
                    if (canvas != null) {
                        Display.getDisplay(midlet).setCurrent(new Alert(""));
                        Display.getDisplay(midlet).setCurrent(canvas);
                    }
                    // Set only after start succeeds, so time queries stay at -1 on failure.
                    playing = true;
                    synchronized (lock) {
                        if (state == 3) state = 4;
                    }
                } catch (Exception e) {
                    // A player that updateVideoDisplay or stop released has been closed already.
                    if (req.player != null) {
                        req.dispatchEvent(7);
                        p.deallocate();
                        p.close();
                        req.player = null;
                        req.videoControl = null;
                        activeRequest = null;
                    }
                    fullScreenDirty = false;
                    fullScreen = false;
                    synchronized (lock) {
                        if (state == 3) state = 0;
                    }
                }
            }
        }
        synchronized (lock) {
            worker = null;
        }
    }

    /**
     * Pushes volume and muted to the VolumeControl when they differ. setLevel returns the level
     * actually set, so an out-of-range 120 is stored as the control's maximum of 100; any
     * exception leaves the player unchanged.
     */
    private void applyVolume(Player p) {
        try {
            VolumeControl vc;
            if ((vc = (VolumeControl) p.getControl("VolumeControl")) != null) {
                if (volume != vc.getLevel()) {
                    volume = vc.setLevel(volume);
                }
                if (muted != vc.isMuted()) {
                    vc.setMute(muted);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports 0 while muted without changing the stored level.
     */
    public final int getVolume() {
        return muted ? 0 : volume;
    }

    /**
     * Video goes onto the canvas with the rectangle from bounds. A request without video control
     * is turned into an audio-only one.
     */
    private void setVideoCanvas(Canvas c) {
        // The canvas is kept even when there is no player to attach.
        canvas = c;
        if (activeRequest == null || activeRequest.player == null) return;
        Player p = (Player) activeRequest.player;
        try {
            if (!activeRequest.audioOnly) {
                VideoControl vc;
                if ((vc = (VideoControl) p.getControl("VideoControl")) != null) {
                    vc.initDisplayMode(257, c);
                    vc.setDisplayLocation(activeRequest.bounds[0], activeRequest.bounds[1]);
                    vc.setDisplaySize(activeRequest.bounds[2], activeRequest.bounds[3]);
                    activeRequest.videoControl = vc;
                } else {
                    activeRequest.audioOnly = true;
                }
            }
        } catch (Exception e) {
            // On failure activeRequest is cleared, so getVideoRect in state 3 falls back to idle
            // instead of starting a worker.
            activeRequest.dispatchEvent(7);
            if (p != null) {
                p.deallocate();
                p.close();
                activeRequest.player = null;
                activeRequest = null;
            }
        }
    }

    /**
     * Brings the video control in line with bounds, visibility and full screen, then runs one
     * queued command. Commands: 1 resume, 2 pause, 4 seek to arg, 5 seek by arg relative to now.
     */
    private void updateVideoDisplay() {
        if (activeRequest == null || activeRequest.player == null) return;
        Player p = (Player) activeRequest.player;
        try {
            applyVolume(p);
            VideoControl vc = (VideoControl) activeRequest.videoControl;
            if (vc != null) {
                // Location and size are set only when they differ from bounds, so unchanged bounds
                // cost only reads on each poll.
                if (vc.getDisplayX() != activeRequest.bounds[0] || vc.getDisplayY() != activeRequest.bounds[1]) {
                    vc.setDisplayLocation(activeRequest.bounds[0], activeRequest.bounds[1]);
                }
                if (vc.getDisplayWidth() != activeRequest.bounds[2] || vc.getDisplayHeight() != activeRequest.bounds[3]) {
                    vc.setDisplaySize(activeRequest.bounds[2], activeRequest.bounds[3]);
                }
                // Visibility values: 3 hide requested, 2 hidden, 1 show requested, 4 just
                // shown, 0 shown. Only the request values 3 and 1 touch the control.
                if (activeRequest.visibility == 3) {
                    vc.setVisible(false);
                    activeRequest.visibility = 2;
                } else if (activeRequest.visibility == 1) {
                    vc.setVisible(true);
                    activeRequest.visibility = 4;
                }
                // Applied only when a video control exists; otherwise the change stays pending.
                if (fullScreenDirty) {
                    vc.setDisplayFullScreen(fullScreen);
                    fullScreenDirty = false;
                }
            }
            byte cmd;
            long arg;
            // The command is taken and cleared under the lock, so each one runs once even when
            // sendCommand races with this poll.
            synchronized (lock) {
                cmd = pendingCommand;
                arg = commandTime;
                pendingCommand = 0;
                commandTime = 0L;
            }
            switch (cmd) {
            case 1:
                activeRequest.dispatchEvent(1);
                // start on a player that is already started reports nothing, so event 5, the type
                // UrlMediaRequest uses for started, is sent directly.
                if (p.getState() == Player.STARTED) activeRequest.dispatchEvent(5);
                p.start();
                return;
            // Pausing keeps the player and the active request.
            case 2:
                p.stop();
                return;
            case 4:
                long dur;
                // Absolute seek: when the duration is known, a target past the end closes the
                // request and a negative target becomes 0. With duration 10000, arg 12000 closes
                // and arg -500 seeks to 0.
                if ((dur = p.getDuration()) == -1L || arg >= 0L) {
                    if (dur != -1L && arg > dur) {
                        requestClose(activeRequest);
                        break;
                    }
                } else {
                    arg = 0L;
                }
                activeRequest.dispatchEvent(1);
                p.setMediaTime(arg);
                if (p.getState() == Player.STARTED) activeRequest.dispatchEvent(5);
                p.start();
                break;
            case 5:
                long pos;
                // Relative seek, skipped when the current time is unknown. At 3000 with arg -5000
                // the target -2000 becomes 0 if the duration is known; with duration 4000 and arg
                // 2000 the target 5000 closes the request.
                if ((pos = p.getMediaTime()) != -1L) {
                    dur = p.getDuration();
                    pos += arg;
                    if (dur == -1L || pos >= 0L) {
                        if (dur != -1L && pos > dur) {
                            requestClose(activeRequest);
                            break;
                        }
                    } else {
                        pos = 0L;
                    }
                    activeRequest.dispatchEvent(1);
                    p.setMediaTime(pos);
                    if (p.getState() == Player.STARTED) activeRequest.dispatchEvent(5);
                    p.start();
                }
                break;
            }
            return;
        } catch (Exception e) {
            // Any failure sends event 7 and closes the player without stop or deallocate; clearing
            // activeRequest lets getVideoRect move to idle.
            activeRequest.dispatchEvent(7);
            if (p != null) {
                p.close();
                activeRequest.player = null;
                activeRequest = null;
            }
        }
    }

    /**
     * Writes the shared bounds array in place without the lock; the control moves on the next
     * display update.
     */
    public static void setDisplayPosition(AbstractMediaPlayerListener req, int x, int y) {
        if (req == null) return;
        req.bounds[0] = x;
        req.bounds[1] = y;
    }

    public static void setDisplaySize(AbstractMediaPlayerListener req, int w, int h) {
        if (req == null) return;
        req.bounds[2] = w;
        req.bounds[3] = h;
    }

    /**
     * Moves only between the values shown here: showing turns hidden or hide-requested into 1, and
     * hiding turns shown, show-requested or just-shown into 3; any other value is left alone.
     */
    public static void setDisplayVisible(AbstractMediaPlayerListener req, boolean visible) {
        if (req == null) return;
        if (visible) {
            if (req.visibility == 2 || req.visibility == 3) req.visibility = 1;
        } else if (req.visibility == 0 || req.visibility == 1 || req.visibility == 4) {
            req.visibility = 3;
        }
    }

    /**
     * Only records the change; updateVideoDisplay applies it to the video control.
     */
    public final void setFullScreen(boolean full) {
        if (fullScreen != full) {
            fullScreen = full;
            fullScreenDirty = true;
        }
    }

    /**
     * While a change is pending it reports the opposite of the requested value, so after
     * setFullScreen(true) from windowed it returns false until the change is applied.
     */
    public final boolean isFullScreen() {
        return fullScreenDirty ? !fullScreen : fullScreen;
    }

    /**
     * Commands reach the active request only while it is prepared or playing; 3 closes at once and
     * the others wait for the next display update. In state 2 only a close is kept. For any other
     * request a seek stores arg itself as the start position, whether it was absolute or relative.
     */
    public final void sendCommand(AbstractMediaPlayerListener req, byte cmd, long arg) {
        synchronized (lock) {
            if ((state == 4 || state == 3) && activeRequest == req) {
                if (cmd == 3) {
                    requestClose(activeRequest);
                } else {
                    pendingCommand = cmd;
                    commandTime = arg;
                }
            } else if (state == 2 && cmd == 3) {
                pendingCommand = 3;
            } else if ((cmd == 5 || cmd == 4) && req != null) {
                req.positionMs = arg;
            }
        }
    }

    /**
     * Polled by the UI with its canvas and a four-int output, and the only place a worker is
     * started. Returns true with outRect holding the video rectangle, or all zeros when hidden,
     * and true without writing outRect on the poll right after a show; otherwise it returns false.
     */
    public final boolean getVideoRect(Canvas c, int[] outRect) {
        synchronized (lock) {
            canvas = c;
            videoActive = false;
            switch (state) {
            case 0:
                return false;
            case 1:
            case 5:
                // While a worker runs the poll just waits; the check under the lock keeps a second
                // worker from starting.
                if (worker == null) {
                    if (state == 1) {
                        // A queued request waits until its data is complete, as its
                        // complete flag shows.
                        if (!nextRequest.complete) return false;
                        state = 2;
                    } else if (state == 5) {
                        state = 6;
                    }
                    preparingRequest = nextRequest;
                    nextRequest = null;
                    worker = new Thread(this);
                    worker.start();
                }
                return false;
            case 3:
                if (worker == null) {
                    // The canvas and video control are set up on this thread before the worker
                    // starts the player.
                    setVideoCanvas(c);
                    if (activeRequest != null) {
                        worker = new Thread(this);
                        worker.start();
                    } else {
                        state = 0;
                    }
                }
                return false;
            case 4:
                if (activeRequest != null) {
                    // Without an output array or bounds, the display is not updated either.
                    if (outRect == null || activeRequest.bounds == null) return false;
                    updateVideoDisplay();
                    if (activeRequest != null) {
                        // videoActive marks that a video request was active during this poll.
                        if (!activeRequest.audioOnly) videoActive = true;
                        if (!activeRequest.audioOnly && (activeRequest.visibility == 0 || activeRequest.visibility == 1)) {
                            System.arraycopy(activeRequest.bounds, 0, outRect, 0, 4);
                            return true;
                        } else if (activeRequest.visibility == 4) {
                            activeRequest.visibility = 0;
                            return true;
                        } else if (activeRequest.visibility == 2) {
                            outRect[0] = 0;
                            outRect[1] = 0;
                            outRect[2] = 0;
                            outRect[3] = 0;
                            return true;
                        }
                    } else {
                        // A failure inside updateVideoDisplay cleared the active request, so
                        // playback ends here.
                        state = 0;
                    }
                }
                return false;
            default:
                return false;
            }
        }
    }
}
