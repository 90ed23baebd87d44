/**
 * A widget that, when updated while visible, forwards the same update to the visible widget bound
 * to its target source, marking that widget dirty before and after. create reads the common shape
 * properties and then the target reference from the scene player, and dispose releases that
 * reference.
 */
public final class Forwarder extends Widget {

    private MediaSource target;
    private boolean forwarding;

    private Forwarder(ControlManager cm) {
        super(cm);
        this.target = null;
        this.forwarding = false;
    }

    public final void update(int mask, boolean forceExact, Matrix currentMatrix, Widget parent) {
        if (!visible) {
            return;
        }
        Widget target_shape = null;
        if ((target_shape = ControlManager.nodeOf(target)) != null) {
            if (target_shape.visible) {
                // guards against re-entering through a forwarding cycle
                if (forwarding) {
                    return;
                }
                forwarding = true;
                target_shape.markDirty();
                target_shape.update(mask, forceExact, currentMatrix, parent);
                target_shape.markDirty();
            }
        }
        // A nested call stopped by the guard returns before this line, so the outer call is the
        // one that clears the flag once the forwarded update has returned.
        forwarding = false;
    }

    public static Forwarder create(ScenePlayer p) throws Exception {
        Forwarder shape = new Forwarder(p.manager);
        p.applyTo(shape);
        shape.target = p.readObject();
        return shape;
    }
    
    public final void dispose() {
        super.dispose();
        ScenePlayer.releaseRef(target);
    }

}
