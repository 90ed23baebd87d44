/*
 * A widget read from a stream by fromStream that, when its trigger fires during update, registers
 * itself with its ControlManager. The trigger fires on an allowed key action, on reaching a start
 * position once, or when the cursor lies inside one of its ranges. onAttach then applies matrix,
 * text and append bindings, resets the start times of listed objects, shows and hides items, and,
 * if a URL is set, appends query parameters taken from TextBox text and Group positions before
 * handing the URL to the manager's decoder through setSource. Every add method sets dirty, and
 * dispose releases each MediaSource reference the builder collected.
 */
import java.util.Vector;

public final class StreamUrlBuilder
    extends Widget {
    /**
     * UrlParam name and source pairs, appended to the URL in this order by onAttach.
     */
    private Vector params = null;
    /**
     * Base URL. onAttach extends it for one setSource call and then puts the base back.
     */
    private String url = null;

    private Vector enabledItems = null; // made visible on attach
    private Vector disabledItems = null; // hidden on attach
    private Vector objects = null; // media source objects
    /**
     * The value 6 acts as a wildcard in matches, accepting any key action other than 5.
     */
    private Vector allowedTypes = new Vector(); // allowed control modes

    /**
     * CursorPosition boxes (center, width, height) that matchesRange tests the cursor against;
     * null turns the range trigger off.
     */
    private Vector rangeChecks = null;
    /**
     * SessionSlot entries whose matrix onAttach sets on, or combines into, a Group target.
     */
    private Vector targetBindings = null;
    /**
     * Entries whose value onAttach writes into a TextBox.
     */
    private Vector stringBindings = null;
    /**
     * Entries whose target TextBox text onAttach appends to the source TextBox.
     */
    private Vector pairBindings = null;

    /**
     * Reached only through fromStream. hasStartTime lets another builder's resetItems rearm this
     * one's position trigger.
     */
    private StreamUrlBuilder(ControlManager manager) {
        super(manager);
        this.hasStartTime = true;
        this.persistent = true;
    }

    private void addType(int type) {
        this.dirty = true;
        this.allowedTypes.addElement(Integer.valueOf(type));
    }

    /**
     * A time of -17 means the next update adopts its own time, and -1 means the one-shot position
     * trigger has already fired or is off.
     */
    public final void setPosition(int time) {
        this.dirty = true;
        this.position = time;
    }

    private void addEnabled(MediaSource source) {
        this.dirty = true;
        if (null == this.enabledItems) {
            this.enabledItems = new Vector();
        }
        this.enabledItems.addElement(source);
    }

    private void addDisabled(MediaSource source) {
        this.dirty = true;
        if (null == this.disabledItems) {
            this.disabledItems = new Vector();
        }
        this.disabledItems.addElement(source);
    }

    /**
     * Width and height are full extents; matchesRange compares the offset against half of each.
     */
    private void addRange(IntPair center, int width, int height) {
        CursorPosition range;
        this.dirty = true;
        range = new CursorPosition();
        if (null == this.rangeChecks) {
            this.rangeChecks = new Vector();
        }
        range.center = center;
        range.width = width;
        range.height = height;
        this.rangeChecks.addElement(range);
    }

    /**
     * With replace true, the matrix replaces the group's matrix; otherwise it is combined with it.
     */
    private void addTargetBinding(MediaSource source,
                                  Matrix matrix, boolean replace) {
        SessionSlot slot;
        this.dirty = true;
        slot = new SessionSlot();
        if (null == this.targetBindings) {
            this.targetBindings = new Vector();
        }
        slot.matrix = matrix;
        slot.target = source;
        slot.replace = replace;
        this.targetBindings.addElement(slot);
    }

    private void addStringBinding(MediaSource source, String value) {
        BindingEntry entry;
        this.dirty = true;
        entry = new BindingEntry();
        if (null == this.stringBindings) {
            this.stringBindings = new Vector();
        }
        entry.source = source;
        entry.value = value;
        this.stringBindings.addElement(entry);
    }

    private void addPairBinding(MediaSource source, MediaSource target) {
        BindingEntry entry;
        this.dirty = true;
        entry = new BindingEntry();
        if (null == this.pairBindings) {
            this.pairBindings = new Vector();
        }
        entry.source = source;
        entry.target = target;
        this.pairBindings.addElement(entry);
    }

    private void addObject(MediaSource source) {
        this.dirty = true;
        if (null == this.objects) {
            this.objects = new Vector();
        }
        this.objects.addElement(source);
    }

    /** Replaces an object; -1 means the last one, -2 the first one. */
    public final void replaceAt(MediaSource source, int index) {
        // The objects list must exist and the index must be in range, or Vector throws. The
        // reference that is replaced is released after the new one takes its place.
        MediaSource previous;
        this.dirty = true;
        // Each case ends in break, so placing default before -2 does not change which branch runs.
        switch (index) {
        case -1: {
            previous =
                (MediaSource)this.objects.elementAt(this.objects.size() - 1);
            (this.objects).setElementAt(source,
                                        this.objects.size() - 1);
            ScenePlayer.releaseRef(previous);
        }
            break;
          default: {
            previous = (MediaSource)this.objects.elementAt(index);
            (this.objects).setElementAt(source, index);
            ScenePlayer.releaseRef(previous);
        }
            break;
        case -2: {
            previous = (MediaSource)this.objects.elementAt(0);
            (this.objects).setElementAt(source, 0);
            ScenePlayer.releaseRef(previous);
        }
            break;
        }
    }

    private void setUrl(String value) {
        this.dirty = true;
        this.url = value;
    }

    /**
     * Stores the name with its source in a UrlParam; the token argument is always null here.
     */
    private void addParam(MediaSource source, String name) {
        UrlParam param;
        param = new UrlParam(this, (ParamAccessToken)null);
        UrlParam.setName(param, name);
        UrlParam.setValue(param, source);
        if (null == this.params) {
            this.params = new Vector();
        }
        this.params.addElement(param);
    }

    /**
     * Does nothing while hidden.
     */
    public final void update(int time, boolean flag,
                             Matrix transform, Widget sender) {
        if (!this.visible) {
            return;
        }
        // Position -17, set by resetItems, takes this update's time, so the position check in
        // matches passes on this same call. For example, time 500 gives position 500, then 500 >=
        // 500 fires and the position becomes -1.
        if (this.position == -17) {
            this.position = time;
        }
        if (this.matches(time, transform)) {
            this.manager.register(this);
        }
    }

    /** Applies the bindings and visibility changes, then opens the URL if one is set. */
    public final void onAttach() {
        // The steps run in a fixed order: matrices, start-time resets, text values, appends, then
        // visibility. A TextBox set to "ab" and then appended with "cd" therefore ends as "abcd".
        ScenePlayer decoder = null;
        boolean encode = false;
        Widget node = null;
        String savedUrl = null;
        String text = null;
        UrlParam param = null;

        if (this.targetBindings != null) {
            this.applyTargetBindings();
        }
        if (this.objects != null) {
            this.resetItems();
        }
        if (this.stringBindings != null) {
            this.applyStringBindings();
        }
        if (this.pairBindings != null) {
            this.applyPairBindings();
        }
        this.enableItems();
        if (null != this.url) {
            decoder = this.manager.decoder;
            // Kept so the base URL can be restored at the end; otherwise each attach would add the
            // parameters again.
            savedUrl = this.url;
            // Only http and rtsp URLs get their TextBox values encoded, using
            // MediaSession.urlEncode with mode 1.
            encode = this.url.startsWith("http://") ||
                     this.url.startsWith("rtsp://");
            if (null != this.params) {
                if (this.params.size() > 0 &&
                    this.url.charAt(this.url.length() - 1) != '&' &&
                    this.url.charAt(this.url.length() - 1) != '?') {
                    if (this.url.indexOf('?') != -1) {
                        this.url = this.url.concat("&");
                    } else {
                        this.url = this.url.concat("?");
                    }
                }
                for (int index = 0; index < this.params.size();
                     index++) {
                    param =
                        (UrlParam)this.params.elementAt(index);
                    // Each parameter's value comes from the live node behind its MediaSource;
                    // nodes that are neither TextBox nor Group add nothing.
                    node =
                        ControlManager.nodeOf(UrlParam.getValue(param));
                    if (node instanceof TextBox) {
                        text = ((TextBox)node).text;
                        if (encode) {
                            text =
                                MediaSession.urlEncode(text, 1);
                        }
                        // Adds "name=text&". The trailing '&' is trimmed after the loop.
                        this.url =
                            this.url.concat(UrlParam.getName(param))
                                .concat("=")
                                .concat(text)
                                .concat("&");
                    } else if (node instanceof Group) {
                        // A Group adds its translation rounded by FixedMath.round as "x,y";
                        // rounded values 12 and 34 give "name=12,34&".
                        String coordinates =
                            (new
                             Integer(FixedMath.round(((Group)node).matrix
                                                         .translateX))
                                 .toString()).concat(",").concat((new
                                                                  Integer(FixedMath
                                                                              .round(((Group)node).matrix
                                                                                         .translateY))
                                                                     .toString()));
                        this.url =
                            this.url.concat(UrlParam.getName(param))
                                .concat("=")
                                .concat(coordinates)
                                .concat("&");
                    }
                }
            }
            if (this.url.charAt(this.url.length() - 1) ==
                '&') {
                this.url =
                    this.url.substring(0,
                                       this.url.length() - 1);
            }
            decoder.setSource(this.url);
            // The base URL is restored once the built URL has been handed to setSource.
            this.url = savedUrl;
        }
    }

    /**
     * Shows the enabled items first and hides the disabled ones after, so an item in both lists
     * ends up hidden. Sources without a widget are skipped.
     */
    private void enableItems() {
        Widget widget;

        if (null !=
            this.enabledItems) {
            for (int index =
                     0;
                 index < this.enabledItems.size(); index++) {
                if ((widget =
                         Widget.getWidget((MediaSource)this.enabledItems
                                              .elementAt(index))) !=
                    null) {
                    widget.setVisible(true);
                }
            }
        }
        if (null !=
            this.disabledItems) {
            for (int index =
                     0;
                 index < this.disabledItems.size(); index++) {
                if ((widget =
                         Widget.getWidget((MediaSource)this.disabledItems
                                              .elementAt(index))) !=
                    null) {
                    widget.setVisible(false);
                }
            }
        }
    }

    /**
     * Only Group targets are changed. When not replacing, the slot matrix is combined into the
     * group's own matrix through Matrix.multiply, and group.matrix is set again so setMatrix runs
     * on the result.
     */
    private void applyTargetBindings() {
        SessionSlot slot;
        int count = this.targetBindings.size();
        Matrix matrix;

        for (int index =
                 0;
             index < count;
             index++) if (Widget.getWidget((slot =
                                                (SessionSlot)this.targetBindings
                                                    .elementAt(index)).target) instanceof Group) {
            matrix = slot.matrix;
            Group group = ((Group)Widget.getWidget(slot.target));
            if (slot.replace) {
                group.setMatrix(matrix);
            } else {
                Matrix.multiply(matrix,
                                group.matrix,
                                group.matrix);
                group.setMatrix(group.matrix);
            }
        }
    }

    /**
     * Sets -17 on widgets with a start time so each one picks up its position again from its next
     * update's time.
     */
    private void resetItems() {
        Widget widget;

        // Skips sources without a widget and widgets that have no start time.
        for (int index = 0, count = this.objects.size();
             index < count; index++) if ((widget =
                                              Widget.getWidget((MediaSource)this.objects
                                                                   .elementAt(index))) !=
                                         null &&
                                     widget.hasStartTime) {
            widget.setPosition(-17);
        }
    }

    /**
     * Writes each stored string into its TextBox; sources of any other node type are skipped.
     */
    private void applyStringBindings() {
        Widget node;
        BindingEntry entry;
        int index = 0, count = this.stringBindings.size();

        for (index = 0; index < count; index++) {
            entry =
                (BindingEntry)this.stringBindings.elementAt(index);
            if ((node =
                     ControlManager.nodeOf(entry
                                               .source))
                    instanceof TextBox) {
                ((TextBox)node).setText(entry.value);
            }
        }
    }

    /**
     * Appends the target node's text to the source node for each pair; see the note inside the
     * loop.
     */
    private void applyPairBindings() {
        Widget targetNode;
        Widget sourceNode;
        BindingEntry entry;
        int index = 0, count = this.pairBindings.size();

        for (index = 0; index < count; index++) {
            entry =
                (BindingEntry)this.pairBindings.elementAt(index);
            sourceNode =
                ControlManager.nodeOf(entry
                                          .source);
            targetNode =
                ControlManager.nodeOf(entry.target);
            // Only a pair of text nodes is joined; a node of another type adds nothing.
            if (sourceNode instanceof TextBox &&
                targetNode instanceof TextBox) {
                ((TextBox)sourceNode).appendText(((TextBox)targetNode).text);
            }
        }
    }

    /**
     * Checks the triggers in order. First the key action, unless it is 5, against the allowed
     * types; then the one-shot position; then the ranges. For example, allowed types {2} with key
     * action 2 return true, while key action 5 skips the type check entirely. Position 100 with
     * time 120 returns true once and sets the position to -1.
     */
    private boolean matches(int time,
                            Matrix transform) {
        MediaSession control = null;
        StopList stopList = null;
        boolean result = false;
        int mode = 0;
        IntPair range = null;

        mode =
            (control =
                 this.manager.currentControl).keyAction;
        if (mode != 5) {
            if (this.allowedTypes.contains(Integer.valueOf(mode)) ||
                this.allowedTypes.contains(Integer.valueOf(6))) {
                return true;
            }
        }
        // Fires once: -1 disables the check until setPosition or an update at -17 arms it again.
        if (time >= this.position &&
            this.position != -1) {
            this.position = -1;
            return true;
        }
        if (null != this.rangeChecks) {
            range = control.viewState;
            stopList = control.stopList;
            // The view-state point is preferred; the stop list's target translation is used only
            // when there is no view state.
            if (null != range) {
                result =
                    matchesRange(transform, range.first,
                                 range.second);
            } else if (null != stopList &&
                       null != stopList.target) {
                Matrix current = stopList.target.matrix;
                result =
                    matchesRange(transform,
                                 current.translateX,
                                 current.translateY);
            }
        }
        return result;
    }

    /**
     * Returns true if the point (x, y) lies within half the width and half the height of any range
     * center after that center is moved by the transform. For a center moved to (50, 50) with
     * width 20 and height 10, the point (58, 53) passes, because 8 <= 10 and 3 <= 5.
     */
    private boolean matchesRange(Matrix transform, int x,
                                 int y) {
        CursorPosition range;
        IntPair point;

        for (int index = 0; index < this.rangeChecks.size();
             index++) {
            range =
                ((CursorPosition)this.rangeChecks
                     .elementAt(index));
            point =
                transform.transformPoint(range.center);
            if (FixedMath.isLessOrEqual(FixedMath.abs(FixedMath.subtract(point.first,
                                                                         x)),
                                        FixedMath.unsignedShiftRight(range.width,
                                                                     1)) &&
                FixedMath.isLessOrEqual(FixedMath.abs(FixedMath.subtract(point.second,
                                                                         y)),
                                        FixedMath.unsignedShiftRight(range.height,
                                                                     1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the fields in a fixed order that must match the stream. First the base widget data,
     * then an optional position (a flag bit, then 32 bits), then one or more 8-bit types, each
     * followed by a continue bit. Next come an optional URL, then a counted list of name and
     * object pairs, then a counted list of records. Each record has seven flagged parts read in
     * the order shown. Java evaluates arguments left to right, which fixes the read order inside
     * each add call.
     */
    public static StreamUrlBuilder fromStream(ScenePlayer
                                                  decoder)
        throws Exception {
        StreamUrlBuilder builder;
        String[] strings = null;

        builder =
            new
                StreamUrlBuilder(decoder.manager);
        decoder.applyTo(builder);
        if (decoder.readBit()) {
            builder.setPosition(decoder.readInt32());
        }
        // do-while, so at least one type is always read.
        do {
            builder.addType(decoder.readBits(8));
        } while (decoder.readBit());
        if (decoder.readBit()) {
            strings = decoder.readUtfString();
            builder.setUrl(strings[0]);
        }
        // The count is read once, with a width of decoder.state.countBits, before the loop starts.
        for (int index = 0,
             count =
                                   decoder.readBits(decoder.state
                                                        .countBits);
             index < count;) {
            // The name string is read before its object, because this statement comes first.
            strings = decoder.readUtfString();
            builder.addParam(decoder.readObject(),
                             strings[0]);
            index++;
        }
        for (int index = 0,
             count =
                                       decoder.readBits(decoder.state
                                                            .countBits);
             index < count;) {
            if (decoder.readBit()) {
                builder.addDisabled(decoder
                                                     .readObject());
            }
            if (decoder.readBit()) {
                builder.addEnabled(decoder
                                                    .readObject());
            }
            if (decoder.readBit()) {
                builder.addObject(decoder
                                                   .readObject());
            }
            if (decoder.readBit()) {
                builder.addTargetBinding(decoder
                                                         .readObject(),
                                         decoder
                                             .readTransform(),
                                         decoder.readBit());
            }
            // Four 12-bit values in this order: center x, center y, width, height, each passed
            // through decodeCoordinate.
            if (decoder.readBit()) {
                builder.addRange(new
                                     IntPair(decoder.decodeCoordinate(decoder
                                                                 .readBits(12)),
                                             decoder.decodeCoordinate(decoder
                                                                 .readBits(12))),
                                 decoder.decodeCoordinate(decoder
                                                     .readBits(12)),
                                 decoder.decodeCoordinate(decoder
                                                     .readBits(12)));
            }
            if (decoder.readBit()) {
                builder.addStringBinding(decoder
                                                         .readObject(),
                                         decoder.readUtfString()[0]);
            }
            if (decoder.readBit()) {
                builder.addPairBinding(decoder
                                                       .readObject(),
                                       decoder
                                                        .readObject());
            }
            index++;
        }
        return builder;
    }

    /** Returns the visibility state as a single byte. */
    public final byte[] serialize() {
        // Only the visibility is saved; position, URL and bindings are not.
        byte[] state = new byte[1];

        if (this.visible) {
            state[0] = (byte)1;
        } else {
            state[0] = (byte)0;
        }
        return state;
    }

    /** Restores the visibility state. */
    public final void deserialize(byte[] state) {
        // Any nonzero first byte restores the widget as visible.
        if (state[0] == 0) {
            this.setVisible(false);
        } else {
            this.setVisible(true);
        }
    }

    /** Releases internal state. */
    public final void dispose() {
        // The base class is disposed first. After that, every MediaSource reference held in
        // params, the item lists, objects and the three binding lists is released; pair bindings
        // release both ends.
        SessionSlot slot;
        BindingEntry entry;

        super.dispose();
        if (null != this.params) {
            for (int index = 0; index < this.params.size();
                 index++) ScenePlayer.releaseRef(UrlParam.getValue((UrlParam)this.params
                                                                        .elementAt(index)));
        }
        if (null != this.disabledItems) {
            for (int index = 0;
                 index < this.disabledItems.size(); index++) ScenePlayer.releaseRef((MediaSource)this.disabledItems
                                                                                        .elementAt(index));
        }
        if (null != this.enabledItems) {
            for (int index = 0;
                 index < this.enabledItems.size(); index++) ScenePlayer.releaseRef((MediaSource)this.enabledItems
                                                                                       .elementAt(index));
        }
        if (null != this.objects) {
            for (int index = 0; index < this.objects.size();
                 index++) ScenePlayer.releaseRef((MediaSource)this.objects
                                                      .elementAt(index));
        }
        if (null != this.targetBindings) {
            for (int index = 0; index < this.targetBindings.size();
                 index++) {
                slot =
                    (SessionSlot)this.targetBindings.elementAt(index);
                ScenePlayer.releaseRef(slot.target);
            }
        }
        if (null != this.stringBindings) {
            for (int index = 0; index < this.stringBindings.size();
                 index++) {
                entry =
                    (BindingEntry)this.stringBindings.elementAt(index);
                ScenePlayer.releaseRef(entry.source);
            }
        }
        if (null != this.pairBindings) {
            for (int index = 0; index < this.pairBindings.size();
                 index++) {
                entry =
                    (BindingEntry)this.pairBindings.elementAt(index);
                ScenePlayer.releaseRef(entry.source);
                ScenePlayer.releaseRef(entry.target);
            }
        }
    }
}
