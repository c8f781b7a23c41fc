// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.button.ButtonBase: a labelled button. The screen
// or container that holds it calls its listener after onMouseClicked accepted the click.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.gui.widgets.WidgetBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class ButtonBase extends WidgetBase {
    private boolean enabled = true;
    private String displayString;

    public ButtonBase(int x, int y, int width, int height, String text) {
        super(x, y, width, height);
        this.displayString = text == null ? "" : text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDisplayString(String text) {
        this.displayString = text == null ? "" : text;
    }

    /** Refreshes the label from whatever the button shows; plain buttons keep theirs. */
    public void updateDisplayString() {
    }

    /** A press; true lets the holder call the listener. */
    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return true;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        if (getWidth() <= 0) {
            return;
        }
        boolean hovered = enabled && isMouseOver(mouseX, mouseY);
        int background = !enabled ? 0xFF303030 : hovered ? 0xFF7080C0 : 0xFF606060;
        guiGraphics.m_280509_(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
        Font font = Minecraft.m_91087_().f_91062_;
        int textY = getY() + (getHeight() - 8) / 2;
        guiGraphics.m_280137_(font, displayString, getX() + getWidth() / 2, textY, enabled ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
