import java.util.Hashtable;

/**
 * Reference to a media resource, identified either by a packed integer
 * or by a binary key.
 */
public final class MediaSource
{	
	/**
	 * Stays unset for integer sources and for ofNull(); only fromBinary and readBytes decide it.
	 */
	public boolean isBinary;
	/**
	 * Defaults to true, so empty() yields an undefined source whose value is null.
	 */
	public boolean isUndefined = true;
	
	public boolean isNull = false; 
	public Object value = null;
	public Object tag = null;	
	public int refCount = 0; 
	public Hashtable table = null;
	
	/** Creates a new MediaSource object whose value is the packed pair of integers.
	 *
	 * @return the new MediaSource object
	 *
	 * @see MediaSource#packInts
	 */
	public static MediaSource fromInts(int level, int index, Widget tag, Hashtable table)
	{		
		MediaSource key = new MediaSource();
		key.isUndefined = false;
		key.isBinary = false;
		key.value = new Integer(MediaSource.packInts(level, index));
		key.tag = tag;
		key.table = table;
		
		return key;
	}
	 
	/** Creates a new MediaSource object whose value is the given binary key. 
	 *
	 * @param key the binary key
	 * @return the new MediaSource object
	 */
	public static MediaSource fromBinary(ByteArrayKey key, Widget tag, Hashtable table)
	{
		MediaSource src = new MediaSource();
		src.isUndefined = false;
		src.isBinary = true;
		src.value = key;
		src.tag = tag;
		src.table = table;
		
		return src;
	}	
		
	public static MediaSource empty() 
	{		
		return new MediaSource();
	}
	
	public static MediaSource ofNull()
	{
		MediaSource src = new MediaSource();
		src.isNull = true;
		src.isBinary = false;
		src.isUndefined = false;
		
		return src;
	}
	
	private MediaSource() {}
	
	/** Packs two integers into one. Only the low 16 bits of lo are kept.
	 *
	 * @param hi an integer to be packed in the upper 16 bits of the int
	 * @param lo an integer whose low 16 bits are packed in the lower 16 bits of the int
	 
	 * @return the packed integer
	 */
	public static int packInts(int hi, int lo)
	{
		// Only the low 16 bits of lo are kept, so a negative lo cannot spill into the upper half.
		// For example, packInts(2, 5) is 0x20005 (131077) and packInts(1, -1) is 0x1FFFF.
		return (hi << 16) | (lo & 0xffff);
	}
	
	public MediaSource(byte[] keyBytes)
	{
		readBytes(keyBytes);
	}
	
	public final boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof MediaSource)) return false;
		
		MediaSource other = (MediaSource)obj;
		
		// The flags are compared before the values, so an undefined source and a null source are
		// unequal even though both hold a null value.
		if (isBinary != other.isBinary || isUndefined != other.isUndefined 
			|| isNull != other.isNull)
		{
			return false;
		}
		
		if (value == null && other.value == null) return true;
		if (value == null || other.value == null) return false;
		
		return value.equals(other.value);
	}
	
	public final byte[] toBytes()
	{
		byte[] bytes;
		byte isBin = (byte)(this.isBinary ? 1 : 0);
		
		if (!this.isBinary)
		{
			// The integer form is always 5 bytes: a flag byte, then the int in little-endian
			// order. 0x20005 is written as 05 00 02 00.
			int intRef = ((Integer)value).intValue();
			bytes = new byte[5];
			bytes[1] = (byte)(intRef & 0xff);
			bytes[2] = (byte)((intRef >>> 8) & 0xff);
			bytes[3] = (byte)((intRef >>> 16) & 0xff);
			bytes[4] = (byte)((intRef >>> 24) & 0xff);
		}
		else
		{
			byte[] valueBytes = ((ByteArrayKey)value).bytes;
			bytes = new byte[valueBytes.length + 1];
			System.arraycopy(valueBytes, 0, bytes, 1, valueBytes.length);			
		}
		
		bytes[0] = isBin;		
		return bytes;
		
	}
	
	private void readBytes(byte[] keyBytes)
	{
		// Only the low bit of the flag byte is read. An integer source needs at least 5 bytes.
		this.isBinary = (keyBytes[0] & 0x01) == 1;
		this.isNull = false;	
		this.isUndefined = false;
		
		if (!this.isBinary)
		{
			value = new Integer((keyBytes[1] & 0xff) | ((keyBytes[2] & 0xff) << 8) | ((keyBytes[3] & 0xff) << 16) | ((keyBytes[4] & 0xff) << 24));
		}
		else
		{
			// The binary key is a new array holding every byte after the flag byte. A 1-byte input
			// gives a zero-length key.
			value = new ByteArrayKey(new byte[keyBytes.length - 1]);			
			System.arraycopy(keyBytes, 1, ((ByteArrayKey)value).bytes, 0, ((ByteArrayKey)value).bytes.length);
		}
	}
	
	public final String toString()
	{
		// Undefined and null sources both print as "undefined".
		if (value == null) return "undefined";
		
		if (!isBinary) return value + "";
		
		return new String(((ByteArrayKey)value).bytes);
	}
}
