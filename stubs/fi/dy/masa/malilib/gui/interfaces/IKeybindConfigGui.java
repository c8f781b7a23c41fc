// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.interfaces.IKeybindConfigGui: the config screen a
// config row belongs to. The project only casts to it, so it carries no members.
package fi.dy.masa.malilib.gui.interfaces;

public interface IKeybindConfigGui {
}
