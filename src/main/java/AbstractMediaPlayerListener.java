/*
 * Turns media player callbacks into numeric event codes and hands each code, with the attached
 * media source, to the shared PendingRegistry through collectMatching. The public fields hold
 * per-player state such as the source, player, video control, bounds and visibility; of these, the
 * methods here read only media, and playerUpdate also reads and clears closing.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class AbstractMediaPlayerListener implements PlayerListener {

  private static final byte HIDDEN = 2;

  public MediaSource media = null;
  public byte kind = 0;
  public boolean complete = false;
  public Object player = null;
  public Object videoControl = null;
  public int[] bounds = new int[] { 0, 0, 0, 0 };
  public boolean looping = false;
  public long positionMs = -1L;
  public boolean audioOnly;
  public boolean closing = false;
  public byte visibility = HIDDEN;
  public boolean shown = false;

  public abstract Object getContent();

  public synchronized void markComplete() { complete = true; }

  /**
   * Sends an arbitrary code down the same path, narrowed to a byte, so codes above 127 wrap: 200
   * arrives as -56.
   */
  public final void dispatchEvent(int event) {
    PendingRegistry.getInstance().collectMatching((byte) event, media);
  }

  /**
   * eventType is compared with equals, so it must not be null. A stopped event that arrives while
   * closing is true gives no code, and the closed event clears that flag.
   */
  public void playerUpdate(Player mediaPlayer,
                           String eventType, Object eventData) {
    int eventCode = -1;
    if (eventType.equals("started")) {
      eventCode = 5;
    } else if (eventType.equals("stopped")) {
      if (!closing) eventCode = 6;
    } else if (eventType.equals("endOfMedia")) {
      eventCode = 8;
    } else if (eventType.equals("error")) {
      eventCode = 7;
    } else if (eventType.equals("closed")) {
      eventCode = 0;
      closing = false;
    } else if (eventType.equals("stoppedAtTime")) {
      // Currently not processed.
    }
    if (eventCode != -1) {
      // End of media first collects matches for code 0, then for 8, so anything waiting on code 0
      // is collected as well.
      if (eventCode == 8) {
        PendingRegistry.getInstance().collectMatching((byte) 0, media);
      }
      PendingRegistry.getInstance().collectMatching((byte) eventCode, media);
    }
  }
}
