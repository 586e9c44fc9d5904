package unnamed;

/**
 * Page element type 19, a media element whose content the client does not show: like PromptScreen,
 * it reads its tags up to tag 0 (keeping the id) so that the page stream stays in step, and takes no room.
 */
public final class MediaElement extends PromptScreen {

	public MediaElement(Container parent) {
		super(parent);
	}
}
