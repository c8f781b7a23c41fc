// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.interfaces.ISelectionListener: the list widgets'
// selection callback. Every list in the project passes null, so lists select nothing and the
// interface carries no members.
package fi.dy.masa.malilib.gui.interfaces;

public interface ISelectionListener<T> {
}
