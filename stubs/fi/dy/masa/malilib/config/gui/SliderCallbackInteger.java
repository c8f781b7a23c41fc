// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.SliderCallbackInteger: a slider over a
// whole-number config's min..max range (rounded to the nearest step); each change enables the reset
// button while the config differs from its default.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackInteger implements ISliderCallback {
    private final IConfigInteger config;
    private final ButtonBase resetButton;

    public SliderCallbackInteger(IConfigInteger config, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public double getValueRelative() {
        int range = config.getMaxIntegerValue() - config.getMinIntegerValue();
        return range <= 0 ? 0 : (config.getIntegerValue() - config.getMinIntegerValue()) / (double) range;
    }

    @Override
    public void setValueRelative(double relative) {
        int min = config.getMinIntegerValue();
        config.setIntegerValue(min + (int) Math.round(relative * (config.getMaxIntegerValue() - min)));
        resetButton.setEnabled(config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.valueOf(config.getIntegerValue());
    }
}
