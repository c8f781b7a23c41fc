// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: bounds, label,
// active/visible/focused state; a left click inside an active, visible widget calls onClick.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** active */
    public boolean f_93623_ = true;
    /** visible */
    public boolean f_93624_ = true;
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;

    private int x;
    private int y;
    private Component message;
    private boolean focused;
    private boolean hovered;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public boolean getActive() {
        return f_93623_;
    }

    public void setActive(boolean active) {
        f_93623_ = active;
    }

    /** getX */
    public int m_252754_() {
        return x;
    }

    /** getY */
    public int m_252907_() {
        return y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** setX */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth */
    public int m_5711_() {
        return f_93618_;
    }

    /** getHeight */
    public int m_93694_() {
        return f_93619_;
    }

    public int getHeight() {
        return f_93619_;
    }

    /** setWidth */
    public void m_93674_(int width) {
        f_93618_ = width;
    }

    public void setHeight(int height) {
        f_93619_ = height;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** setFocused */
    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /** isHoveredOrFocused */
    public boolean m_198029_() {
        return hovered || focused;
    }

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && clicked(mouseX, mouseY);
    }

    /** mouseClicked */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && clicked(mouseX, mouseY)) {
            // No click sound plays first, unlike the game's widget.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** keyPressed: Enter or Space press a focused widget. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (f_93623_ && f_93624_ && focused && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            onClick(x, y);
            return true;
        }
        return false;
    }

    /** charTyped */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    private boolean clicked(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** render: draws the widget body when visible. */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        hovered = clicked(mouseX, mouseY);
        m_87963_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget: a plain box with the label centred. */
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // A flat fill stands in for the textured background the game's buttons draw.
        guiGraphics.m_280509_(x, y, x + f_93618_, y + f_93619_, f_93623_ ? 0xFF555555 : 0xFF2A2A2A);
        guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, message, x + f_93618_ / 2, y + (f_93619_ - 8) / 2,
            f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
