import java.util.Vector;

public final class ControlManager {

  public  PlatformBridge owner = null;
  public  MediaSession currentControl = null;
  private Vector nodes = new Vector();
  public  ScenePlayer decoder = null;
  public Vector activeNodes = null;  // attached ProcessTask and PlaybackSession widgets

  /**
   * Rebinds a source to a new widget, releasing one reference and the ownership of any widget it
   * held before.
   */
  public final void attach(MediaSource  node, Widget actionNode) {
    if(node != null) {
      if(node.tag != null) {
        node.refCount--;
        if(activeNodes != null) activeNodes.removeElement(node.tag);
        ((Widget)node.tag).setOwner(null);
      }
      node.tag = actionNode;
      if(
        (actionNode != null) &&
        ((actionNode instanceof ProcessTask) || (actionNode instanceof PlaybackSession))
      ) {
        // The list is created lazily, so activeNodes stays null until a ProcessTask or
        // PlaybackSession is attached.
        if(activeNodes == null) {
          activeNodes = new Vector(4);
        }
        activeNodes.addElement(actionNode);
      }
    }
  } // public final void attach(MediaSource  node, Widget actionNode)

  public final void detach(
    MediaSource        serverNode,
    ScenePlayer        clientScene
  ) {
    if(serverNode != null) {
      Widget actionNode = nodeOf(serverNode);
      if(actionNode == null) return;
      // The widget is removed from the parent before dispose and its children are cleared after,
      // so the parent never holds a disposed child.
      if(activeNodes != null) activeNodes.removeElement(actionNode);

      Widget parentNode = actionNode.parent;
      if((parentNode != null) && (parentNode instanceof Group)) {
        ((Group)parentNode).removeChild(actionNode);
      };
      actionNode.dispose();
      // dereference all children, if actionNode is Group
      if(actionNode instanceof Group) {
        ((Group)actionNode).clearChildren(clientScene);
      }
      // Cleared last so nodeOf returns null from here on and a second detach does nothing.
      serverNode.tag = null;
    }
  } // public final void detach(...)

  public final void register(Widget action) {
    nodes.addElement(action);
  } // public final void register(Widget action)

  public final void clearNodes() {
    nodes.removeAllElements();
  } // public final void clearNodes()

  /**
   * Null entries are skipped; registered widgets stay listed until clearNodes.
   */
  public final void refreshAll() {
    Widget clientNode = null;
    for(int i=0; i < nodes.size(); i++) {
      clientNode = (Widget)nodes.elementAt(i);
      if(clientNode != null) {clientNode.onAttach();}
    }
  } // public final void refreshAll()

  public static Widget nodeOf(MediaSource serverNode) {
    if(serverNode != null)
      return (Widget)serverNode.tag;
    else
      return null;
  } // public static Widget nodeOf(MediaSource  serverNode)

} // public final class ControlManager
