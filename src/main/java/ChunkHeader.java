/**
 * Plain holder for one chunk of data and its flags.
 */
public final class ChunkHeader {
  
  public boolean endOfStream;
  public byte[]  data;
  public int   time;
  public boolean bufferedScene;
  
} // public final class ChunkHeader
