// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.interfaces.ISliderCallback: binds a WidgetSlider
// to a value.
package fi.dy.masa.malilib.gui.interfaces;

public interface ISliderCallback {
    /** The value as a fraction of its range, 0..1. */
    double getValueRelative();

    void setValueRelative(double relative);

    /** The text the slider shows. */
    String getFormattedDisplayValue();
}
