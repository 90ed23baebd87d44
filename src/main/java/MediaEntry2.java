/**
 * Holds a media item's URL, display name and type code, with size starting at zero.
 */
public final class MediaEntry2
{
	public String url = null;
	public int type;
	public String name = null;
	public long size = 0L;
	
	public MediaEntry2(String url, String name, int type)
	{
		this.url	= url;
		this.type	= type;
		this.name	= name;
		this.size	= 0L;
	}
}
