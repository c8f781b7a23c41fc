// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.SliderCallbackDouble: a slider over a
// decimal config's min..max range; each change enables the reset button while the config differs
// from its default.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackDouble implements ISliderCallback {
    private final IConfigDouble config;
    private final ButtonBase resetButton;

    public SliderCallbackDouble(IConfigDouble config, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public double getValueRelative() {
        double range = config.getMaxDoubleValue() - config.getMinDoubleValue();
        return range <= 0 ? 0 : (config.getDoubleValue() - config.getMinDoubleValue()) / range;
    }

    @Override
    public void setValueRelative(double relative) {
        double min = config.getMinDoubleValue();
        config.setDoubleValue(min + relative * (config.getMaxDoubleValue() - min));
        resetButton.setEnabled(config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.format("%.2f", config.getDoubleValue());
    }
}
