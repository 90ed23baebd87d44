/**
 * Marks a rectangle by its center, width and height.
 */
public final class CursorPosition {

  public IntPair center = null;
  public int width;
  public int height;
  
} // public final class CursorPosition
