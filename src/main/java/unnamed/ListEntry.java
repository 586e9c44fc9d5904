package unnamed;

/**
 * Marker for what a list or menu row can stand for: menus, menu rows, widgets, roster entries,
 * chat messages and smiles. The implementers share no method.
 */
public interface ListEntry {
}
