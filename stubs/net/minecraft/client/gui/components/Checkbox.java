// Stand-in for Minecraft's net.minecraft.client.gui.components.Checkbox: a click toggles it.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    /** selected */
    public boolean m_93840_() {
        return selected;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        selected = !selected;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.m_91087_().f_91062_;
        int textY = m_252907_() + (m_93694_() - 8) / 2;
        // Text marks stand in for the box texture the game's Checkbox draws.
        guiGraphics.m_280056_(font, selected ? "[x]" : "[ ]", m_252754_(), textY, 0xFFFFFF, true);
        guiGraphics.m_280614_(font, m_6035_(), m_252754_() + 24, textY, 0xE0E0E0, true);
    }
}
