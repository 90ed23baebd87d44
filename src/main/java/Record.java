/**
 * One stop of a StopList: the action key it answers and the offsets it applies.
 */
public final class Record {
	public int key;
	public int value;
	public int extra;
}
