// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiListBase: a GuiBase with one list widget, made
// by createListWidget when initGui finds none (or by reCreateListWidget), placed at the list
// position and given the clicks, keys and scrolling the screen's buttons do not take.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;
import net.minecraft.client.gui.GuiGraphics;

public abstract class GuiListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>, WIDGETLIST extends WidgetListBase<TYPE, WIDGET>>
        extends GuiBase {
    private int listX;
    private int listY;
    protected WIDGETLIST listWidget;

    protected GuiListBase(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
    }

    protected abstract WIDGETLIST createListWidget(int listX, int listY);

    public WIDGETLIST getListWidget() {
        return listWidget;
    }

    public void setListPosition(int x, int y) {
        listX = x;
        listY = y;
        if (listWidget != null) {
            listWidget.setPosition(x, y);
        }
    }

    /** Replaces the list widget with a new one; its rows are built by its next initGui. */
    public void reCreateListWidget() {
        listWidget = createListWidget(listX, listY);
    }

    @Override
    public void initGui() {
        super.initGui();
        if (listWidget == null) {
            listWidget = createListWidget(listX, listY);
        }
        listWidget.setPosition(listX, listY);
        listWidget.initGui();
    }

    @Override
    protected void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        if (listWidget != null) {
            listWidget.render(mouseX, mouseY, false, guiGraphics);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        if (super.mouseClicked(mouseX, mouseY, mouseButton)) {
            return true;
        }
        return listWidget != null && listWidget.onMouseClicked((int) mouseX, (int) mouseY, mouseButton);
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double delta) {
        return listWidget != null && listWidget.onMouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return onMouseScrolled((int) mouseX, (int) mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (listWidget != null && listWidget.onKeyTyped(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (listWidget != null && listWidget.onCharTyped(c, modifiers)) {
            return true;
        }
        return super.m_5534_(c, modifiers);
    }
}
