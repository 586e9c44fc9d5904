package unnamed;

/**
 * States of a record store that is written in the background, as returned by
 * InterfaceSkin.getStatus: BUSY while a commit writes, IDLE otherwise.
 */
public final class StoreState {
	public static final int IDLE = 0;
	public static final int BUSY = 1;

	private StoreState() {
	}
}
