// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton: after the
// option button changed its config, the reset button is enabled while the config differs from its
// default, and the dirty listener (if any) is told.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ConfigOptionChangeListenerButton implements IButtonActionListener {
    private final IConfigResettable config;
    private final ButtonBase resetButton;
    private final IButtonActionListener dirtyListener;

    public ConfigOptionChangeListenerButton(IConfigResettable config, ButtonBase resetButton, IButtonActionListener dirtyListener) {
        this.config = config;
        this.resetButton = resetButton;
        this.dirtyListener = dirtyListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        resetButton.setEnabled(config.isModified());
        if (dirtyListener != null) {
            dirtyListener.actionPerformedWithButton(button, mouseButton);
        }
    }
}
