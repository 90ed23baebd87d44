import java.util.Vector;

public final class ColorTween extends Widget {

  /**
   * colorValues and baseDurations run in parallel; entry i holds keyframe i's color and duration.
   */
  private Vector colorValues = new Vector(); // Vector<Integer>
  private Vector baseDurations = new Vector(); // Vector<Integer>
  private MediaSource sourceNode = null;
  private Widget   target = null;
  private int totalDuration = 0;
  private boolean looping = false;
  private boolean finished = false;
  public MetricCollector timer = null;

  private ColorTween(ControlManager factory) {
    super(factory);
    super.hasStartTime = true;
  } // private ColorTween(ControlManager factory)

  public final void setPosition(int newPosition) {
    super.dirty = true;
    super.position = newPosition;
  } // public final void setPosition(int newPosition)

  private void setLooping(boolean newLooping) {
    super.dirty = true;
    looping = newLooping;
  } // private void setLooping(boolean newLooping)

  /**
   * totalDuration always equals the sum of all stored durations.
   */
  private void addKeyframe(int duration, int color) {
    super.dirty = true;
    baseDurations.addElement(new Integer(duration));
    totalDuration += duration;
    colorValues.addElement(new Integer(color));
  } // private void addKeyframe(int duration, int color)

  private int colorAt(int index) {
    return ((Integer)colorValues.elementAt(index)).intValue();
  } // private int colorAt(int index)

  private int durationAt(int index) {
    return ((Integer)baseDurations.elementAt(index)).intValue();
  } // private int durationAt(int index)

  private int keyframeCount() {
    return colorValues.size();
  } // private int keyframeCount()

  //returns first color in the list
  private int firstColor() {
    return colorAt(0);
  } // private int firstColor()

  //returns last color in the list
  private int lastColor() {
    return colorAt(keyframeCount() - 1);
  } // private int lastColor()

  /**
   * Sets the target's color, when it takes one, from the keyframes at the given time; with a timer, progress
   * comes from the timer instead of the clock.
   */
  public final void update(int currentTime, boolean bound, Matrix previousXform, Widget currentValue)
  {
    if(!super.visible) {
      return;
    }
    boolean   timed = false;
    long        timeObserved = -1;
    long        timeTotal = -1;
    // -17 means the start time is taken from the first update
    if(super.position == -17) {
      super.position = currentTime;
    }
    if(timer != null) {
      timed = true;
      timer.update(currentTime);
      timeObserved = timer.value;
      timeTotal = timer.limit;
      // A timer with negative progress or a non-positive limit suppresses the update.
      if(
        (timeObserved < 0)
        ||
        (timeTotal <= 0)
      ) {
        // Nothing to do, return.
        return;
      }
    }
    // Reject invalid and no longer active times.
    if((currentTime < super.position)
      ||
      (
        (super.position == -1)
        &&
        (!timed)
      )
      ||
      (
        (currentTime > (super.position + totalDuration))
        &&
        (!looping)
        &&
        (finished)
      )
    ) {
      // Nothing to do, return.
      return;
    }
    target = ControlManager.nodeOf(sourceNode);
    if(target != null) {
      if(target.hasColor) {
        if(timed) {
          // The timer value maps onto the keyframe span: value 50 of limit 100 over 2000 ms of
          // keyframes gives 1000.
          currentTime = 0;
          int milliseconds;
          if(timer.isEnabled()) {
            if((milliseconds = (int)timeTotal) > 0) {
              //scale time between start and end of keyframes
              currentTime = (((int)(timeObserved) * totalDuration) / milliseconds);
            }
          } else {
            currentTime = ((int)(timeObserved));
          }
          // Position is zeroed only for interpolation and reset to -1 below, so timed tweens never
          // keep a start time.
          position = 0;
        }
        target.setExtent(interpolate(currentTime));
      }
    }
    if(timed) {
      position = -1;
    } else if(
    (currentTime > (super.position + totalDuration))
    &&
    (!looping)
    ) {finished = true;}
    else {finished = false;}
  } // public void update(...)

  private int interpolate(int currentTime) {
    int keyframes = keyframeCount();
    int fraction = 0;
    // Time since start; when looping it wraps by totalDuration.
    int interpolatedTime = currentTime - position;

    // Modulo avoids linear increase over multiple loops.
    if((looping) && (totalDuration != 0)) {
      interpolatedTime %= totalDuration;
    }
    int duration = 0;
    int index = keyframes;
    for(int i=0; i < keyframes; i++) {
      duration += durationAt(i);
      if(interpolatedTime < duration) {
        // index points at the keyframe before the one whose interval holds the time; -1 means
        // before the end of the first interval, keyframes means past the last.
        index = i - 1;
        // fixed point share of the current keyframe already passed
        fraction = FixedMath.divide(interpolatedTime - duration + durationAt(i), durationAt(i));
        break;
      }
    }
    if(index == -1) {
      return firstColor();
    }
    if(index == keyframes) {
      return lastColor();
    }
    int nextColor = colorAt(index + 1);
    int prevColor = colorAt(index);
    // Bits 8..15 are taken directly; the high and low channels go through ScenePlayer's extract
    // helpers.
    int nextHigh = FixedMath.fromInt(ScenePlayer.extractHigh(nextColor) & 0xff);
    int nextMid = FixedMath.fromInt((nextColor >> 8) & 0xff);
    int nextLow = FixedMath.fromInt(ScenePlayer.identity(nextColor) & 0xff);
    int remaining = FixedMath.subtract(FixedMath.fromInt(1), fraction);
    int partHigh = FixedMath.multiply(nextHigh, fraction);
    int partMid = FixedMath.multiply(nextMid, fraction);
    int partLow = FixedMath.multiply(nextLow, fraction);
    int mixedHigh = FixedMath.add(partHigh, FixedMath.multiply(FixedMath.fromInt(ScenePlayer.extractHigh(prevColor) & 0xff), remaining));
    int mixedMid = FixedMath.add(partMid, FixedMath.multiply(FixedMath.fromInt((prevColor >> 8) & 0xff), remaining));
    int mixedLow = FixedMath.add(partLow, FixedMath.multiply(FixedMath.fromInt(ScenePlayer.identity(prevColor) & 0xff), remaining));
    int high = FixedMath.round(mixedHigh);
    int mid = FixedMath.round(mixedMid);
    int low = FixedMath.round(mixedLow);
    // Rounding can leave the 0..255 range, so each channel is clamped before packing.
    high = high > 255 ? 255 : high;
    high = high < 0 ? 0 : high;
    mid = mid > 255 ? 255 : mid;
    mid = mid < 0 ? 0 : mid;
    low = low > 255 ? 255 : low;
    low = low < 0 ? 0 : low;
    return ScenePlayer.shiftToHigh(high) + (mid << 8) + ScenePlayer.asIs(low);
  } // private int interpolate(int currentTime)

  public static ColorTween load(ScenePlayer bifdec) throws Exception {
    ColorTween action = new ColorTween(bifdec.manager);
    bifdec.applyTo(action);
    action.sourceNode = bifdec.readObject();
    if(bifdec.readBit())
      action.setPosition(bifdec.readInt32());
    action.setLooping(bifdec.readBit());
    // Keyframes with pool index 0 are skipped, so fewer keyframes than count can be stored; the
    // pool is 1-based.
    int count = bifdec.readBits(bifdec.state.countBits);
    for(int i=0; i < count; i++) {
      int duration    = bifdec.readInt32();
      int poolIndex = bifdec.readBits(bifdec.state.colorIndexBits);
      if(poolIndex > 0)
        action.addKeyframe(duration,((Integer)bifdec.state.buffers.colors.elementAt(poolIndex-1)).intValue());
    }
    return action;
  } // public static ColorTween load(ScenePlayer bifdec)

  public final void dispose() {
    super.dispose();
    // Releases the reference held on the source node.
    ScenePlayer.releaseRef(sourceNode);
  }

}// public final class ColorTween extends Widget
