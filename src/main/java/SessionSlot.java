/**
 * Pairs a media source with a matrix and a replace flag.
 */
public final class SessionSlot
{
	public MediaSource target		= null;	
	public Matrix matrix					= null;
	public boolean replace;
}
