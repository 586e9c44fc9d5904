package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, which neither
 * MicroEmulator 2.0.4 nor any registry provides. Only the members FormatList calls (initDisplayMode
 * belongs to GUIControl on a phone; declaring it here keeps the calls binary-compatible). The
 * player returned by the stand-in Manager for capture://video implements it.
 */
public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	byte[] getSnapshot(String imageType) throws MediaException;
}
