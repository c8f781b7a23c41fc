// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen. One live child list; input goes
// to the widget under the pointer (clicks, releases) or the focused one (keys, typed characters,
// drags). Each SRG hook calls its Mojang twin, never back, so an override of either takes effect;
// the constructor calls no hook.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public abstract class Screen implements Renderable, GuiEventListener {
    /** title */
    protected final Component f_96539_;
    /** minecraft, set by init */
    protected Minecraft f_96541_;
    /** font, set by init */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    protected Font getFont() {
        return f_96547_;
    }

    protected int getWidth() {
        return f_96543_;
    }

    protected int getHeight() {
        return f_96544_;
    }

    /** children: the live, ordered child list. */
    public List<GuiEventListener> m_6702_() {
        return children;
    }

    /** addRenderableWidget */
    public <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    public <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    /** clearWidgets */
    public void m_169413_() {
        children.clear();
        focused = null;
    }

    public void clearWidgets() {
        m_169413_();
    }

    /** Focuses one child; every other child widget loses focus. */
    private void focus(GuiEventListener child) {
        for (GuiEventListener c : children) {
            if (c != child && (c == focused || c instanceof AbstractWidget w && w.isFocused())) {
                c.m_93692_(false);
            }
        }
        focused = child;
        child.m_93692_(true);
    }

    /** init(Minecraft, width, height): sets the client, font and size, drops the widgets, builds them. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** init(): builds the widgets. */
    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    /** resize */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    /** render */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** Draws the children that are Renderable, in order. */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child instanceof Renderable r) {
                r.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics guiGraphics) {
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF101010);
    }

    /** tick */
    public void m_86600_() {
        tick();
    }

    public void tick() {
    }

    /** onClose */
    public void m_7379_() {
        onClose();
    }

    /** Goes back to no screen (the title screen when no world is loaded). */
    public void onClose() {
        f_96541_.m_91152_(null);
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** mouseClicked */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return mouseClicked(mouseX, mouseY, button);
    }

    /** The first child that takes the click gets the focus. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                if (children.contains(child)) {
                    focus(child);
                }
                return true;
            }
        }
        return false;
    }

    /** mouseReleased */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        GuiEventListener target = childAt(mouseX, mouseY);
        return target != null && target.m_6348_(mouseX, mouseY, button);
    }

    /** mouseDragged */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags go to the focused child for any button; real screens first need a button 0 click
        // that starts dragging.
        GuiEventListener target = focusedChild();
        return target != null && target.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: to the child under the pointer. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener target = childAt(mouseX, mouseY);
        return target != null && target.m_6050_(mouseX, mouseY, delta);
    }

    /** keyPressed: Esc closes (if allowed), Tab moves the focus, anything else goes to the focus. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        if (keyCode == 258) {
            // Tab cycles only active, visible widgets; the real Screen also moves focus with the
            // arrow keys.
            List<AbstractWidget> focusable = new ArrayList<>();
            for (GuiEventListener child : children) {
                if (child instanceof AbstractWidget w && w.f_93623_ && w.f_93624_) {
                    focusable.add(w);
                }
            }
            if (!focusable.isEmpty()) {
                int at = focusable.indexOf(focusedChild());
                boolean back = (modifiers & 1) != 0;
                int next = at < 0 ? 0 : Math.floorMod(at + (back ? -1 : 1), focusable.size());
                focus(focusable.get(next));
                return true;
            }
        }
        GuiEventListener target = focusedChild();
        return target != null && target.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        GuiEventListener target = focusedChild();
        return target != null && target.m_5534_(codePoint, modifiers);
    }

    /** handleComponentClicked: opens an OPEN_URL link (recorded by Util.OS). */
    public boolean m_5561_(Style style) {
        if (style == null) {
            return false;
        }
        ClickEvent event = style.m_131182_();
        // Only OPEN_URL is acted on, and at once; the real Screen also handles the other click
        // actions and may first ask with a confirm screen.
        if (event == null || event.m_130622_() != ClickEvent.Action.OPEN_URL || event.m_130623_() == null) {
            return false;
        }
        Util.m_137581_().m_137646_(event.m_130623_());
        return true;
    }

    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }

    /** The tracked focus, or a child a screen focused directly through its m_93692_(true). */
    private GuiEventListener focusedChild() {
        if (focused != null && children.contains(focused)) {
            return focused;
        }
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget w && w.isFocused()) {
                return child;
            }
        }
        return null;
    }
}
