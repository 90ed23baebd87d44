/**
 * Holds a byte block read from the ScenePlayer and runs it once its start position is reached.
 * update registers it with the manager when the incoming position reaches its own; the position
 * value -17 means it adopts the first position seen, and -1 means it has already fired. onAttach
 * then loads the bytes under the layout state copied at creation.
 */
final public class TimedAction extends Widget
{
	private byte[] data = null;
	private ScenePlayer loader = null;
	private LayoutState snapshot = null;

	private TimedAction(ControlManager manager) {
		super(manager);
		hasStartTime = true;
	}

	private void bind(ScenePlayer loader) {
		snapshot = loader.state.copy();
		this.loader = loader;
	}

	public final void setPosition(int v) {
		dirty = true;
		position = v;
	}

	public final void update(int position, boolean z, Matrix matrix, Widget parent) {
	  if (!visible)
			return;
		if (this.position == -17) {
			this.position = position;
		}
		if ((position < this.position) || (this.position == -1)) {
			return;
		} else {
			manager.register(this);
		}
		this.position = -1;
	}

	public final void onAttach() {
		LayoutState snapshot = new LayoutState();
		snapshot.copyFrom(loader.state);
		try {
			// Loads under the state captured at creation, then restores the loader's current
			// state, also when the load fails.
			loader.state.copyFrom(this.snapshot);
			loader.load(data);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		loader.state.copyFrom(snapshot);
	}

	public static TimedAction create(ScenePlayer player) throws Exception {
    TimedAction action = new TimedAction(player.manager);
    if (player.formatVersion >= 173) {
      player.applyTo(action);
    } else {
      action.setOwner(player.readObject());
    }
    if (player.readBit())
      action.setPosition(player.readInt32());
		player.alignToByte();

		action.data = player.readBytes(player.readBits(16));
		action.bind(player);
		return action;
	}
}
