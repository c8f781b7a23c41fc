// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig: resets the
// config to its default, refreshes the control showing it (through the resetter, if any), enables
// the reset button only while the config still differs from its default, and tells the dirty
// listener (if any).
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IStringRepresentable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import net.minecraft.client.gui.components.EditBox;

public class ConfigOptionListenerResetConfig implements IButtonActionListener {
    private final IConfigResettable config;
    private final ConfigResetterBase resetter;
    private final ButtonBase resetButton;
    private final IButtonActionListener dirtyListener;

    public ConfigOptionListenerResetConfig(IConfigResettable config, ConfigResetterBase resetter, ButtonBase resetButton,
            IButtonActionListener dirtyListener) {
        this.config = config;
        this.resetter = resetter;
        this.resetButton = resetButton;
        this.dirtyListener = dirtyListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        config.resetToDefault();
        if (resetter != null) {
            resetter.resetConfigOption();
        }
        resetButton.setEnabled(config.isModified());
        if (dirtyListener != null) {
            dirtyListener.actionPerformedWithButton(button, mouseButton);
        }
    }

    public abstract static class ConfigResetterBase {
        /** Shows the config's value again after a reset. */
        public abstract void resetConfigOption();
    }

    public static class ConfigResetterButton extends ConfigResetterBase {
        private final ButtonBase button;

        public ConfigResetterButton(ButtonBase button) {
            this.button = button;
        }

        @Override
        public void resetConfigOption() {
            button.updateDisplayString();
        }
    }

    public static class ConfigResetterTextField extends ConfigResetterBase {
        private final IStringRepresentable config;
        private final EditBox textField;

        public ConfigResetterTextField(IStringRepresentable config, EditBox textField) {
            this.config = config;
            this.textField = textField;
        }

        @Override
        public void resetConfigOption() {
            textField.m_94144_(config.getStringValue());
        }
    }
}
