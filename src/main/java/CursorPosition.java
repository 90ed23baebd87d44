/**
 * Marks a span by offset and length within source.
 */
public final class CursorPosition {

  public IntPair source = null;
  public int offset;
  public int length;
  
} // public final class CursorPosition
