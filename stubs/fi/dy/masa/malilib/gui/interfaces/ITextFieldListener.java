// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.interfaces.ITextFieldListener: told after each edit
// typed into a text field of a widget container.
package fi.dy.masa.malilib.gui.interfaces;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;

public interface ITextFieldListener<T extends GuiTextFieldGeneric> {
    boolean onTextChange(T textField);
}
