// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiScrollBar: a scroll offset in pixels, kept
// within 0..maxValue.
package fi.dy.masa.malilib.gui;

import net.minecraft.client.gui.GuiGraphics;

public class GuiScrollBar {
    private int value;
    private int maxValue;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(value, maxValue));
    }

    public void offsetValue(int amount) {
        setValue(value + amount);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(0, maxValue);
        setValue(value);
    }

    /** Draws the track and a thumb sized to the visible part; nothing when there is nothing to scroll. */
    public void render(int x, int y, int width, int height, int totalHeight, GuiGraphics guiGraphics) {
        if (maxValue <= 0 || totalHeight <= 0) {
            return;
        }
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF202020);
        int thumbHeight = Math.max(8, height * height / totalHeight);
        int thumbY = y + (height - thumbHeight) * value / maxValue;
        guiGraphics.m_280509_(x, thumbY, x + width, thumbY + thumbHeight, 0xFFA0A0A0);
    }
}
