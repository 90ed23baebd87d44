public final class SessionSlot
{
	public MediaSource connection		= null;	
	public Matrix session					= null;
	public boolean ready;
}
