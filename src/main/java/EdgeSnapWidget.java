/**
 * Scrolls the text of a target TextBox whose content is larger than its box, by rewriting the
 * box's x (modes 1 and 2) or y (modes 4 and 8) on each update. In sticky mode the motion is driven
 * by time: elapsed time minus offset and the lastOffset start delay gives a distance. That
 * distance is turned into pixels at a rate of one box width or height per maxSpeed time units.
 * Non-sticky mode moves one slack-sized step per restart. Position -17 means restart on the next
 * update, and -1 means stopped.
 */
public final class EdgeSnapWidget extends Widget {
    // 1 and 2 move along x, 4 and 8 move along y
    private int mode = 1;
    private boolean sticky = false;
    private int maxSpeed = 3000;
    /**
     * Start delay in time units. While elapsed time is below it, the computed distance clamps to 0
     * and the box stays at its start.
     */
    private int lastOffset = 0;
    /**
     * Time the box holds at the end before a keepAlive widget snaps back and restarts.
     */
    private int margin = 0;
    /**
     * Fraction of the box size moved per non-sticky step.
     */
    private int slack = FixedMath.fromInt(50);
    private boolean keepAlive = false;
    private MediaSource target = null;
    /**
     * Time correction subtracted from elapsed time, so that restarts, rate changes and delay
     * changes continue from the box's current position.
     */
    private int offset = 0;
    /**
     * Set on restart or when the widget becomes visible, so that the next sticky update adjusts
     * offset to the box's current position.
     */
    private boolean firstFrame = true;

    private EdgeSnapWidget(ControlManager manager) {
        super(manager);
        super.hasStartTime = true;
    }

    public final void setTarget(MediaSource t) {
        ScenePlayer.releaseRef(target);
        target = t;
    }

    /**
     * Passing -17 also requests the first-frame adjustment on the next update.
     */
    public final void setPosition(int position) {
        if (position == -17) {
            firstFrame = true;
        }
        this.position = position;
        super.dirty = true;
    }

    public final void setVisible(boolean b) {
        if (visible != b && b) {
            firstFrame = true;
        }
        super.setVisible(b);
    }

    /**
     * Recomputes offset for a new maxSpeed. It divides the box's current displacement from its
     * start edge by the new rate to get the matching time, and subtracts that from the elapsed
     * time. Motion then continues from where the box is instead of jumping.
     */
    public final void setExtent(int value) {
        maxSpeed = value;
        TextBox tb;
        if ((tb = (TextBox) ControlManager.nodeOf(target)) == null)
            return;
        int cw = tb.boxWidth;
        int ch = tb.boxHeight;
        int bw = tb.textWidth;
        int bh = tb.getTextHeight();
        int xsl, ysl;
        if (maxSpeed == 0) {
            ysl = xsl = Integer.MAX_VALUE;
        } else {
            xsl = FixedMath.divide(FixedMath.fromInt(cw), FixedMath.fromInt(maxSpeed));
            ysl = FixedMath.divide(FixedMath.fromInt(ch), FixedMath.fromInt(maxSpeed));
        }
        int x = tb.getX();
        int y = tb.getY();
        int elapsed = manager.decoder.elapsedTime - position;
        switch (mode) {
        case 1:
            offset = FixedMath.fromInt(-x) / xsl;
            break;
        case 2:
            offset = FixedMath.fromInt((x + bw) - cw) / xsl;
            break;
        case 4:
            offset = FixedMath.fromInt(-y) / ysl;
            break;
        case 8:
            offset = FixedMath.fromInt((y + bh) - ch) / ysl;
            break;
        }
        offset = -(offset - elapsed);
    }

    public final void setKeepAlive(boolean value) {
        super.dirty = true;
        keepAlive = value;
    }

    private void setMode(int newMode) {
        super.dirty = true;
        mode = newMode;
    }

    private void setSticky(boolean value) {
        super.dirty = true;
        sticky = value;
    }

    private void setSpeedLimit(int value) {
        super.dirty = true;
        maxSpeed = value;
    }

    /**
     * Moving lastOffset by d and offset by -d keeps elapsed - offset - lastOffset unchanged, so
     * changing the delay does not jump the current scroll.
     */
    public final void setLastOffset(int value) {
        super.dirty = true;
        int diff = lastOffset - value;
        offset += diff;
        lastOffset = value;
    }

    public final void setMargin(int value) {
        super.dirty = true;
        margin = value;
    }

    public final void setSlack(int value) {
        super.dirty = true;
        slack = value;
    }

    public final void update(int timestamp, boolean force, Matrix ctm, Widget parent) {
        if (!visible)
            return;
        // Sticky widgets run once their start time has been reached and they are not stopped.
        // Non-sticky widgets run only when position is -17, and position then becomes the
        // timestamp, so they take one step per restart.
        if (((timestamp >= position) && position != -1 && sticky) ||
                position == -17) {
            if (position == -17) {
                position = timestamp;
                offset = 0;
            }
            TextBox tb;
            if ((tb = (TextBox) ControlManager.nodeOf(target)) == null)
                return;
            int ch = tb.boxHeight;
            int cw = tb.boxWidth;
            int bw = tb.textWidth;
            int bh = tb.getTextHeight();
            int xsl, ysl;
            if (maxSpeed == 0) {
                ysl = xsl = Integer.MAX_VALUE;
            } else {
                xsl = FixedMath.divide(FixedMath.fromInt(cw), FixedMath.fromInt(maxSpeed));
                ysl = FixedMath.divide(FixedMath.fromInt(ch), FixedMath.fromInt(maxSpeed));
            }
            // Modes 4 and 8 (mask 0xc) scroll vertically, and modes 1 and 2 scroll horizontally.
            // If the content fits along that axis, the widget parks at -17 and re-checks on every
            // update.
            if ((mode & 0xc) > 0) {
                if (bh <= ch) {
                    position = -17;   // no move possible
                    offset = 0;
                    return;
                }
            } else if (bw <= cw) {
                position = -17;
                offset = 0;
                return;
            }
            int x = tb.getX();
            int y = tb.getY();
            int newx = x, newy = y;
            // Converts the box's present displacement into time and removes it from offset, so the
            // scroll resumes from the current spot. If the box is not at its start edge,
            // lastOffset is also cancelled, so a resumed scroll does not wait for the delay again.
            if (firstFrame) {
                if (sticky) {
                    switch (mode) {
                    case 1:
                        if (x != 0) {
                            offset -= lastOffset;
                        }
                        offset -= FixedMath.fromInt(-x) / xsl;
                        break;
                    case 2:
                        if (x != cw - bw) {
                            offset -= lastOffset;
                        }
                        offset -= FixedMath.fromInt((x + bw) - cw) / xsl;
                        break;
                    case 4:
                        if (y != 0) {
                            offset -= lastOffset;
                        }
                        offset -= FixedMath.fromInt(-y) / ysl;
                        break;
                    case 8:
                        if (y != ch - bh) {
                            offset -= lastOffset;
                        }
                        offset -= FixedMath.fromInt((y + bh) - ch) / ysl;
                        break;
                    }
                }
                firstFrame = false;
            }
            if (sticky) {
                // The time needed to cover the whole overflow. Zero is raised to 1 so the
                // comparisons below still end the run. For example, box width 100, maxSpeed 3000
                // and text width 400 give 300 pixels at 1/30 pixel per unit, which is 9000 time
                // units.
                int y_dist = FixedMath.fromInt(bh - ch) / ysl;
                int x_dist = FixedMath.fromInt(bw - cw) / xsl;
                if (0 == y_dist) y_dist = 1;
                if (0 == x_dist) x_dist = 1;
                int distance;
                // For example, with position 1000, offset 0, lastOffset 500 and timestamp 1200,
                // the distance is -300, which clamps to 0, so the box stays at its start.
                if ((distance = (timestamp - position) - offset - lastOffset) < 0)
                    distance = 0;
                // Still moving: the pixel position is distance times rate, measured from the start
                // edge of the mode.
                if (((mode & 3) > 0 &&
                        (distance < x_dist)) ||
                    ((mode & 0xc) > 0 &&
                        (distance < y_dist))){
                    switch (mode) {
                    case 1:
                        newx = -FixedMath.toInt(distance * xsl);
                        break;
                    case 2:
                        newx = cw - bw + FixedMath.toInt(distance * xsl);
                        break;
                    case 4:
                        newy = -FixedMath.toInt(distance * ysl);
                        break;
                    case 8:
                        newy = ch - bh + FixedMath.toInt(distance * ysl);
                        break;
                    }
                } else if (keepAlive &&
                           (((mode & 0xc) > 0 &&
                             distance > y_dist + margin) ||
                            ((mode & 3) > 0 &&
                             distance > x_dist + margin))) {
                    // With keepAlive, once the box has held at the end for more than margin, it
                    // jumps back to its start and restarts through -17.
                    switch (mode) {
                    case 1:
                        newx = 0;
                        break;
                    case 2:
                        newx = cw - bw;
                        break;
                    case 4:
                        newy = 0;
                        break;
                    case 8:
                        newy = ch - bh;
                        break;
                    }
                    setPosition(-17);
                    offset = 0;
                } else {
                    // Pinned at the end edge. Without keepAlive the widget then stops at -1. With
                    // keepAlive it stays here until margin has passed.
                    switch (mode) {
                    case 1:
                        newx = cw - bw;
                        break;
                    case 2:
                        newx = 0;
                        break;
                    case 4:
                        newy = ch - bh;
                        break;
                    case 8:
                        newy = 0;
                        break;
                    }
                    if (!keepAlive) {
                        setPosition(-1);
                        offset = 0;
                    }
                }
            } else {
                // Each step moves by slack times the box size and is clamped, so the content edge
                // never passes the box edge.
                switch (mode) {
                case 1:
                    newx = x - FixedMath.toInt(FixedMath.multiply(slack, FixedMath.fromInt(cw)));
                    if (newx + bw < cw)
                        newx = cw - bw;
                    break;
                case 2:
                    newx = x + FixedMath.toInt(FixedMath.multiply(slack, FixedMath.fromInt(cw)));
                    if (newx > 0)
                        newx = 0;
                    break;
                case 4:
                    newy = y - FixedMath.toInt(FixedMath.multiply(slack, FixedMath.fromInt(ch)));
                    if (y + newy + bh < y + ch)
                        newy = ch - bh;
                    break;
                case 8:
                    newy = y + FixedMath.toInt(FixedMath.multiply(slack, FixedMath.fromInt(ch)));
                    if (y + newy > y)
                        newy = 0;
                    break;
                }
            }
            tb.setX(newx);
            tb.setY(newy);
        }
    }

    /**
     * Reads the fields in stream order: common header, target reference, optional start time,
     * keepAlive, a 2-bit mode, and the sticky flag. Sticky widgets then read a speed plus an
     * optional delay and margin; others read a slack value whose bit width grows with extraBits.
     */
    public static EdgeSnapWidget load(ScenePlayer reader) throws Exception {
        EdgeSnapWidget w = new EdgeSnapWidget(reader.manager);
        reader.applyTo(w);
        w.setTarget(reader.readObject());
        boolean hasPosition = reader.readBit();
        if (hasPosition) {
            w.setPosition(reader.readInt32());
        }
        w.setKeepAlive(reader.readBit());
        int mode;
        // Stream values 0 to 3 map to the mode masks 1, 2, 4 and 8.
        switch (mode = reader.readBits(2)) {
        case 0:
            mode = 1;
            break;
        case 1:
            mode = 2;
            break;
        case 2:
            mode = 4;
            break;
        case 3:
            mode = 8;
            break;
        }
        w.setMode(mode);
        boolean sticky = reader.readBit();
        w.setSticky(sticky);
        if (sticky) {
            w.setSpeedLimit(reader.readInt32());
            if (reader.readBit()) {
                // The 10-bit count is scaled by 125, so the delay ranges from 0 to 127875 time
                // units.
                w.setLastOffset(reader.readBits(10) * 125);
            }
            if (reader.readBit()) {
                w.setMargin(reader.readBits(10) * 125);
            }
        } else {
            w.setSlack(reader.decodeScale(reader.readBits( 12 + reader.state.extraBits)));
        }
        return w;
    }

    public final void dispose() {
        super.dispose();
        ScenePlayer.releaseRef(target);
    }
}
