package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receiver of an image that ImageCache fetches later: widgets and popups that asked for an image
 * not yet in the cache. ImageCache calls setImage on every listener whose hasKey accepts the hash.
 */
public interface ImageListener {
	/**
	 * True when this listener waits for the image whose cache key has this hash.
	 */
	boolean hasKey(int keyHash);

	/**
	 * Delivers the decoded image (null when it could not be decoded) and its raw bytes.
	 */
	void setImage(int keyHash, Image image, byte[] rawData);
}
