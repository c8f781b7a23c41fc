// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetBase: a rectangle that draws itself
// and takes input. Hit tests use half-open bounds, so a widget of width 0 is never hit.
package fi.dy.masa.malilib.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetBase {
    private int x;
    private int y;
    private int width;
    private int height;

    public WidgetBase(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Called for a click inside this widget; true when the click was used. */
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return false;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean onCharTyped(char c, int modifiers) {
        return false;
    }

    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
    }

    public void drawString(int x, int y, int color, String text, GuiGraphics guiGraphics) {
        if (text != null) {
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, text, x, y, color, false);
        }
    }

    public void drawStringWithShadow(int x, int y, int color, String text, GuiGraphics guiGraphics) {
        if (text != null) {
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, text, x, y, color, true);
        }
    }
}
