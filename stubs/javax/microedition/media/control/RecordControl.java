package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 interface javax.microedition.media.control.RecordControl, which neither
 * MicroEmulator 2.0.4 nor any registry provides. Only the members AudioRecorder calls. The player
 * returned by the stand-in Manager for capture://audio implements it.
 */
public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws java.io.IOException;
}
