// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetConfigOption: one config row, the
// label and then the control that fits the config: a slider for IConfigSlider, a toggle button for
// IConfigBoolean, a text field for any other IConfigValue. The constructor builds the control
// through the addConfig*Entry hooks (the project overrides all three and touches only base state);
// the base hooks add nothing. The text field's edit is pending while it differs from the value the
// row showed when built, so a config changed elsewhere (a reset) is not written back.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigBoolean;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.IStringRepresentable;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.interfaces.IKeybindConfigGui;
import net.minecraft.client.gui.GuiGraphics;

public class WidgetConfigOption extends WidgetConfigOptionBase<ConfigOptionWrapper> {
    private static final int CONTROL_HEIGHT = 20;

    private final IConfigBase config;
    private String shownValue;

    public WidgetConfigOption(int x, int y, int width, int height, int labelWidth, int configWidth,
            ConfigOptionWrapper wrapper, int listIndex, IKeybindConfigGui host, WidgetListConfigOptionsBase<?, ?> parent) {
        super(x, y, width, height, wrapper, listIndex);
        this.config = wrapper.getConfig();
        if (config instanceof IStringRepresentable value) {
            parent.rememberInitialValue(value);
            shownValue = value.getStringValue();
        }
        int controlX = x + labelWidth + 10;
        int controlY = y + 1;
        int resetX = controlX + configWidth + 10;
        if (config instanceof IConfigSlider slider) {
            addConfigSliderEntry(controlX, controlY, resetX, configWidth, CONTROL_HEIGHT, slider);
        } else if (config instanceof IConfigBoolean bool) {
            addConfigButtonEntry(resetX, controlY, bool, new BooleanButton(controlX, controlY, configWidth, CONTROL_HEIGHT, bool));
        } else if (config instanceof IConfigValue value) {
            addConfigTextFieldEntry(controlX, controlY, resetX, configWidth, CONTROL_HEIGHT, value);
        }
    }

    protected void addConfigButtonEntry(int xReset, int yReset, IConfigResettable config, ButtonBase optionButton) {
    }

    protected void addConfigTextFieldEntry(int x, int y, int resetX, int configWidth, int configHeight, IConfigValue config) {
    }

    protected void addConfigSliderEntry(int x, int y, int resetX, int configWidth, int configHeight, IConfigSlider config) {
    }

    static String getLabel(IConfigBase config) {
        String display = config.getConfigGuiDisplayName();
        return display == null || display.isBlank() ? config.getName() : display;
    }

    private GuiTextFieldGeneric textField() {
        return textFields.isEmpty() ? null : textFields.get(0);
    }

    @Override
    boolean hasPendingModifications() {
        GuiTextFieldGeneric field = textField();
        return field != null && shownValue != null && !field.m_94155_().equals(shownValue);
    }

    @Override
    void applyNewValueToConfig() {
        if (hasPendingModifications()) {
            IStringRepresentable value = (IStringRepresentable) config;
            GuiTextFieldGeneric field = textField();
            value.setValueFromString(field.m_94155_());
            // Text the config refused is replaced by what it kept, so it is not pending forever.
            field.m_94144_(value.getStringValue());
            shownValue = value.getStringValue();
        }
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        drawString(getX() + 2, getY() + (getHeight() - 8) / 2, 0xFFFFFFFF, getLabel(config), guiGraphics);
        super.render(mouseX, mouseY, selected, guiGraphics);
    }

    /** Flips the config on each press and shows its value. */
    private static class BooleanButton extends ButtonGeneric {
        private final IConfigBoolean config;

        BooleanButton(int x, int y, int width, int height, IConfigBoolean config) {
            super(x, y, width, height, config.getStringValue());
            this.config = config;
        }

        @Override
        public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
            config.setBooleanValue(!config.getBooleanValue());
            updateDisplayString();
            return true;
        }

        @Override
        public void updateDisplayString() {
            setDisplayString(config.getStringValue());
        }
    }
}
