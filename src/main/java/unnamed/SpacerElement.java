package unnamed;

/**
 * Page element type 18: an invisible spacer on a row of its own, the 3 px high, full-width block of
 * ColorBlock, whose tags it reads (0x32 gives the height).
 */
public final class SpacerElement extends ColorBlock {

	public SpacerElement(Container parent) {
		super(parent);
	}
}
