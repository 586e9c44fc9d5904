package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A holder of widgets: the page and the widgets that nest others (lists, grids, blocks, tabs,
 * collapsible panels). Widgets reach their holder through Widget.parent with these calls.
 */
public interface Container {
	/** The widget with this id, searched depth-first, or null. */
	Widget findById(int id);

	/** The focused widget, descending into nested containers; null when nothing is focused. */
	Widget getSelectedElement();

	void selectFirstVisible();

	void selectLastVisible();

	/** Opens the context menu on the child whose index equals item.id. */
	void jumpToAnchor(MenuItem item);

	/** Lays out again, upward to the page. */
	void refresh();

	/** A child changed its height: shifts the later children and passes the change up. */
	void updateScroll(Widget child);

	/** Whether the vertical span top..bottom lies inside the view. */
	boolean hitTest(int top, int bottom);

	int getWidth();

	/** Inner width left for the children. */
	int getContentWidth();

	int getPreferredHeight();

	/** Closes the holder; a nested one passes this to its own holder. */
	void close();

	/** Writes the values of the children (form submit). */
	void save(DataOutputStream out) throws IOException;
}
