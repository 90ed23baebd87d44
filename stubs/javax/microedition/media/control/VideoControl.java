package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the MMAPI (JSR-135) VideoControl interface, which the MicroEmulator MIDP jar does
 * not carry. Only the members PlaybackController calls.
 */
public interface VideoControl extends Control {

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	int getDisplayX();

	int getDisplayY();

	int getDisplayWidth();

	int getDisplayHeight();
}
