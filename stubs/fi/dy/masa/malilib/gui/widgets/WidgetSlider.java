// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetSlider: a click sets the value to the
// clicked position along the slider.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class WidgetSlider extends WidgetBase {
    private final ISliderCallback callback;

    public WidgetSlider(int x, int y, int width, int height, ISliderCallback callback) {
        super(x, y, width, height);
        this.callback = callback;
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        // Only a click sets the value; MaLiLib's slider also follows the pointer while it is
        // dragged.
        double relative = (mouseX - getX()) / (double) Math.max(1, getWidth() - 1);
        callback.setValueRelative(Math.max(0.0, Math.min(1.0, relative)));
        return true;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        int x = getX();
        int y = getY();
        guiGraphics.m_280509_(x, y, x + getWidth(), y + getHeight(), 0xFF303030);
        int knobX = x + (int) Math.round(callback.getValueRelative() * Math.max(0, getWidth() - 6));
        guiGraphics.m_280509_(knobX, y, knobX + 6, y + getHeight(), 0xFFA0A0A0);
        guiGraphics.m_280137_(Minecraft.m_91087_().f_91062_, callback.getFormattedDisplayValue(), x + getWidth() / 2,
            y + (getHeight() - 8) / 2, 0xFFFFFFFF);
    }
}
