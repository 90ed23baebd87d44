/*
 * StopList moves a target Group when the current control's key action matches one of its stored
 * stops. read fills stops with action, dx and dy records and keeps an unresolved targetSource.
 * Each update registers this list with the control, resolves target once, and translates the
 * target by the first matching record's dx and dy. dispose releases targetSource after the base
 * widget.
 */
import java.util.Vector;

public final class StopList extends Widget{

	public Group target;
	public MediaSource targetSource = null;
	public Vector stops = new Vector();
	/**
	 * Reused as scratch by applyStop, which overwrites both values before they are used.
	 */
	private IntPair offset = new IntPair(4096,4096);

	private StopList(ControlManager owner){
		super(owner);
	}

	private void addStop(int priority, int dx, int dy){
		Record r = new Record();
		r.action = priority;
		r.dx = dx;
		r.dy = dy;
		stops.addElement(r);
	}

	public final void update(int tick, boolean force, Matrix parent, Widget group){
		if(!visible)
			return;
		int priority = manager.currentControl.keyAction;
		manager.currentControl.stopList = this;
		Widget node;
		// The target is resolved lazily from targetSource, and only if that node is a Group.
		if(null == target && (node = ControlManager.nodeOf(targetSource)) instanceof Group)
			target = (Group)node;
		// A key action of 5 never triggers a stop, and only the first record with a matching
		// action is applied.
		if(null != target && priority != 5){
			for(int i = 0; i < stops.size(); i++){
				if(priority == ((Record)stops.elementAt(i)).action){
					applyStop(((Record)stops.elementAt(i)).dx, ((Record)stops.elementAt(i)).dy);
					break;
				}
			}
		}
	}

	/**
	 * Adds value to the X translation and extra to the Y translation, then writes the matrix back
	 * through setMatrix.
	 */
	private void applyStop(int value, int extra){
		Matrix m = target.matrix;
		offset.second = m.translateY;
		offset.second = FixedMath.add(offset.second, extra);
		offset.first = m.translateX;
		offset.first = FixedMath.add(offset.first, value);
		m.setTranslation(offset);
		target.setMatrix(m);
	}

	public static StopList read(ScenePlayer in, ControlManager m) throws Exception {
		StopList g = new StopList(m);
		in.applyTo(g);
		g.targetSource = in.readObject();
		int n = in.readBits(in.state.countBits);
		for(int i = 0; i < n; i++){
			// Each stop is an 8-bit action followed by 12-bit encoded dx and dy.
			g.addStop(in.readBits(8), in.decodeCoordinate(in.readBits(12)), in.decodeCoordinate(in.readBits(12)));
		}
		return g;
	}

	/**
	 * The targetSource reference is released after the base widget is disposed.
	 */
	public final void dispose(){
		super.dispose();
		ScenePlayer.releaseRef(targetSource);
	}
}
