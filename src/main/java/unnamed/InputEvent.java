package unnamed;

/**
 * Immutable key or pointer event, queued by MainCanvas: its type (1 key down, 2 key up, 3 tap,
 * 4 double tap, 5 long press, 6 key repeat, 7 pointer pressed, 8 dragged, 9 released), the key
 * code or pointer x, the game action or pointer y, and its time.
 */
public final class InputEvent
{
	public final int	type;
	public final int	keyOrX;
	public final int	actionOrY;
	public final long	timestamp;

	public InputEvent(int type, int keyOrX, int actionOrY, long timestamp)
	{
		this.type = type;
		this.keyOrX = keyOrX;
		this.actionOrY = actionOrY;
		this.timestamp = timestamp;
	}
}
