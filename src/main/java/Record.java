/**
 * One stop of a StopList: the action key it answers and the offsets it applies.
 */
public final class Record {
	/**
	 * Public and mutable: any holder of a Record can change its stop.
	 */
	public int action;
	public int dx;
	public int dy;
}
