/*
 * Shows one of several child scene nodes at a time, chosen by elapsed time against per-child
 * durations, optionally looping or driven by a timer. load reads the start time, loop flag and
 * (duration, child) pairs. Each update turns the time into an offset, and selectChild hides the
 * other children and shows the chosen one. Any edit through setPosition, setLooping or addChild
 * sets dirty, which makes the next update forget which child it last restarted.
 */
import java.util.Vector;

public final class ItemSwitcher extends Widget {

  private Vector nodes = new Vector(); // Vector<MediaSource>
  private Vector times = new Vector(); // Vector<Integer>
  private int totalDuration = 0;
  private boolean  looping = false;
  private boolean  finished = false;
  public MetricCollector timer = null;
  private Widget current = null;

  private ItemSwitcher(ControlManager manager) {
    super(manager);
    super.hasStartTime = true;
  }

  public final void setPosition(int newPosition) {
    super.dirty = true;
    super.position = newPosition;
  } // public final void setPosition(int newPosition)

  private void setLooping(boolean newLooping) {
    super.dirty = true;
    looping = newLooping;
  } // private void setLooping(boolean newLooping)

  /**
   * totalDuration is the sum of all durations added, the span of one pass through the children.
   */
  private void addChild(int newTime, MediaSource newChild) {
    super.dirty = true;
    times.addElement(new Integer(newTime));
    totalDuration += newTime;
    nodes.addElement(newChild);
  } // private void addChild(int newTime, MediaSource newChild)

  private MediaSource childAt(int index) {
    return (MediaSource)nodes.elementAt(index);
  }

  private int durationAt(int index) {
    return ((Integer)times.elementAt(index)).intValue();
  }

  private int childCount() {
    return nodes.size();
  }

  private MediaSource firstChild() {
    return childAt(0);
  }

  private MediaSource lastChild() {
    return childAt(childCount()-1);
  }

  public final void update(
    int currentTime,
    boolean  forceRender,
    Matrix   previousXform,
    Widget parentNode
  ) {
    if(!super.visible) {
      return;
    }
    boolean   timed = false;
    long          timeObserved = -1;
    long        timeTotal = -1;
    // Forgetting current lets selectChild restart the chosen child again after an edit.
    if(dirty) {
      current = null;
    }
    // -17 means the start time is taken from the first update
    if(super.position == -17) {
      super.position = currentTime;
    }
    if(timer != null) {
      timed = true;
      timer.update(currentTime);
      timeObserved = timer.value;
      timeTotal = timer.limit;
      if(
        (timeObserved < 0)
        ||
        (timeTotal <= 0)
      ) {
        return;
      }
    }
    // Reject invalid and no longer active times.
    if((currentTime < super.position)
      ||
      ((super.position == -1) && (!timed))
      ||
      ((currentTime > (super.position + totalDuration)) && (!looping) && (finished))
    ) {
      return;
    }
    // With a timer, the clock is replaced by the timer's share of its limit scaled to
    // totalDuration. For example, value 500 of limit 1000 over durations totalling 600 gives
    // offset 300. position is 0 for the lookup and -1 afterwards. A disabled timer feeds its raw
    // value as the offset.
    if(timed) {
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
      position = 0;
    }
    selectChild(currentTime);
    if(timed) {
      position = -1;
    } else {
      // finished only turns true on an update already past the end, so that update still shows the
      // last child; later updates stop at the rejection check.
      finished = currentTime > (super.position + totalDuration) && (!looping);
    }
    dirty = false;
  } // public void update()

  /**
   * Hides every child widget except keepAlive, leaving Group widgets alone while their rendering
   * flag is set.
   */
  private void deactivateOthers(Widget keepAlive) {
    int count = nodes.size();
    Widget clientChild = null;
    for(int i=0; i < count; i++) {
      clientChild = ControlManager.nodeOf(childAt(i));
      if(
        (clientChild != null)
        &&
        (clientChild != keepAlive)
        &&
        (
        (!(clientChild instanceof Group))
        ||
        (!((Group)clientChild).rendering)
        )
      )
      {
        clientChild.setVisible(false);
      }
    }
  } // private void deactivateOthers(Widget keepAlive)

  private void selectChild(int currentTime) {
    int count = childCount();
    int pos = count;
    MediaSource child = null;
    int milliseconds = currentTime - position;
    // Modulo avoids linear increase over multiple loops.
    if((looping) && (totalDuration != 0)) {
      milliseconds %= totalDuration;
    }
    int elapsed = 0;
    // Picks the first child whose cumulative end exceeds the offset. With durations 100, 200 and
    // 300, offset 250 picks index 1; when looping, offset 850 first wraps to 250. Past the end,
    // pos stays at count and the last child is used.
    for(int i=0; i < count; i++) {
      elapsed += durationAt(i);
      if(milliseconds < elapsed) {
        pos = i;
        break;
      }
    }

    if(pos == -1) {
      child = firstChild();
    } else if(pos == count) {
      child = lastChild();
    } else {
      child = childAt(pos);
    }
    Widget clientChild = Widget.getWidget(child);
    deactivateOthers(clientChild);
    if(
    (!child.isUndefined)
    &&
    (clientChild != null)
    &&
    (
    (!(clientChild instanceof Group))
    ||
    (!((Group)clientChild).rendering)
    )
    ) {
      clientChild.setVisible(true);
      // From stored version 173 on, a newly chosen child with no start time of its own gets -17,
      // so it starts at its own next update. current keeps this from repeating on every update
      // while the same child stays chosen.
      if(manager.decoder.storedVersion >= 173) {
        if (
        (clientChild.hasStartTime)
        &&
        (clientChild != current)
        &&
        (clientChild.position == -1)
        ) { // restart a child that has no start time of its own
          clientChild.setPosition(-17);
          current = clientChild;
        }
      }
    }
  }// private void selectChild(int currentTime)

  public static ItemSwitcher load(ScenePlayer bifdec) throws Exception {
    ItemSwitcher sw = new ItemSwitcher(bifdec.manager);
    bifdec.applyTo(sw);
    // Stream order is an optional start-time bit plus int32, the loop bit, a count of countBits
    // bits, then a duration and an object for each child.
    if(bifdec.readBit())
      sw.setPosition(bifdec.readInt32());
    sw.setLooping(bifdec.readBit());
    int count = bifdec.readBits(bifdec.state.countBits);
    for(int i=0; i < count; i++) {
      sw.addChild(bifdec.readInt32(),bifdec.readObject());
    }
    return sw;
  } // public static ItemSwitcher load(ScenePlayer bifdec)

  public final void dispose() {
    super.dispose();
    // Releases each child source that load read.
    for(int c=0; c < nodes.size(); c++) {
      ScenePlayer.releaseRef((MediaSource)nodes.elementAt(c));
    }
  }

} // public final class ItemSwitcher extends Widget
