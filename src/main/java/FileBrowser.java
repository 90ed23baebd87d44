/*
 * Lets the user pick a directory through a list dialog, walking a path string from "/" downward.
 * getSelectedPath starts loadEntries, which shows the current directory's entries. Each navigation
 * calls changeDirectory, which edits currentPath and calls loadEntries again, so every step nests
 * one more call until the user confirms a directory or leaves. selectedPath is only kept when the
 * confirmed entry ends in "/".
 */
import java.util.Enumeration;
import java.util.Vector;

public final class FileBrowser extends MediaBase {

  private String   currentPath = "/";  // directory currently being browsed
  public String selectedPath;

  /**
   * While ready is false this returns null without showing anything. Leaving without a chosen
   * directory surfaces as SecurityException, and any other failure is rewrapped as one carrying
   * its text.
   */
  public final String getSelectedPath() throws SecurityException {
    if(!ready) {
      return null;
    }
    try {
      loadEntries();
      
      if(selectedPath == null) {
        throw new SecurityException("Path not selected");
      }
    } catch(SecurityException e) {
      throw e;
    } catch(Exception e) {
      throw new SecurityException(e.toString());
    }
    return selectedPath;
  } // public String getSelectedPath()

  private final void loadEntries() throws Exception {
    Vector files = new Vector();
    try {
      if(!"/".equals(currentPath)) {
        files.addElement("..");
      }
      for(Enumeration fileEnum = handler.listFiles(currentPath); fileEnum.hasMoreElements(); ) {
        files.addElement((String)fileEnum.nextElement());
      }
      int[] indices = new int[files.size()];
      String[] options = new String[files.size()];
      for(int i=0; i < files.size(); i++) {
        indices[i] = i;
        options[i] = (String)files.elementAt(i);
      }
      // selection[1] is compared with these codes: 3 navigates, 0 confirms, and any other value
      // returns with selectedPath unchanged.
      int[] buttons = new int[2];
      buttons[0] = 3;
      buttons[1] = 0;
      int[] selection = super.media.showList(
        currentPath,
        indices,
        options,
        buttons
      );
      if(selection[1] == 3) {
        String chosen = options[selection[0]];
        if(chosen.endsWith("/") || chosen.equals("..")) {
          // Navigate into the selected directory.
          try {
            changeDirectory(chosen);
          } catch(Exception ignored) {
          }
          return;
        }
        // Navigating on a non-directory entry reloads the same directory, since "" leaves
        // currentPath unchanged.
        changeDirectory("");
        return;
      } else if(selection[1] != 0) {
        return;
      }
      // At the root the prefix is dropped, so choosing "docs/" gives "docs/"; inside "docs/",
      // choosing "img/" gives "docs/img/".
      String newPath = (currentPath.equals("/") ? "" : currentPath);
      newPath += options[selection[0]];
      selectedPath = newPath;
      if((selectedPath.equals("..")) || (!selectedPath.endsWith("/"))) {
        // Only directories can be selected; drop the choice and show the list again.
        selectedPath = null;
        changeDirectory("");
      }
    } catch(Exception e) {
      throw e;
    }
  } // private void loadEntries()

  private final void changeDirectory(String newDirectory) throws Exception {
    int finalIndex;
    if(currentPath.equals("/")) {
      if(newDirectory.equals("..")) {
        return;
      } else if(newDirectory.length() > 0) {
        currentPath = newDirectory;
      }
    } else {
      if(newDirectory.equals("..")) {
        // The search starts before the trailing slash so the last segment is stripped: "a/b/"
        // finds index 1 and becomes "a/", while "a/" finds nothing and falls back to "/".
        finalIndex = currentPath.lastIndexOf('/',currentPath.length()-2);
        if(finalIndex != -1) {
          currentPath = currentPath.substring(0,finalIndex+1);
        } else {
          currentPath = "/";
        }
      } else {
        currentPath += newDirectory;
      }
    }
    try {
      loadEntries();
    } catch(Exception e) {
      throw e;
    }
  } // private void changeDirectory(String newDirectory)

} // public final class FileBrowser
