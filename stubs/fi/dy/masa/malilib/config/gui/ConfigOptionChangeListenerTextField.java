// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField: while
// the text differs from the config's value (or the config already differs from its default) the
// reset button is enabled. The text reaches the config only when the list applies it.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IStringRepresentable;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

public class ConfigOptionChangeListenerTextField implements ITextFieldListener<GuiTextFieldGeneric> {
    private final IStringRepresentable config;
    private final ButtonBase resetButton;

    public ConfigOptionChangeListenerTextField(IStringRepresentable config, GuiTextFieldGeneric textField, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public boolean onTextChange(GuiTextFieldGeneric textField) {
        boolean modified = config instanceof IConfigResettable resettable && resettable.isModified();
        resetButton.setEnabled(modified || !textField.m_94155_().equals(config.getStringValue()));
        return false;
    }
}
