/*
 * Group owns an ordered Vector of child widgets and draws them through a fixed-point affine
 * transform built from its own matrix and the one its parent passes down. read builds a group from
 * a ScenePlayer bit stream, and the mutators mark it dirty. update recomposes the transform only
 * when the group is dirty or the caller forces it, then hands the result to children according to
 * mode: one indexed child, all children under a clip rectangle sized by the pivot, or all children
 * with each one offset by the pivot from the one before. serialize and deserialize save and
 * restore the matrix, pivot and mode as nine ints.
 */
import java.util.Vector;

public final class Group extends Widget
{
    public Vector children;
    public Matrix baseMatrix;
    /**
     * matrix is the group's own local transform; baseMatrix caches it composed with the parent
     * transform, and for a group with no parent, translate, scale and setMatrix keep it equal to
     * matrix.
     */
    public Matrix matrix;
    /**
     * A mode of 0 or more draws only the child at that index; -2 draws all children inside a clip
     * centred on the transformed origin; -3, the default, draws all children; any other negative
     * value draws none.
     */
    public int mode = -3;
    /**
     * pivot is in local units, while pivotShift holds it scaled by the composed matrix's scaleX
     * and scaleY; setPivot, read and deserialize create both together.
     */
    public IntPair pivot = null;
    public IntPair pivotShift = null;
    /**
     * True only while update walks the children.
     */
    public boolean rendering = false;
    /**
     * Scratch pair used when update is given a non-null widget, so baseMatrix and pivotShift keep
     * their cached values.
     */
    private Matrix tempMatrix = new Matrix(0, 0, 0, 0, 0, 0);
    private IntPair tempPoint = new IntPair(0, 0);
    /**
     * The clip in force before a -2 update, restored after it.
     */
    private IntPair savedClipPos = new IntPair(0, 0);
    private IntPair savedClipSize = new IntPair(0, 0);
    private IntPair clipPos = new IntPair(0, 0);
    private IntPair size = new IntPair(0, 0);
    
    public Group(ControlManager owner) {
        super(owner);
        this.children = new Vector();
        this.baseMatrix = Matrix.identity();
        this.matrix = Matrix.identity();
        this.persistent = true;
    }
    
    /**
     * An equal mode leaves dirty untouched, so an unchanged extent costs no recomposition.
     */
    public final void setExtent(final int mode) {
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        this.dirty = true;
    }
    
    public final void shift(final int n) {
        super.shift(n);
        for (int i = 0; i < this.children.size(); ++i) {
            ((Widget)this.children.elementAt(i)).shift(n);
        }
    }
    
    /**
     * Null widgets are ignored, so a null from createElement in read adds nothing.
     */
    public final void addChild(final Widget widget) {
        if (widget != null) {
            this.dirty = true;
            this.children.addElement(widget);
            widget.setParent(this);
        }
    }
    
    /**
     * Unlike addChild there is no null check: widget must be non-null and n an existing index, or
     * setElementAt or setParent throws.
     */
    public final void setChild(final int n, final Widget widget) {
        this.dirty = true;
        this.children.setElementAt(widget, n);
        widget.setParent(this);
    }
    
    /**
     * dirty is set even when n is past the end and nothing is removed; n must not be negative.
     */
    public final void removeChildAt(final int n) {
        this.dirty = true;
        if (this.children.size() > n) {
            this.children.removeElementAt(n);
        }
    }
    
    public final void removeChild(final Widget widget) {
        if (this.children.contains(widget)) {
            this.dirty = true;
            this.children.removeElement(widget);
        }
    }
    
    /**
     * Each child's subtree is cleared depth-first before the child is disposed, and ImageSprite
     * children drop their image; the vector is emptied only after the loop so indices stay valid
     * during it.
     */
    public final void clearChildren(final ScenePlayer scenePlayer) {
        this.dirty = true;
        for (int i = 0; i < this.children.size(); ++i) {
            final Widget widget;
            if ((widget = (Widget)this.children.elementAt(i)) instanceof ImageSprite) {
                ((ImageSprite)widget).image = null;
            }
            else if (widget instanceof Group) {
                ((Group)widget).clearChildren(scenePlayer);
            }
            widget.dispose();
        }
        this.children.removeAllElements();
    }
    
    public final void translate(final IntPair intPair) {
        this.dirty = true;
        this.matrix.setTranslation(intPair);
        // With no parent there is nothing to compose with, so baseMatrix takes the local matrix at
        // once.
        if (super.parent == null) {
            Matrix.copy(this.baseMatrix, this.matrix);
        }
    }
    
    public final void scale(final IntPair intPair) {
        this.dirty = true;
        this.matrix.setScale(intPair);
        if (super.parent == null) {
            Matrix.copy(this.baseMatrix, this.matrix);
        }
    }
    
    /**
     * The passed IntPair is kept by reference, so later edits to it also move the pivot;
     * pivotShift restarts at (0, 0) until the next recomposition.
     */
    public final void setPivot(final IntPair pivot) {
        this.dirty = true;
        this.pivot = pivot;
        this.pivotShift = new IntPair(0, 0);
    }
    
    public final void setMatrix(final Matrix matrix) {
        this.dirty = true;
        Matrix.copy(this.matrix, matrix);
        if (super.parent == null) {
            Matrix.copy(this.baseMatrix, this.matrix);
        }
    }
    
    /**
     * The arguments choose the transform. A null matrix draws with the local matrix and the raw
     * pivot. A null widget composes into the cached baseMatrix and pivotShift, recomputed only
     * when dirty or b is set. Otherwise the group composes into the scratch pair with
     * recomputation forced. Children receive this group's dirty flag as their force flag, so a
     * change here recomposes the whole subtree.
     */
    public final void update(final int n, final boolean b, final Matrix matrix, final Widget widget) {
        // Invisible groups return before clearing dirty, so pending changes still apply once they
        // are visible again.
        if (!this.visible) {
            return;
        }
        this.rendering = true;
        Matrix matrix2;
        IntPair intPair;
        if (matrix == null) {
            matrix2 = this.matrix;
            intPair = this.pivot;
        }
        else if (widget == null) {
            this.updateMatrix(b, matrix, this.baseMatrix, this.pivotShift);
            matrix2 = this.baseMatrix;
            intPair = this.pivotShift;
        }
        else {
            this.updateMatrix(true, matrix, this.tempMatrix, this.tempPoint);
            matrix2 = this.tempMatrix;
            intPair = this.tempPoint;
        }
        final int size = this.children.size();
        // mode >= 0: only that child; -2: all children clipped to the pivot area; -3: all children, stepped by the pivot
        if (this.mode > -1) {
            // An index past the end draws nothing.
            if (this.mode < size) {
                ((Widget)this.children.elementAt(this.mode)).update(n, super.dirty, matrix2, widget);
            }
        }
        else if (this.mode == -2) {
            final ControlManager owner = super.manager;
            owner.owner.saveAnchor(this.savedClipPos);
            owner.owner.saveBounds(this.savedClipSize);
            // Each coordinate is read out at once because getTranslation returns a shared point
            // that the next call overwrites.
            int first = matrix2.getTranslation().first;
            int second = matrix2.getTranslation().second;
            final int width = owner.currentControl.mapLength((intPair != null) ? intPair.first : 0);
            final int height = owner.currentControl.mapLength((intPair != null) ? intPair.second : 0);
            // For decoder.storedVersion 174 or later, an odd mapped width moves X down by 2048 and
            // an odd mapped height moves Y up by 2048 before mapping.
            if (owner.decoder.storedVersion >= 174) {
                if (0 != (width & 0x1)) {
                    first -= 2048;
                }
                if (0 != (height & 0x1)) {
                    second += 2048;
                }
            }
            this.clipPos.first = owner.currentControl.mapX(first);
            this.clipPos.second = owner.currentControl.mapY(second);
            this.size.first = width;
            this.size.second = height;
            // The clip is centred on the mapped origin: a mapped point (100, 80) with size 40 by
            // 20 gives a clip at (80, 70) of size 40 by 20.
            this.clipPos.first = this.clipPos.first - this.size.first / 2;
            this.clipPos.second = this.clipPos.second - this.size.second / 2;
            owner.owner.setClip(this.clipPos, this.size);
            for (int i = 0; i < size; ++i) {
                ((Widget)this.children.elementAt(i)).update(n, super.dirty, matrix2, widget);
            }
            // Clears the clip and then restores the saved clip.
            owner.owner.setClip(null, null);
            owner.owner.setClip(this.savedClipPos, this.savedClipSize);
        }
        else if (this.mode == -3) {
            if (this.pivot == null) {
                for (int j = 0; j < size; ++j) {
                    ((Widget)this.children.elementAt(j)).update(n, super.dirty, matrix2, widget);
                }
            }
            else {
                // The copy leaves matrix2, which may be the cached baseMatrix, untouched while it
                // is stepped.
                final Matrix matrix3 = new Matrix(matrix2);
                final Matrix identity = Matrix.identity();
                // Each child is forced to recompose because matrix3 differs from child to child.
                for (int k = 0; k < size; ++k) {
                    ((Widget)this.children.elementAt(k)).update(n, true, matrix3, widget);
                    // After each child, matrix3 is pre-multiplied by a pure translation of
                    // intPair, so child k is drawn k steps from the first; with a step of (10, 0),
                    // the third child sits 20 units right of the first.
                    identity.setTranslation(intPair);
                    Matrix.multiply(identity, matrix3, matrix3);
                }
            }
        }
        this.rendering = false;
        super.dirty = false;
    }
    
    /**
     * b forces dirty, and when neither is set the output keeps its values from the last
     * recomposition. A local matrix with 4096 on the diagonal (the unit that Matrix.identity uses)
     * and zeros elsewhere copies the parent transform; otherwise the output is parent times local.
     * Either way the pivot is scaled by the result's scale terms, so a pivot of (8, 0) under a
     * parent scaleX of 8192 gives a shift of (16, 0).
     */
    private void updateMatrix(final boolean b, final Matrix matrix, final Matrix matrix2, final IntPair intPair) {
        if (b) {
            super.dirty = true;
        }
        if (!super.dirty) {
            return;
        }
        if (this.matrix.scaleX == 4096 && this.matrix.skewX == 0 && this.matrix.skewY == 0 && this.matrix.scaleY == 4096 && this.matrix.translateX == 0 && this.matrix.translateY == 0) {
            Matrix.copy(matrix2, matrix);
            if (null != this.pivot) {
                intPair.first = FixedMath.multiply(this.pivot.first, matrix2.scaleX);
                intPair.second = FixedMath.multiply(this.pivot.second, matrix2.scaleY);
            }
        }
        else {
            Matrix.multiply(matrix, this.matrix, matrix2);
            if (null != this.pivot) {
                intPair.first = FixedMath.multiply(this.pivot.first, matrix2.scaleX);
                intPair.second = FixedMath.multiply(this.pivot.second, matrix2.scaleY);
            }
        }
    }
    
    /**
     * Fields must be read in the stream's order: shared widget properties, the transform, an
     * optional extent, an optional pivot of two 12-bit coordinates, then a child count and that
     * many elements. An extent equal to MASK_TABLE[countBits + 1] becomes -1, and one less becomes
     * -2.
     */
    public static Group read(final ScenePlayer scenePlayer) throws Exception {
        final Group group = new Group(scenePlayer.manager);
        scenePlayer.applyTo(group);
        group.setMatrix(scenePlayer.readTransform());
        if (scenePlayer.readBit()) {
            int bits;
            if ((bits = scenePlayer.readBits(scenePlayer.state.countBits)) == scenePlayer.MASK_TABLE[scenePlayer.state.countBits + 1]) {
                bits = -1;
            }
            else if (bits == scenePlayer.MASK_TABLE[scenePlayer.state.countBits + 1] - 1) {
                bits = -2;
            }
            group.setExtent(bits);
            group.dirty = true;
        }
        if (scenePlayer.readBit()) {
            // X is read before Y.
            group.pivot = new IntPair(scenePlayer.decodeCoordinate(scenePlayer.readBits(12)), scenePlayer.decodeCoordinate(scenePlayer.readBits(12)));
            group.pivotShift = new IntPair(0, 0);
        }
        for (int bits2 = scenePlayer.readBits(scenePlayer.state.countBits), i = 0; i < bits2; ++i) {
            group.addChild(scenePlayer.createElement(-1));
        }
        return group;
    }
    
    /**
     * Nine ints at offsets 0 to 32 in steps of four: the matrix row by row, then the pivot or (0,
     * 0) when there is none, then mode.
     */
    public final byte[] serialize() {
        final byte[] array = new byte[36];
        Widget.writeInt(array, 0, this.matrix.scaleX);
        Widget.writeInt(array, 4, this.matrix.skewX);
        Widget.writeInt(array, 8, this.matrix.translateX);
        Widget.writeInt(array, 12, this.matrix.skewY);
        Widget.writeInt(array, 16, this.matrix.scaleY);
        Widget.writeInt(array, 20, this.matrix.translateY);
        if (null == this.pivot) {
            Widget.writeInt(array, 24, 0);
            Widget.writeInt(array, 28, 0);
        }
        else {
            Widget.writeInt(array, 24, this.pivot.first);
            Widget.writeInt(array, 28, this.pivot.second);
        }
        Widget.writeInt(array, 32, this.mode);
        return array;
    }
    
    /**
     * Reads the layout serialize writes. A missing pivot is created from the stored pair, so pivot
     * is non-null afterwards even when (0, 0) stood for none, and mode -3 then takes its
     * pivot-stepping path.
     */
    public final void deserialize(final byte[] array) {
        this.matrix.scaleX = Widget.readInt(array, 0);
        this.matrix.skewX = Widget.readInt(array, 4);
        this.matrix.translateX = Widget.readInt(array, 8);
        this.matrix.skewY = Widget.readInt(array, 12);
        this.matrix.scaleY = Widget.readInt(array, 16);
        this.matrix.translateY = Widget.readInt(array, 20);
        final int pivotX = Widget.readInt(array, 24);
        final int pivotY = Widget.readInt(array, 28);
        if (null == this.pivot) {
            this.pivot = new IntPair(pivotX, pivotY);
            this.pivotShift = new IntPair(0, 0);
        }
        else {
            this.pivot.first = pivotX;
            this.pivot.second = pivotY;
        }
        // dirty is forced after setExtent so the group recomposes even if the mode is unchanged.
        this.setExtent(Widget.readInt(array, 32));
        super.dirty = true;
    }
    
    /**
     * Only indices past the end return null; n must not be negative.
     */
    public final Widget getChild(final int n) {
        if (this.children.size() > n) {
            return (Widget)this.children.elementAt(n);
        }
        return null;
    }
}
