/*
 * Runs the MIDlet shell around a media engine. startApp reads soft key codes and the locale from
 * application properties, shows a MediaCanvas, then creates the MediaSession with a PlatformBridge
 * sized to that canvas. After that, handleMessage takes frames, commands, alerts and clip
 * rectangles by message type, and handleKey turns key codes into engine action codes. showMessage,
 * promptText and showList block the calling thread in wait on this object until commandAction
 * calls notifyAll, so that monitor and pendingCommands are shared between them. Display text is
 * read from Language's static fields, which constructing a language overwrites.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class RichMedia extends MIDlet implements CommandListener {

  /**
   * Action codes passed to engine.setKeyAction; digits, star and hash reuse their own key codes as
   * action codes.
   */
  private static final int AXIS_UP = 0;
  private static final int AXIS_DOWN = 1;
  private static final int AXIS_LEFT = 2;
  private static final int AXIS_RIGHT = 3;
  private static final int AXIS_FIRE = 4;
  private static final int NO_ACTION = 5;
  private static final int ACTION_SOFT1 = 7;
  private static final int ACTION_SOFT2 = 8;
  private static final int ACTION_SOFT3 = 9;
  private static final int ACTION_SOFT4 = 10;
  private static final int ACTION_SOFT5 = 11;
  private static final int ACTION_SOFT6 = 12;
  private static final int ACTION_SOFT7 = 13;
  private static final int ACTION_SOFT8 = 14;
  private static final int ACTION_SOFT9 = 15;
  private static final int ACTION_CANCEL = 34;
  private static final int ACTION_STAR = 42;
  private static final int ACTION_HASH = 35;
  private static final int ACTION_0 = 48;
  private static final int ACTION_1 = 49;
  private static final int ACTION_2 = 50;
  private static final int ACTION_3 = 51;
  private static final int ACTION_4 = 52;
  private static final int ACTION_5 = 53;
  private static final int ACTION_6 = 54;
  private static final int ACTION_7 = 55;
  private static final int ACTION_8 = 56;
  private static final int ACTION_9 = 57;
  /**
   * Message types that handleMessage switches on; type 5 has no case there, so such messages are
   * dropped.
   */
  private static final int MSG_FRAME = 0;
  private static final int MSG_COMMAND = 1;
  private static final int MSG_ALERT = 2;
  private static final int MSG_CLIP_RECT = 3;
  private static final int MSG_RENDER_DONE = 4;
  private static final int MSG_RESUME = 6;

  /**
   * Set only at the end of the first startApp, so later calls, which MIDP makes after a pause,
   * skip the whole setup; if setup throws before that point, the next startApp tries again.
   */
  private boolean started = false;
  private MediaSession engine;
  private MediaCanvas canvas;
  /**
   * Clip rectangle from the last MSG_CLIP_RECT message, held until the next frame applies it and
   * then cleared.
   */
  private int[] pendingClipRect = null;
  /**
   * While true, soft keys and the cancel key become engine actions; while false, the left and
   * right soft keys only drive the exit bar.
   */
  private boolean softKeysTrapped = false;
  /**
   * Defaults for the two main soft keys, replaced by the SOFTKEY1 and SOFTKEY2 properties when
   * those are present.
   */
  private int leftSoftKeyCode = -6;
  private int rightSoftKeyCode = -7;
  /**
   * These codes stay 0 unless the matching SOFTKEYn or CANCEL property is set.
   */
  private int softKey3Code;
  private int softKey4Code;
  private int softKey5Code;
  private int softKey6Code;
  private int softKey7Code;
  private int softKey8Code;
  private int softKey9Code;
  private int cancelKeyCode;
  /**
   * While true, every frame gets the exit bar drawn into it before the canvas receives it.
   */
  private boolean exitBarShown = false;

  public PlatformBridge screen;
  private Language language;
  private String startupPage = "top.stz";
  /**
   * Set when a clip rectangle is applied; it asks for a fresh canvas once video is no longer
   * active.
   */
  private boolean pendingReload = false;
  /**
   * Commands of the list on screen. The vector is non-empty only while showList waits, and that
   * switches commandAction into list mode.
   */
  public Vector pendingCommands = new Vector();
  /**
   * Priority of the list command last chosen; showList returns it as its second value.
   */
  public int selectedCommandPriority = -1;

  public void startApp() {
    if (!started) {

      String sk1 = getAppProperty("SOFTKEY1");
      String sk2 = getAppProperty("SOFTKEY2");
      String sk3 = getAppProperty("SOFTKEY3");
      String sk4 = getAppProperty("SOFTKEY4");
      String sk5 = getAppProperty("SOFTKEY5");
      String sk6 = getAppProperty("SOFTKEY6");
      String sk7 = getAppProperty("SOFTKEY7");
      String sk8 = getAppProperty("SOFTKEY8");
      String sk9 = getAppProperty("SOFTKEY9");
      String ck = getAppProperty("CANCEL");
      // A non-numeric property value makes parseInt throw, which ends startApp before the canvas
      // exists and leaves started false.
      if (sk1 != null) { leftSoftKeyCode = Integer.parseInt(sk1); }
      if (sk2 != null) { rightSoftKeyCode = Integer.parseInt(sk2); }
      if (sk3 != null) { softKey3Code = Integer.parseInt(sk3); }
      if (sk4 != null) { softKey4Code = Integer.parseInt(sk4); }
      if (sk5 != null) { softKey5Code = Integer.parseInt(sk5); }
      if (sk6 != null) { softKey6Code = Integer.parseInt(sk6); }
      if (sk7 != null) { softKey7Code = Integer.parseInt(sk7); }
      if (sk8 != null) { softKey8Code = Integer.parseInt(sk8); }
      if (sk9 != null) { softKey9Code = Integer.parseInt(sk9); }
      if (ck != null) { cancelKeyCode = Integer.parseInt(ck); }

      String loc = getAppProperty("stz-locale");
      // An unknown locale code falls back to the default, as no code does.
      if (loc != null) {
        // For example, stz-locale en-gb loads LanguageEN_GB, and constructing that class also sets
        // the shared strings.
        Language lang = loadLanguage(loc);
        language = (lang != null) ? lang : defaultLanguage();
      } else {
        language = defaultLanguage();
      }

      canvas = new MediaCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);

      // Waits, up to a second, until the canvas is visible so getWidth and getHeight below return
      // the real screen size; a platform that shows it only once startApp returns gives the size
      // of the full-screen canvas as it stands.
      long shownBy = System.currentTimeMillis() + 1000;
      while (!canvas.isShown() && System.currentTimeMillis() < shownBy) {
        try { Thread.sleep(10); } catch (Exception e) {}
      }

      // The bridge gets the canvas size measured after the wait, and it is also kept in the public
      // screen field.
      engine = MediaSession.create(
        screen = new PlatformBridge(this, canvas.getWidth(), canvas.getHeight())
      );
      // The sink is registered before any page is loaded or any message is delivered.
      engine.setRichMediaSink(this);

      if (!screen.isPushPending()) {
        engine.setDocumentUrl("lres://" + startupPage);
      } else {
        screen.notifyLastMessage();
      }
      started = true;
    }
  }

  /**
   * Does nothing; engine focus changes only through resumeEngine and pauseEngine.
   */
  public void pauseApp() {}

  /**
   * engine stays null until startApp creates it, so destroying the app earlier stops nothing.
   */
  public void destroyApp(boolean unconditional) {
    if (engine != null) { engine.stop(); }
  }

  /**
   * Returns quietly when called before startApp has built the engine; pauseEngine does the same.
   */
  public final void resumeEngine() {
    if (engine == null) return;
    engine.isFocusIn();
  }

  public final void pauseEngine() {
    if (engine == null) return;
    engine.isFocusOut();
  }

  /**
   * Passing null to setCurrent asks the platform to move the application to the background; true
   * brings the current canvas back.
   */
  public final void setDisplayActive(boolean active) {
    if (active) {
      Display.getDisplay(this).setCurrent(canvas);
    } else {
      Display.getDisplay(this).setCurrent(null);
    }
  }

  /**
   * Digits, star and hash pass through as their own key codes, so key 50 gives action 50. Other
   * keys are checked against the soft key codes and then against the canvas game action. A key
   * that matches nothing keeps NO_ACTION and never reaches the engine.
   */
  public final void handleKey(int keyCode) {
    boolean useGameAction = false;
    int actionCode = NO_ACTION;
    switch (keyCode) {
    case ACTION_STAR:
      actionCode = ACTION_STAR;
      break;
    case ACTION_HASH:
      actionCode = ACTION_HASH;
      break;
    case ACTION_0:
      actionCode = ACTION_0;
      break;
    case ACTION_1:
      actionCode = ACTION_1;
      break;
    case ACTION_2:
      actionCode = ACTION_2;
      break;
    case ACTION_3:
      actionCode = ACTION_3;
      break;
    case ACTION_4:
      actionCode = ACTION_4;
      break;
    case ACTION_5:
      actionCode = ACTION_5;
      break;
    case ACTION_6:
      actionCode = ACTION_6;
      break;
    case ACTION_7:
      actionCode = ACTION_7;
      break;
    case ACTION_8:
      actionCode = ACTION_8;
      break;
    case ACTION_9:
      actionCode = ACTION_9;
      break;
    default:
      // With default codes and keys trapped, key -6 becomes action 7 and key -7 becomes action 8.
      // If two properties give the same code, the earlier test in this chain wins.
      if (softKeysTrapped) {
        if (keyCode == leftSoftKeyCode) {
          actionCode = ACTION_SOFT1;
        } else if (keyCode == rightSoftKeyCode) {
          actionCode = ACTION_SOFT2;
        } else if (keyCode == softKey3Code) {
          actionCode = ACTION_SOFT3;
        } else if (keyCode == softKey4Code) {
          actionCode = ACTION_SOFT4;
        } else if (keyCode == softKey5Code) {
          actionCode = ACTION_SOFT5;
        } else if (keyCode == softKey6Code) {
          actionCode = ACTION_SOFT6;
        } else if (keyCode == softKey7Code) {
          actionCode = ACTION_SOFT7;
        } else if (keyCode == softKey8Code) {
          actionCode = ACTION_SOFT8;
        } else if (keyCode == softKey9Code) {
          actionCode = ACTION_SOFT9;
        } else if (keyCode == cancelKeyCode) {
          actionCode = ACTION_CANCEL;
        } else {
          useGameAction = true;
        }
      } else {
        // The left soft key shows the exit bar, and quits once it is shown
        if (keyCode == leftSoftKeyCode) {
          if (exitBarShown) {
            destroyApp(false);
            notifyDestroyed();
          } else {
            exitBarShown = true;
          }
          return;
        } else if (keyCode == rightSoftKeyCode) {
          // The right soft key toggles the bar, so it hides a bar that the left key showed.
          exitBarShown = !exitBarShown;
          return;
        } else {
          useGameAction = true;
        }
      }
      break;
    }
    if (useGameAction) {
      // Only keys not handled above get here, such as arrow keys; for example, FIRE becomes action
      // 4.
      int gameAction = canvas.getGameAction(keyCode);
      switch (gameAction) {
      case Canvas.UP:
        actionCode = AXIS_UP;
        break;
      case Canvas.DOWN:
        actionCode = AXIS_DOWN;
        break;
      case Canvas.LEFT:
        actionCode = AXIS_LEFT;
        break;
      case Canvas.RIGHT:
        actionCode = AXIS_RIGHT;
        break;
      case Canvas.FIRE:
        actionCode = AXIS_FIRE;
        break;
      }
    }
    if (actionCode != NO_ACTION) {
      engine.setKeyAction(actionCode);
    }
  }

  /**
   * The payload type depends on msgType: an Image for frames, a String for commands, an Integer
   * for alerts and an int array for clip rectangles. A payload of the wrong type throws
   * ClassCastException.
   */
  public final void handleMessage(int msgType, Object payload) {
    switch (msgType) {
    case MSG_FRAME:
      if (exitBarShown) {
        // The bar is painted into the frame image itself, before the canvas takes the image.
        drawSoftKeyBar((Image) payload);
      }
      canvas.frame = (Image) payload;
      // A queued clip rectangle is used for this one frame, and the canvas is rebuilt on a later
      // frame once video is no longer active.
      if (pendingClipRect != null) {
        pendingReload = true;
        canvas.setClipRect(pendingClipRect);
        pendingClipRect = null;
        return;
      }
      // While video is active, a pending reload waits and frames keep the current canvas. The
      // first frame after video stops makes a new canvas current.
      if (pendingReload) {
        if (!PlaybackController.videoActive) {
          pendingReload = false;
          canvas = null;
          canvas = new MediaCanvas(this);
          Display.getDisplay(this).setCurrent(canvas);
        }
      }
      // Every frame that is not using a queued rectangle clears the clip.
      canvas.clearClip();
      break;

    case MSG_COMMAND:
      handleCommand((String) payload);
      break;

    case MSG_ALERT:
      showErrorDialog(((Integer) payload).intValue());
      break;

    case MSG_CLIP_RECT:
      // The rectangle is only stored here; it takes effect on the next frame.
      pendingClipRect = (int[]) payload;
      break;

    case MSG_RENDER_DONE:
      break;

    case MSG_RESUME:
      engine.notifyListenerResume();
      break;
    }
  }

  /**
   * The first three commands match without regard to case. setLanguage must match exactly as
   * written, but its query is parsed from the lowercased URL. Unrecognised URLs do nothing.
   */
  private void handleCommand(String url) {
    String lower = url.toLowerCase();
    if (lower.startsWith("cmd://trapsoftkeys")) {
      // Trapping also hides the exit bar, because the soft keys no longer control it.
      softKeysTrapped = true;
      exitBarShown = false;
      return;
    }
    if (lower.startsWith("cmd://releasesoftkeys")) {
      softKeysTrapped = false;
      return;
    }
    if (lower.startsWith("cmd://quit")) {
      destroyApp(false);
      notifyDestroyed();
      return;
    }
    if (url.startsWith("cmd://setLanguage")) {
      Hashtable params = engine.parseQuery(lower);
      if (params == null) return;
      String code = (String) params.get("code");
      if (code == null) return;
      // For example, code it-it loads LanguageIT_IT. An unknown code gives null, and the current
      // strings stay as they are.
      Language lang = loadLanguage(code);
      if (lang != null) language = lang;
    }
  }

  /**
   * Codes 6, 11, 13, 14, 15, 18 and anything above 200 (404, for example) show the system error
   * text. All other codes, such as 7 or a negative code, show the network error text. When nothing
   * is current on the display, the application ends instead of showing a dialog.
   */
  private void showErrorDialog(int resultCode) {
    switch (resultCode) {
    case 6:
    case 11:
    case 13:
    case 14:
    case 15:
    case 18:
      if (Display.getDisplay(this).getCurrent() == null) {
        notifyDestroyed();
        return;
      }
      showMessage(Language.systemError, resultCode);
      break;
    default:
      if (resultCode > 200) {
        if (Display.getDisplay(this).getCurrent() == null) {
          notifyDestroyed();
          return;
        }
        showMessage(Language.systemError, resultCode);
      } else {
        if (Display.getDisplay(this).getCurrent() == null) {
          notifyDestroyed();
          return;
        }
        showMessage(Language.networkError, resultCode);
      }
      break;
    }
  }

  /**
   * Shows the text and code as a form label, for example "System error (404).", then blocks until
   * commandAction sees an OK command and calls notifyAll, and finally puts the canvas back.
   */
  private void showMessage(String text, int code) {
    Form dlg = new Form(Language.dialogTitle);
    dlg.append(new StringItem(text + " (" + code + ").", ""));
    dlg.addCommand(new Command(Language.ok, Command.OK, 1));
    dlg.setCommandListener(this);
    Display.getDisplay(this).setCurrent(dlg);
    // wait needs this object's monitor and releases it while blocked, which lets commandAction
    // take the monitor for notifyAll; an interrupt also ends the wait.
    synchronized (this) {
      try { this.wait(); } catch (InterruptedException e) {}
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  /**
   * Blocks like showMessage until the OK command fires, then returns the field text, which starts
   * as defaultText and holds at most 1024 characters.
   */
  public final String promptText(String label, String defaultText) {
    TextField field = new TextField(label, defaultText, 1024, TextField.ANY);
    Form dlg = new Form(Language.inputTitle);
    dlg.insert(0, field);
    dlg.addCommand(new Command(Language.confirm, Command.OK, 1));
    dlg.setCommandListener(this);
    Display.getDisplay(this).setCurrent(dlg);
    synchronized (this) {
      try { this.wait(); } catch (Exception e) {}
    }
    Display.getDisplay(this).setCurrent(canvas);
    return field.getString();
  }

  public final Object getCanvas() {
    return canvas;
  }

  /**
   * With no list pending, only OK-type commands wake the waiting dialog, so a command of another
   * type leaves it blocked. With a list pending, only that list's commands count, and the chosen
   * priority is stored before notifyAll so that showList can read it on waking.
   */
  public void commandAction(Command cmd, Displayable dlg) {
    if (pendingCommands.size() == 0) {
      if (cmd.getCommandType() == Command.OK) {
        synchronized (this) { this.notifyAll(); }
      }
    } else {
      if (pendingCommands.contains(cmd)) {
        selectedCommandPriority = cmd.getPriority();
        synchronized (this) { this.notifyAll(); }
      }
    }
  }

  /**
   * Builds an implicit list with one command for each known priority, shows the labels and blocks
   * until one of those commands fires. The result is {index value, command priority}: for example,
   * indices {10, 20} with the second row selected and priorities {4, 1} with Cancel pressed gives
   * {20, 1}.
   */
  public final int[] showList(String title, int[] indices,
                              String[] labels, int[] priorities) {
    List list = new List(title, Choice.IMPLICIT);
    int[] result = new int[2];
    pendingCommands.removeAllElements();

    for (int j = 0; j < priorities.length; j++) {
      Command command = null;
      // Priorities 1 and 2 both get the cancel label, and 0 and 4 both get an OK label, so callers
      // tell them apart by the returned priority, not by the text.
      switch (priorities[j]) {
      case 4:
        command = new Command(Language.accept, Command.ITEM, priorities[j]);
        break;
      case 1:
        command = new Command(Language.cancel, Command.ITEM, priorities[j]);
        break;
      case 0:
        command = new Command(Language.confirm, Command.ITEM, priorities[j]);
        break;
      case 3:
        command = new Command(Language.open, Command.ITEM, priorities[j]);
        break;
      case 2:
        command = new Command(Language.cancel, Command.ITEM, priorities[j]);
        break;
      case 5:
        command = new Command(Language.exit, Command.ITEM, priorities[j]);
        break;
      }
      // A priority outside 0 to 5 gives no command.
      if (command == null) continue;
      pendingCommands.addElement(command);
      // With more than one priority, the first command becomes the select command, which fires
      // when a row is chosen; a single command is added as an ordinary command.
      if (j == 0 && priorities.length > 1) {
        list.setSelectCommand(command);
      } else {
        list.addCommand(command);
      }
    }

    list.setCommandListener(this);

    int count = -1;
    if (indices.length == labels.length) count = indices.length;
    // Mismatched indices and labels return {-1, 0} without showing the list, and the commands just
    // built are discarded.
    if (count == -1) { pendingCommands.removeAllElements(); result[0] = -1; return result; }

    for (int j = 0; j < count; j++) {
      list.append(labels[j], null);
    }

    Display.getDisplay(this).setCurrent(list);

    // commandAction wakes this wait only for commands held in pendingCommands.
    synchronized (this) {
      try { this.wait(); } catch (Exception e) {}
    }

    Display.getDisplay(this).setCurrent(canvas);
    // Clearing the vector puts commandAction back into dialog mode for later OK commands.
    pendingCommands.removeAllElements();

    // An empty list gives 0 as its selection, since getSelectedIndex would return -1.
    if (list.size() > 0) {
      result[0] = indices[list.getSelectedIndex()];
    } else {
      result[0] = 0;
    }
    result[1] = selectedCommandPriority;
    return result;
  }

  /**
   * Builds a class name from the code: en-gb becomes EN_GB, so LanguageEN_GB is loaded. Any
   * exception, such as a missing class or one that is not a Language, gives null.
   */
  private static Language loadLanguage(String code) {
    try {
      String suffix = code.toUpperCase().replace('-', '_');
      Class cls = Class.forName("Language" + suffix);
      return (Language) cls.newInstance();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Anonymous Language whose initializer sets the same French strings as LanguageFR_FR; it is used
   * when stz-locale is missing or names no loadable class.
   */
  private Language defaultLanguage() {
    return new Language() {
      {
        systemError = "Erreur syst\u00e8me";
        networkError = "Erreur r\u00e9seau";
        ok = "OK";
        dialogTitle = "";
        cancel = "Annuler";
        exit = "Quitter";
        inputTitle = "";
        confirm = "OK";
        open = "Ouvrir";
        accept = "OK";
      }
    };
  }

  /**
   * Paints the bar straight onto the frame image, so the image must be mutable. Its sizes come
   * from the canvas, so the frame is expected to match the canvas size. The band is the bottom 30
   * pixels: an outline, white and light blue fills, and grey shading along the bottom and right
   * edges.
   */
  private void drawSoftKeyBar(Image frame) {
    Graphics g = frame.getGraphics();
    int w = canvas.getWidth();
    int h = canvas.getHeight();

    g.setColor(0x000000);
    g.drawRect(1, h - 30, w - 4, 26);
    g.setColor(0xFFFFFF);
    g.fillRect(2, h - 29, w - 5, 25);
    g.setColor(0x88BBFF);
    g.fillRect(3, h - 28, w - 8, 22);
    g.setColor(0x555555);
    g.drawLine(5, h - 6, w - 5, h - 6);
    g.drawLine(w - 5, h - 27, w - 5, h - 6);
    g.setColor(0x777777);
    g.drawLine(5, h - 2, w - 1, h - 2);
    g.drawLine(w - 1, h - 26, w - 1, h - 2);
    g.setColor(0x999999);
    g.drawLine(3, h - 3, w - 2, h - 3);
    g.drawLine(w - 2, h - 28, w - 2, h - 3);

    g.setColor(0x000000);
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    g.setFont(font);
    // The text bottom sits at h - (30 - fontHeight) / 2, which centres the text in the band: with
    // h 320 and font height 16 that is 313. Exit goes on the left and cancel on the right,
    // matching the left key quitting and the right key hiding the bar.
    g.drawString(Language.exit, 6, h - (30 - font.getHeight()) / 2, Graphics.LEFT | Graphics.BOTTOM);
    g.drawString(Language.cancel, w - 6, h - (30 - font.getHeight()) / 2, Graphics.RIGHT | Graphics.BOTTOM);
  }
}
