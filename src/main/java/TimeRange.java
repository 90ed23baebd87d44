/**
 * Start and end stay -1 until set.
 */
public final class TimeRange {

  public String name;
  public int start = -1;
  public int end = -1;

} // public final class TimeRange
