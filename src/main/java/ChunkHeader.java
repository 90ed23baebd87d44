/**
 * Plain holder for one chunk of data and its flags.
 */
public final class ChunkHeader {
  
  public boolean compressed;
  public byte[]  data;
  public int   length;
  public boolean finished;
  
} // public final class ChunkHeader
