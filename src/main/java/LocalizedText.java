/**
 * A one-shot widget: on a visible update it sets the text of the TextBox bound to target to the
 * value that the current control resolves for key. The box's present text is passed into that
 * call. Then the widget hides itself, so later updates return at once.
 */
public final class LocalizedText extends Widget {
    public String key;

    public MediaSource target;

    private LocalizedText(ControlManager m) {
        super(m);
        this.key = null;
        this.target = null;
    }

    public final void update(int mask, boolean forceExact, Matrix currentMatrix, Widget parent) {
        if (!visible) {
            return;
        }
        Widget targetNode = null;
        if (target != null && (targetNode = ControlManager.nodeOf(target)) != null && targetNode instanceof TextBox) {
            ((TextBox)targetNode).setText(manager.currentControl.resolveMediaParam(key, ((TextBox)targetNode).text));
        }
        setVisible(false);
    }

    public static LocalizedText create(ScenePlayer p) throws Exception {
        LocalizedText shape = new LocalizedText(p.manager);
        p.applyTo(shape);
        shape.target = p.readObject();
        // Without this bit, key stays null and is passed as null to resolveMediaParam.
        if (p.readBit()) {
            shape.key = p.readUtfString()[0];
        }
        return shape;
    }
    
    public final void dispose() {
        super.dispose();
        ScenePlayer.releaseRef(target);
    }

}
