/*
 * Full-screen canvas that paints a frame image supplied by the host, optionally leaving one
 * rectangle unpainted. Key presses go to the host. Hiding pauses the host engine, and later shows
 * resume it. The clip setters repaint and wait for painting to finish before returning.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaCanvas extends Canvas {
    private RichMedia host;
    public Image frame = null;
    private int[] clipRect = null;
    private boolean started = false;

    public MediaCanvas(RichMedia host) {
        setFullScreenMode(true);
        this.host = host;
    }

    public final void clearClip() {
        clipRect = null;
        repaint();
        serviceRepaints();
    }

    public final void setClipRect(int[] rect) {
        clipRect = rect;
        repaint();
        serviceRepaints();
    }

    public final void keyPressed(int keyCode) {
        host.handleKey(keyCode);
    }

    /**
     * Nothing is drawn while frame is null.
     */
    public final void paint(Graphics g) {
        int width;
        int height;
        if (frame != null) {
            if (clipRect == null) {
                g.setClip(0, 0, frame.getWidth(), frame.getHeight());
                g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                // draw the frame everywhere except inside clipRect {x, y, w, h}
                width = frame.getWidth();
                // The four bands are above, left of, right of and below clipRect, so the rectangle
                // itself is left untouched. For example, with a 240x320 frame and rect {20, 40,
                // 100, 50}: the top band is rows 0..40, the left band is 20 wide at row 40, the
                // right band starts at x 120 and is 120 wide, and the bottom band starts at row 90
                // and is 230 high.
                if ((height = clipRect[1]) > 0) {
                    g.setClip(0, 0, width, height);
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                int yclip = clipRect[1];
                int wclip = clipRect[0];
                int hclip = clipRect[3];
                if (wclip > 0 && hclip > 0) {
                    g.setClip(0, yclip, wclip, hclip);
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                int xclip = clipRect[0] + clipRect[2];
                yclip = clipRect[1];
                wclip = frame.getWidth() - xclip;
                hclip = clipRect[3];
                if (wclip > 0 && hclip > 0) {
                    g.setClip(xclip, yclip, wclip, hclip);
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                yclip = clipRect[1] + clipRect[3];
                wclip = frame.getWidth();
                hclip = frame.getHeight() - yclip;
                if (wclip > 0 && hclip > 0) {
                    g.setClip(0, yclip, wclip, hclip);
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void hideNotify() {
        host.pauseEngine();
    }

    /**
     * The first show comes at startup, so it only records that startup happened; every later show
     * resumes the engine.
     */
    public final void showNotify() {
        if (started) {
            host.resumeEngine();
        } else {
            started = true;
        }
    }
}
